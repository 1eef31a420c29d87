/*
 * Shows a bitmap fitted inside a padded view, with a crop rectangle or oval over it that can be
 * moved and resized, and converts that crop to and from percentages of the source image. setImage
 * takes the crop in the bitmap's own orientation, rotates and mirrors it into display orientation,
 * and stores it as left/top/right/bottom percentages. Once the view has a size, imageUpdated turns
 * those percentages into pixel rectangles for drawing and touch. A touch either drags a handle,
 * resizing one edge or scaling from a corner, or pans the whole crop, and changes are reported to
 * the listener. getCropBounds undoes the flip and rotation to return the crop for the source
 * bitmap.
 */
package com.ixritec.imageartlab.Image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ZoomWidget;
import com.ixritec.imageartlab.commonFuncs;

import java.util.ArrayList;

public class ImageCropPreview extends View {

	/**
	 * Fired when the crop changes size. w and h are percentages of the displayed image's width and
	 * height. isRotated is true at an odd number of quarter turns, when width and height are
	 * swapped against the bitmap.
	 */
	public interface OnCropPreviewAction{
		void cropSizeChanged(float w, float h, boolean isRotated);
	}


	 OnCropPreviewAction listener;

	 /**
	  * Handle positions relative to cropArea, 0 to 1 on each axis, where 0.5 marks an edge
	  * midpoint; rebuilt from activeHandles by updateAvailableHandlesPos.
	  */
	 ArrayList<PointF> HandlesActive = new ArrayList<>();
	 handlesToggle activeHandles = new handlesToggle();
	 /**
	  * bottom, left, right and top are crop edges as percentages (0 to 100) of the displayed
	  * image, in display orientation; they start at 20/20/80/80.
	  */
	 float bottom = 80;

	 /**
	  * View size inset by padding on every side; null until the first layout, and imageUpdated
	  * fits nothing while it is null.
	  */
	 Rect bounds = null;

	public boolean circularCrop = false;
	 /**
	  * The crop in view pixels, built from the percentages by imageUpdated and edited directly by
	  * touch; null until an image has been fitted to a laid-out view.
	  */
	 RectF cropArea = null;

	 /**
	  * The HandlesActive element grabbed on ACTION_DOWN, or null when the gesture pans the whole
	  * crop.
	  */
	 PointF currentlyDraggedPoint = null;

	public boolean flipH = false, flipV = false;
	private Bitmap image = null;
	 /**
	  * The displayed image's on-screen rectangle after uniform fitting and centring within bounds.
	  */
	 RectF imgArea = null;
	 /**
	  * imgHeight and imgWidth hold the displayed dimensions, so they are swapped against the
	  * bitmap at odd quarter turns.
	  */
	 int imgHeight = 100;
	 int imgWidth = 100;
	 float left = 20;
	 /**
	  * _lastX and _lastY are the raw screen coordinates of the previous touch event, used for pan
	  * deltas.
	  */
	 float _lastX;
	 float _lastY;
	public boolean lockAspect = false;
	private float minDim;
	int padding;

	private Paint pntImage;
	float right;
	int rotation ;
	boolean shouldUseDarkOnBitmap;
	float top;
	float touchRadius;
	/**
	 * Optional zoom source; without it getZoomFactor reports 1.
	 */
	ZoomWidget zoomWidgetReference;
	private Paint pntCrop;
	private Drawable backgroundCheckers;
	private Paint pntCropDark;
	private Paint pntOval;
	private Paint pntDarken;
	private Paint pntBorder;

	public ImageCropPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// All touch sizes derive from a 14dp radius. At density 2 that gives touchRadius 28px, a
		// 70px minimum crop side and 14px padding; the padding equals a corner handle's radius, so
		// a handle centred on the image border stays inside the view.
		this.touchRadius = dpToPixels(14);
		this.minDim = touchRadius * 2.5f;
		this.padding = (int) Math.ceil(touchRadius / 2.0f);
        pntImage = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.right = 80;
		this.rotation = 0;
		this.shouldUseDarkOnBitmap = false;
		this.top = 20;
		zoomWidgetReference = null;

		pntImage.setFilterBitmap(true);
		pntCrop = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntCrop.setStyle(Paint.Style.STROKE);
		pntCrop.setColor(Color.WHITE);
		pntCrop.setStrokeWidth(dpToPixels(2));
		// Copies pntCrop's stroke style but is thinner and near-black, for use on bright images.
		pntCropDark = new Paint(pntCrop);
		pntCropDark.setStrokeWidth(dpToPixels(1));
		pntCropDark.setColor(Color.parseColor("#2a2a2a"));
		pntOval = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntOval.setStyle(Paint.Style.STROKE);
		pntOval.setColor(Color.parseColor("#80ff1744"));
		pntOval.setStrokeWidth(dpToPixels(1));
		pntDarken = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Only the alpha is set, so the dimming overlay draws as translucent black.
		pntDarken.setAlpha(100);

		pntBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Drawn under each handle; FILL_AND_STROKE with a 1dp stroke makes it reach half a dp past
		// the handle's fill, giving an outline.
		pntBorder.setColor(Color.argb(60, 0,0,0));
		pntBorder.setStyle(Paint.Style.FILL_AND_STROKE);
		pntBorder.setStrokeWidth(commonFuncs.dpToPx(1));

		// Every toggle starts on, so all eight handles are listed.
		updateAvailableHandlesPos();
	    backgroundCheckers = getResources().getDrawable(R.drawable.checkered_bg);

	}

	public int getImageRotation() {
		return rotation;
	}

	public void setZoomWidget(ZoomWidget zw){
		zoomWidgetReference = zw;
	}

	public float getZoomFactor() {
		if (zoomWidgetReference!=null){
			return zoomWidgetReference.getZoomFactor();
		}
		return 1.0f;
	}

	public void setListener(OnCropPreviewAction l){
		listener = l;
	}

	/**
	 * The crop is given as percentages in the bitmap's own orientation. The passed RectF is
	 * rotated and mirrored in place, so the caller's object ends up in display orientation. Before
	 * layout only the percentages are stored, and onSizeChanged fits them later.
	 */
	public void setImage(Bitmap img, RectF cropArea, int rot, boolean circularCrop, boolean flipH, boolean flipV) {
		this.imgWidth = img.getWidth();
		this.imgHeight = img.getHeight();
		this.image = img;

		shouldUseDarkOnBitmap = useDark(img);

		this.rotation = rot;
		// Java's % keeps the sign, so -90 stays -90; its quarter-turn count of -1 is still odd,
		// and the dimensions are swapped just as for 90 or 270.
		this.rotation %= 360;
		if (this.rotation/90%2 != 0){
			int i = this.imgWidth;
			this.imgWidth = this.imgHeight;
			this.imgHeight = i;
		}

		RectF crop = cropArea;

		// Rotation comes first and mirroring second, matching the canvas transform in onDraw;
		// getCropBounds applies the reverse order.
		cyclicRotateRect(crop, rotation);
		commonFuncs.flipPortion(crop, flipH, flipV);
		this.left = crop.left;
		this.top = crop.top;
		this.bottom = crop.bottom;
		this.right = crop.right;

		this.circularCrop = circularCrop;
		this.flipH = flipH;
		this.flipV = flipV;

		imageUpdated();
	}

	public void imageUpdated() {
		if (this.bounds!=null){
			if (this.listener!=null){
				this.listener.cropSizeChanged(right-left, bottom-top, (rotation/90)%2 != 0);
			}

			// Example: bounds (0,0)-(1000,800) and a displayed image of 400x200 give scales 2.5
			// and 4. The smaller one yields a 1000x500 image centred at y 150 to 650, so left 20
			// maps to x 200 and top 20 maps to y 250.
			float imgWScale = bounds.width() / ((float)this.imgWidth);
			float imgHScale = bounds.height() / ((float)this.imgHeight);
			float imgScale = Math.min(imgWScale, imgHScale);

			this.imgArea = new RectF(0,0, imgScale*this.imgWidth, imgScale*this.imgHeight);
			this.imgArea.offset(bounds.centerX() - imgArea.centerX(), bounds.centerY() - imgArea.centerY());

			this.cropArea = new RectF(this.left*imgArea.width()/100+imgArea.left,
									this.top*imgArea.height()/100+imgArea.top,
									this.right*imgArea.width()/100+imgArea.left,
									this.bottom*imgArea.height()/100+imgArea.top);

		}
		this.invalidate();
	}

	/**
	 * Rotates a rectangle around the center of imgArea
	 * @param rect : rect to be rotated
	 * @param degrees : degrees to rotate - cw
	 */
	public void rotateRect(RectF rect, int degrees){
		// Rotating about imgArea's centre keeps that centre fixed: a 1000x500 rectangle turned 90
		// degrees becomes 500x1000 on the same centre.
		Matrix m = new Matrix();
		m.setRotate(degrees, imgArea.centerX(), imgArea.centerY());

		m.mapRect(rect);
	}

	/**
	 * Rounds inward, so the integer rect never extends past the float one.
	 */
	public Rect rectFToRect(RectF rect){
		return new Rect((int)Math.ceil(rect.left),(int)Math.ceil(rect.top),
						(int)Math.floor(rect.right),(int)Math.floor(rect.bottom));
	}

	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (this.bounds == null || this.imgArea ==null) {
			return;
		}
		if (this.image != null && !this.image.isRecycled()) {

			if (backgroundCheckers!=null){
				backgroundCheckers.setBounds(rectFToRect(this.imgArea));
				backgroundCheckers.draw(canvas);
			}

			canvas.save();
			// imgDest is imgArea turned by the rotation, which is the bitmap's unrotated box.
			// Drawing the bitmap there on a canvas rotated about the same centre makes it fill
			// imgArea.
			RectF imgDest = new RectF(this.imgArea);
			rotateRect(imgDest, rotation);

			float hFactor = this.flipH ? -1 : 1;
			float vFactor = this.flipV ? -1 : 1;

			// Scale is applied before rotate, so drawn points are rotated first and mirrored
			// afterwards in display space, the same order setImage applies to the crop.
			canvas.scale( hFactor,vFactor, this.imgArea.centerX(), this.imgArea.centerY());
			canvas.rotate(rotation, this.imgArea.centerX(), this.imgArea.centerY());

			canvas.drawBitmap(this.image, null, imgDest, pntImage);

			canvas.restore();

			if (cropArea!=null){
				Path p = new Path();
				// The image rect is added clockwise and the crop counter-clockwise, so under the
				// default winding fill the crop becomes a hole and only the area outside it is
				// darkened.
				p.addRect(imgArea, Path.Direction.CW);
				if (!this.circularCrop){
					p.addRect(cropArea, Path.Direction.CCW);
				} else {
					p.addOval(cropArea, Path.Direction.CCW);
				}
				canvas.drawPath(p, this.pntDarken);

				drawCropper(canvas);

			}
		}
	}

	private void drawCropper(Canvas canvas) {
		// Outline and grid switch to the dark paint on bright images, while handles are always
		// drawn with the white paint.
		Paint pntCrop = shouldUseDarkOnBitmap ?  this.pntCropDark : this.pntCrop;

		if (!this.circularCrop){
			drawGrid(canvas, cropArea, 3, pntCrop);
		} else {
			canvas.drawOval(cropArea, this.pntOval);
		}

		canvas.drawRect(cropArea, pntCrop);

		drawAvailableHandles(canvas, this.pntCrop);
	}

	/**
	 * Draws divisions-1 interior lines in each direction, skipping a direction when its cell is
	 * 10px or less. The shared paint's stroke width is set to 1dp for the lines and restored
	 * afterwards.
	 */
	public void drawGrid(Canvas canvas, RectF bounds, int divisions, Paint p) {
		float lw = p.getStrokeWidth();
		p.setStrokeWidth(dpToPixels(1));

		float gridX = bounds.width()/divisions;
		float gridY = bounds.height()/divisions;

		for (int i=1; gridX>10 && i < divisions; i++){
			float x = cropArea.left + i*gridX;
			canvas.drawLine(x, bounds.top, x, bounds.bottom, p);
		}

		for (int j=1; gridY>10 && j < divisions; j++){
			float y = cropArea.top + j*gridY;
			canvas.drawLine(bounds.left, y, bounds.right, y, p);
		}
		p.setStrokeWidth(lw);
	}

	/**
	 * Returns a relative point (0-1 range) as an absolute point, based on a Rect
	 * @param relPoint A 0-1 range point
	 * @param bnds Reference bounding Rect
	 * @return Absolute point
	 */
	public PointF getAbsolutePoint(PointF relPoint, RectF bnds){
		// For (0.5, 1) on a crop (100,200)-(300,400) this gives (200, 400), the midpoint of the
		// bottom edge.
		return new PointF(relPoint.x*bnds.width()+bnds.left, relPoint.y*bnds.height()+bnds.top);
	}


	/**
	 * Corners are tested first, by straight-line distance up to twice touchRadius, so a corner
	 * wins where it overlaps an edge handle. Edge handles then match on one axis only: a top or
	 * bottom handle accepts any touch within that distance of its edge's y, whatever the x. With
	 * no match the point stays null and the gesture pans.
	 */
	public void updateCurrentlyDraggedPoint(PointF touchEvent) {
		this.currentlyDraggedPoint = null;

		for (PointF p : HandlesActive) {
			if (p.x == 0.5f || p.y == 0.5f) continue;
			float dist = dist(this.getAbsolutePoint(p, this.cropArea), touchEvent);
			if (dist<= 2*touchRadius) {
				this.currentlyDraggedPoint = p;
				return;
			}
		}
		for (PointF p: HandlesActive){
			if (p.x == 0.5f) {
				if (Math.abs(this.getAbsolutePoint(p, this.cropArea).y - touchEvent.y) <= 2*touchRadius){
					this.currentlyDraggedPoint = p;
					return;
				}
				continue;
			}
			if (p.y == 0.5f) {
				if (Math.abs(this.getAbsolutePoint(p, this.cropArea).x - touchEvent.x) <= 2*touchRadius){
					this.currentlyDraggedPoint = p;
					break;
				}
				continue;
			}
		}
	}

	/**
	 * Locking hides the four edge handles and keeps the corners, whose drags preserve the current
	 * aspect; unlocking restores all eight.
	 */
	public void toggleLockAspect(boolean lockOn){
		lockAspect = lockOn;
		if (lockAspect) this.activeHandles.toggleFree(false);
		else this.activeHandles.toggleAll(true);
		updateAvailableHandlesPos();
		this.invalidate();
	}

	/**
	 * Corner handles get radius touchRadius/2 and edge handles touchRadius/3; each is drawn shadow
	 * first, then fill. The paint's style is forced to FILL and restored afterwards.
	 */
	public void drawAvailableHandles(Canvas canvas, Paint pnt) {
		Paint.Style tempStyle = pnt.getStyle();
		pnt.setStyle(Paint.Style.FILL);
		for (PointF p : HandlesActive) {
			PointF point = getAbsolutePoint(p, this.cropArea);
			boolean isCorner = (p.x != 0.5f && p.y!=0.5f);
			canvas.drawCircle(point.x, point.y, touchRadius / (isCorner ? 2 : 3), pntBorder);
			canvas.drawCircle(point.x, point.y, touchRadius / (isCorner ? 2 : 3), pnt);
		}
		pnt.setStyle(tempStyle);
	}

	public float dist(PointF a, PointF b) {
		return (float) Math.sqrt((a.x - b.x)*(a.x - b.x) + (a.y - b.y)*(a.y - b.y));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw coordinates are recorded on every event, before the null check, so the first
		// ACTION_MOVE measures from the ACTION_DOWN position. Returning false while no crop exists
		// declines the gesture; once a crop exists, every event is consumed.
		float deltaY = event.getRawY() - _lastY;
		float deltaX = event.getRawX() - _lastX ;

		_lastY = event.getRawY();
		_lastX = event.getRawX();

		if (this.cropArea == null) return false;

		PointF touchEvent = new PointF(event.getX(), event.getY());

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			updateCurrentlyDraggedPoint(touchEvent);

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			this.currentlyDraggedPoint = null;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			if (this.currentlyDraggedPoint != null) {

				// Only 0 selects the left or top side. Both 0.5 and 1 fall to the right or bottom
				// side, which matters only on the axis the handle moves.
				boolean leftHandle = this.currentlyDraggedPoint.x == 0;
				boolean topHandle = this.currentlyDraggedPoint.y == 0;

				// The finger is clamped into imgArea, and each new side length is measured from
				// the opposite, fixed edge and held at no less than minDim.
				PointF newEvent = new PointF(putInBounds(event.getX(), imgArea.left, imgArea.right),
						putInBounds(event.getY(), imgArea.top, imgArea.bottom));

				float width = Math.max(minDim, leftHandle ? this.cropArea.right - newEvent.x : newEvent.x	- this.cropArea.left);
				float height = Math.max(minDim, topHandle ? this.cropArea.bottom - newEvent.y : newEvent.y - this.cropArea.top);

				if (this.currentlyDraggedPoint.x == 0.5f) {
					this.cropArea.top = topHandle ? this.cropArea.bottom	- height : this.cropArea.top;
					this.cropArea.bottom = topHandle ? this.cropArea.bottom : this.cropArea.top + height;
				} else if (this.currentlyDraggedPoint.y == 0.5f) {
					this.cropArea.right = leftHandle ? this.cropArea.right : this.cropArea.left + width;
					this.cropArea.left = leftHandle ? this.cropArea.right - width	: this.cropArea.left;
				} else {
					// A corner drag scales both sides by the smaller of the two ratios, keeping
					// the aspect and anchoring the opposite corner. Example: a 200x100 crop
					// dragged to a requested 300x120 gives ratios 1.5 and 1.2, so it becomes
					// 240x120.
					float widthCurrent = this.cropArea.width();
					float heightCurrent = this.cropArea.height();

					float scale = Math.min(width/widthCurrent, height/heightCurrent);
					width = widthCurrent*scale;
					height = heightCurrent*scale;
					this.cropArea.right = leftHandle ? this.cropArea.right : this.cropArea.left + width;
					this.cropArea.bottom = topHandle ? this.cropArea.bottom : this.cropArea.top + height;
					this.cropArea.left = leftHandle ? this.cropArea.right - width : this.cropArea.left;
					this.cropArea.top = topHandle ? this.cropArea.bottom - height : this.cropArea.top;
				}

				// Percentages are refreshed here only when a listener is set; otherwise
				// getCropBounds, rotateImg or a relayout reads them from cropArea later.
				if (this.listener!=null){
					updateCropAreaPercentage();
					listener.cropSizeChanged(right - left, bottom - top, (rotation/90)%2 != 0);
				}
			}
			else {
				// Pan: at zoom 2, a 40px finger move shifts the crop 20px, and fixCropArea then
				// pushes it back inside the image.
				this.cropArea.offset(deltaX / this.getZoomFactor(), deltaY/this.getZoomFactor());
				fixCropArea();
			}
			this.invalidate();
		}

		return true;
	}

	/**
	 * Works per axis. A crop larger than the image on that axis is snapped to the image's span;
	 * otherwise the overshooting side is moved back and the size kept. Example: image x 0..500 and
	 * crop 450..550 becomes 400..500.
	 */
	private void fixCropArea(){
		boolean xLeftOOB = this.cropArea.left < imgArea.left;
		boolean yTopOOB = this.cropArea.top < imgArea.top;
		boolean xRightOOB = this.cropArea.right > imgArea.right;
		boolean yBottomOOB = !(this.cropArea.bottom <= imgArea.bottom);

		if (xLeftOOB || xRightOOB || yTopOOB || yBottomOOB) {
			float widthCurrent = this.cropArea.width();
			float heightCurrent = this.cropArea.height();

			if ( xRightOOB && xLeftOOB ){
				this.cropArea.left = imgArea.left;
				this.cropArea.right = imgArea.right;
			} else if ( xRightOOB ){
				this.cropArea.right = imgArea.right;
				this.cropArea.left = this.cropArea.right-widthCurrent;
			} else if ( xLeftOOB ){
				this.cropArea.left = imgArea.left;
				this.cropArea.right = this.cropArea.left+widthCurrent;
			}

			if ( yBottomOOB && yTopOOB ){
				this.cropArea.top = imgArea.top;
				this.cropArea.bottom = imgArea.bottom;
			} else if (yBottomOOB){
				this.cropArea.bottom = imgArea.bottom;
				this.cropArea.top = this.cropArea.bottom - heightCurrent;
			} else if (yTopOOB){
				this.cropArea.top = imgArea.top;
				this.cropArea.bottom = this.cropArea.top+heightCurrent;
			}
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);

		this.bounds = new Rect();
		this.bounds.set(0,0, w, h);
		this.bounds.inset(this.padding, this.padding);
		// An image set before layout is fitted now, and a shown one is refitted with its crop kept.
		if (this.cropArea != null) updateCropAreaPercentage();
		if (this.image != null) imageUpdated();
	}

	/**
	 * Returns fractional pixels for drawing; dpToPixelsInt truncates toward zero.
	 */
	public float dpToPixels(int dpInt) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpInt, getResources().getDisplayMetrics());
	}
	public int dpToPixelsInt(int dpInt) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpInt, getResources().getDisplayMetrics());
	}

	/**
	 * Inverse of the mapping in imageUpdated, clamped to 0..100; needs both imgArea and cropArea.
	 * Example: imgArea x 0..1000 and a crop left of 200 give 20.
	 */
	public void updateCropAreaPercentage() {
			left = putInBounds(100*(this.cropArea.left - imgArea.left)/imgArea.width(),0,100);
			top = putInBounds(100*(this.cropArea.top - imgArea.top)/imgArea.height(), 0,100);
			right = putInBounds(100*(this.cropArea.right - imgArea.left)/imgArea.width(),0,100);
			bottom = putInBounds(100*(this.cropArea.bottom - imgArea.top)/imgArea.height(), 0,100);
	}

	/**
	 * Turns the stored percentages a quarter turn inside the 0..100 square. Clockwise,
	 * (left,top,right,bottom) (10,20,30,40) becomes (60,10,80,30): the new left is 100 minus the
	 * old bottom, and the new top is the old left.
	 */
	public void cyclicRotate(boolean rotateClockwise) {
		if (rotateClockwise){
			float bottom = this.bottom;
			this.bottom = this.right;
			this.right = 100 - this.top;
			this.top = this.left;
			this.left = 100 - bottom;
		} else {
			// The inverse of the clockwise branch: it maps (60,10,80,30) back to (10,20,30,40).
			float left = this.left;
			this.left = this.top;
			this.top = 100 - this.right;
			this.right = this.bottom;
			this.bottom = 100 - left;
		}
	}

	/**
	 * Returns percentages in the source bitmap's orientation by undoing setImage in reverse order,
	 * mirroring first and then rotating back. Returns null before the crop exists.
	 */
	public RectF getCropBounds(){
		if (this.cropArea == null) return null;

		updateCropAreaPercentage();

		RectF out = new RectF(this.left, this.top, this.right, this.bottom);

		commonFuncs.flipPortion(out, flipH, flipV);
		cyclicRotateRect(out, -1*this.rotation);

		return out;
	}

	/**
	 * Same as cyclicRotate(bool), but operates on the passed rect rather than internal stored values
	 * @param rot rectangle to be rotates
	 * @param rotateClockwise direction of rotation
	 */
	public void cyclicRotateRect(RectF rot, boolean rotateClockwise) {
		if (rotateClockwise){
			float bottom = rot.bottom;
			rot.bottom = rot.right;
			rot.right = 100 - rot.top;
			rot.top = rot.left;
			rot.left = 100 - bottom;
		} else {
			float left = rot.left;
			rot.left = rot.top;
			rot.top = 100 - rot.right;
			rot.right = rot.bottom;
			rot.bottom = 100 - left;
		}
	}

	/**
	 * Rotate a given rect by the given angle in 90' segments; positive angles rotate clockwise
	 * @param rot rectangle to be rotated
	 * @param degrees angle in degrees
	 */
	public void cyclicRotateRect(RectF rot, int degrees) {
		// Zero does nothing, and negative angles turn counter-clockwise. Steps repeat while any
		// angle remains: 270 gives three turns, -90 gives one counter-clockwise turn, and 100
		// rounds up to two turns.
		boolean clockwise = degrees > 0;

		int turns = Math.abs(degrees % 360);
		while (turns > 0){
			cyclicRotateRect(rot, clockwise);
			turns -= 90;
		}
	}

	public void rotateImg(boolean clockwise) {
		// Chained == compares (flipH == flipV) with clockwise, so with exactly one flip set the
		// stored rotation turns the opposite way. Example: flipH alone with clockwise true gives
		// doCW false and rotation minus 90, which % leaves at -90 when starting from 0.
		boolean doCW = this.flipH == this.flipV == clockwise;
		int rotateTurns = doCW ? 90 : -90;
		this.rotation += rotateTurns;
		this.rotation %= 360;

		float i = this.imgWidth;
		this.imgWidth = this.imgHeight;
		this.imgHeight = (int)i;

		// The pixel crop is captured as percentages before they are rotated, because imageUpdated
		// then rebuilds cropArea from them with the swapped dimensions; this needs an image
		// already fitted.
		updateCropAreaPercentage();
		cyclicRotate(doCW);

		imageUpdated();
	}

	/**
	 * Picks the largest w:h crop that fits the image, centres it and locks the aspect. Example: a
	 * 1000x500 image at 16:9 gives scales 62.5 and about 55.6, so the crop is about 889x500.
	 */
	public void setAspectAndLock(int wRatio, int hRatio) {
		if (this.cropArea == null || this.imgArea == null) return;

		float widthScale = imgArea.width()/wRatio;
		float heightScale = imgArea.height()/hRatio;
		float scale = Math.min(widthScale, heightScale);

		cropArea.set(0,0, wRatio*scale, hRatio*scale);
		cropArea.offset(this.imgArea.centerX() - cropArea.centerX(), this.imgArea.centerY() - cropArea.centerY());

		updateCropAreaPercentage();

		if (this.listener!=null){
			listener.cropSizeChanged(right - left, bottom - top, (rotation/90)%2 != 0);
		}

		this.toggleLockAspect(true);

	}

	public void maximize() {
		// Needs cropArea, so it works only after an image has been fitted.
		cropArea.set( imgArea);
		updateCropAreaPercentage();
		if (this.listener!=null) listener.cropSizeChanged(right - left, bottom - top, (rotation/90)%2 != 0);
		this.invalidate();
	}

	/**
	 * Edge handles are listed top, right, bottom, left, followed by the corners;
	 * updateCurrentlyDraggedPoint scans them in this order.
	 */
	private void updateAvailableHandlesPos() {
		HandlesActive.clear();

		if (activeHandles.active_H0)
			HandlesActive.add(new PointF(0.5f, 0));
		if (activeHandles.active_1H)
			HandlesActive.add(new PointF(1, 0.5f));
		if(activeHandles.active_H1)
			HandlesActive.add(new PointF(0.5f, 1));
		if(activeHandles.active_0H)
			HandlesActive.add(new PointF(0, 0.5f));

		if(activeHandles.active_00)
			HandlesActive.add(new PointF(0, 0));

		if(activeHandles.active_10)
			HandlesActive.add(new PointF(1, 0));
		if(activeHandles.active_11)
			HandlesActive.add(new PointF(1, 1));

		if(activeHandles.active_01)
			HandlesActive.add(new PointF(0, 1));
	}

	private boolean useDark(Bitmap image) {
		int pixel = 0xFF000000;
		try {
			// A filtered scale down to one pixel gives a colour close to the average. If that
			// throws, the pixel stays opaque black, which gives luma 0 and the light paints.
			image = Bitmap.createScaledBitmap(image, 1, 1, true);
			pixel = image.getPixel(0, 0);
			image.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//the higher the luma value above an arbitrary threshold, the 'whiter' the image is
		int r = Color.red(pixel);
		int g = Color.green(pixel);
		int b = Color.blue(pixel);

		// Standard luma weights, so pure white scores 255 and anything above 186 counts as bright.
		double lum = 0.299f*r + 0.587f*g + 0.114f*b;
		return (lum>180+6);
	}

	/**
	 * Upper is tested first, so it wins if lower exceeds upper.
	 */
	public float putInBounds(float in, float lower, float upper){
		if (in>upper) return upper;
		else if (in<lower) return lower;
		else return in;
	}

	/**
	 * One visibility flag per handle. Each suffix matches the position it enables in
	 * updateAvailableHandlesPos, with H standing in for 0.5.
	 */
	class handlesToggle{
		boolean
			active_00 = true,
			active_10 = true,
			active_11 = true,
			active_01 = true,
			active_H0 = true,
			active_0H = true,
			active_1H = true,
			active_H1 = true;

		/**
		 * toggleMaintain sets the four corners and toggleFree the four edge midpoints; changes
		 * take effect only after updateAvailableHandlesPos rebuilds the list.
		 */
		public void toggleMaintain(boolean onOff){
			active_00 = active_01 = active_10 = active_11 = onOff;
		}
		public void toggleFree(boolean onOff){
			active_0H = active_H0 = active_1H = active_H1 = onOff;
		}

		public void toggleAll(boolean onOff){
			active_00 = active_01 = active_10 = active_11 = onOff;
			active_0H = active_H0 = active_1H = active_H1 = onOff;
		}
	}

}

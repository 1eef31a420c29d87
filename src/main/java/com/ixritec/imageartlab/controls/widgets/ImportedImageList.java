/*
 * Shows a strip of square thumbnails: the current background (a color, a gradient or a bitmap),
 * followed by one bitmap for each shape in the text container from MainActivity.helperClass.
 * updateImageList rebuilds the ResImage array and places each item along the chosen axis with
 * getBoundsAt. It then requests layout, so onMeasure sizes the view to the item count times the
 * cross-axis size. A touch that ends inside an item selects that item, clears the others and
 * notifies the listener. ResImage holds each item's paint and fitted image rectangle, draws over a
 * checkered backdrop, and can sample a color at a point or copy itself with new bounds.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.ImageInfo.CurrImage;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.textContainer;

import java.util.Map;

public class ImportedImageList extends View {
	/**
	 * Inset applied on every side of each cell, so neighbouring items are separated by twice this
	 * gap.
	 */
	private static final float margin = commonFuncs.dpToPx(8);
	
	Drawable backgroundCheckers = getResources().getDrawable(R.drawable.checkered_bg);
	
	ResImage[] list;
	OnImageListAction listener;
	
	/**
	 * Comes from the custom horizontal attribute and defaults to true; it decides whether cells
	 * run left to right and are sized by the height, or top to bottom and sized by the width.
	 */
	private boolean orientHorizontal; 
	
	public ImportedImageList(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final TypedArray a = context.obtainStyledAttributes (attrs, new int[]
		{
		    R.attr.horizontal
		} );
		
		orientHorizontal = a.getBoolean(0,true);
		
		a.recycle();
		
		// Deferred with post because the cell size comes from getHeight or getWidth, which are
		// still zero while the constructor runs.
		this.post(new Runnable() {	@Override public void run() { updateImageList(); } });
	}
	
	public void selectFirst() {
		if(list == null || list.length == 0) return;
		select(list[0]);
	}
	
	/**
	 * Reads from MainActivity.helperClass to take current images and make a list of ResImage items for drawing here.
	 */
	public void updateImageList(){
		// Each cell is a square whose side is the cross-axis size: the height when horizontal, the
		// width when vertical.
		float resImageRes = orientHorizontal? getHeight() : getWidth();
		
		textContainer text = MainActivity.helperClass.getTextContain();
		if(text == null) return;

		// One slot for the background plus one for each shape.
		list = new ResImage[text.shapes.size()+1];
		// The next free slot, since slot 0 belongs to the background. In the shape loop the index
		// count++ is evaluated before the bounds call, so count-1 there equals the slot being
		// filled; for example, the first shape goes into slot 1 with bounds for index 1.
		int count = 1;

		// background types: 1 = color, 2 = gradient, 4 or any other (the blurred one) = bitmap
		CurrImage bg = MainActivity.helperClass.getUsedImageInfoBg();
		if(bg != null){
			switch(bg.getType()){
				case CurrImage.TYPE_COLOR:
					list[0] = new ResImage(bg.getCurrColor(), getBoundsAt(0,resImageRes));
					break;
				case CurrImage.TYPE_GRADIENT:
					list[0] = new ResImage(bg.getCurrGradient(), getBoundsAt(0,resImageRes));
					break;
				case CurrImage.TYPE_PHOTO:
				default:
					list[0] = new ResImage(MainActivity.helperClass.getUsedBitmapBg(), getBoundsAt(0,resImageRes));
					break;
			}
		}
		
		//background item starts selected
		list[0].setSelected(true);
		
		//fill in all shapes
		for(Map.Entry<Integer, ShapeComponent> e : text.shapes.entrySet())
			list[count++] = new ResImage(text.shapes.get(e.getKey()).getCurrBitmap(), getBoundsAt(count-1,resImageRes));
		
		// requestLayout is needed because onMeasure derives the view's length from list.length.
		requestLayout();
		invalidate();
		
		// Reselecting slot 0 also fires the listener with the background item.
		selectFirst();
	}
	
	/**Get the res image bounds for a list item of particular index and resolution.
	 * @param index Which list item to build bounds for.
	 * @param resolution Width and height of the image in pixels.
	 * @return Appropriate bounds for a given image, including required padding.
	 */
	public RectF getBoundsAt(int index, float resolution){
		RectF ret = new RectF(0,0,resolution,resolution);
		// With resolution 100 and index 2 in horizontal mode, (0,0,100,100) shifts to
		// (200,0,300,100) and is then shrunk by margin on every side.
		ret.offset((orientHorizontal)?(index*resolution):0, (!orientHorizontal)?(index*resolution):0);
		ret.inset(margin, margin);
		return ret;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event){
		// Selection happens only on ACTION_UP. Returning true for every event, including
		// ACTION_DOWN, is what lets the view receive the later ACTION_UP.
		if(event.getActionMasked() == MotionEvent.ACTION_UP)
			clickedAt(event.getX(), event.getY());
		
		return true;
	}
	
	public interface OnImageListAction {
		public void selected(ResImage current);
	}
	
	/**
	 * Afterwards exactly one item is selected, and the view is redrawn to move the highlight.
	 */
	private void select(ResImage item){
		//clear out selected
		for(ResImage i : list)
			i.setSelected(false);
		
		item.setSelected(true);
		
		if(listener!=null)
			listener.selected(item);
		
		invalidate();
	}
	
	private void clickedAt(float x, float y){
		if(list == null) return;
		for(ResImage i : list){
			// Cells are inset and do not overlap, so at most one matches. A touch in the margin
			// gap selects nothing.
			if(i.bounds.contains(x, y)){
				select(i);
				break;
			}
		}
	}
	
	@Override
	public void onMeasure(int width, int height){
		super.onMeasure(width, height);
		// The parameters are measure specs; only their sizes are used.
		width = MeasureSpec.getSize(width);
		height = MeasureSpec.getSize(height);
		
		if(orientHorizontal){
			// For example, 4 items in a 120px-high strip measure 480x120. With no list yet, the
			// view measures 1 pixel along the main axis.
			setMeasuredDimension((list!=null)?(list.length*height):1, height);
		} else {
			setMeasuredDimension(width, (list!=null)?(list.length*width):1);
		}
	}
	
	@Override
	public void onDraw(Canvas c){
		super.onDraw(c);
		if(isInEditMode()) return;
		
		if(list!=null) for(ResImage i : list)
			i.draw(c);
	}
	
	public void setSelectListener(OnImageListAction listener){
		this.listener = listener;
	}
	
	/**
	 * One cell: bounds is the whole cell, and imgArea is the content fitted inside it with its
	 * aspect ratio kept.
	 */
	public class ResImage{
		public final RectF bounds;
		// 1 = color, 2 = gradient, 4 = bitmap
		private int type, color;
		private boolean selected, thumbnail;
		private float borderRad, borderRadSelected;
		private final Paint pntBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint pntBorderSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Rect imgArea;
		private Paint pnt;
		private Bitmap bmp, gradientCache;
		private GradientMaker.GradientFill gradient;
		
		{
			pntBorderSelected.setColor(Color.WHITE);
			pntBorderSelected.setStyle(Style.STROKE);
			pntBorderSelected.setStrokeWidth(commonFuncs.dpToPx(6));
			// set copies every attribute of the selected border, so the next calls only change the
			// alpha and the stroke width.
			pntBorder.set(pntBorderSelected);
			pntBorder.setAlpha(100);
			pntBorder.setStrokeWidth(2);
			
			borderRad = 0;
			borderRadSelected = commonFuncs.dpToPx(2);
		}
		
		ResImage(int color, RectF bounds){
			this.color = color;
			type = CurrImage.TYPE_COLOR;
			this.bounds = bounds;
			thumbnail = true;
			
			buildPntImgArea();
		}
		
		ResImage(GradientMaker.GradientFill linearGradient, RectF bounds){
			gradient = linearGradient;
			type = CurrImage.TYPE_GRADIENT;
			this.bounds = bounds;
			thumbnail = true;
			
			// Without a gradient, pnt stays null and draw skips this item. The bitmap constructor
			// does the same for an invalid image.
			if(gradient != null) buildPntImgArea();
		}
		
		ResImage(Bitmap bmp, RectF bounds){
			this.bmp = bmp;
			this.bounds = bounds;
			type = CurrImage.TYPE_PHOTO;
			thumbnail = true;
			
			if(commonFuncs.isValidImage(bmp)) buildPntImgArea();
		}
		
		/**Bare item; the remaining fields are filled in by copyForDisplay.*/
		private ResImage(RectF bounds){
			this.bounds = bounds;
		}
		
		public void setSelected(boolean b) { selected = b; }
		public RectF getBounds(){ return bounds; }
		public Rect getImgArea() { return imgArea; }
		
		public void draw(Canvas c){
			if(pnt == null) return;
			
			if(type == CurrImage.TYPE_PHOTO && !commonFuncs.isValidImage(bmp)) return;
			if(!commonFuncs.isValidRect(bounds)) return;
			
			// The checkered backdrop is drawn first, so transparent pixels in the content show it.
			backgroundCheckers.setBounds(imgArea);
			backgroundCheckers.draw(c);
			
			// The thick selected stroke is drawn before the content, so the content covers its
			// inner half wherever imgArea reaches the bounds. The thin unselected stroke is drawn
			// afterwards, on top.
			if(thumbnail && selected)
				c.drawRoundRect(bounds, borderRadSelected, borderRadSelected, pntBorderSelected);
			
			if(type == CurrImage.TYPE_PHOTO)
				c.drawBitmap(bmp, null, imgArea, pnt);
			else
				c.drawRect(imgArea, pnt);
			
			if(thumbnail && !selected)
				c.drawRoundRect(bounds, borderRad, borderRad, pntBorder);
		}
		
		private void buildPntImgArea(){
			// For a 400x200 bitmap in a 100x100 cell, scale is min(0.25, 0.5) = 0.25, giving a
			// 100x50 rect that is then centered. Colors and gradients report a 1x1 intrinsic size,
			// so they fill the whole cell.
			float scale = Math.min(bounds.width()/getIntrinsicWidth(), bounds.height()/getIntrinsicHeight());
			imgArea = new Rect(0,0,(int)(getIntrinsicWidth()*scale),(int)(getIntrinsicHeight()*scale));
			imgArea.offset((int)(bounds.centerX()-imgArea.centerX()), (int)(bounds.centerY()-imgArea.centerY()));
			
			pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
			pnt.setDither(true);
			pnt.setFilterBitmap(true);
			
			if(type == CurrImage.TYPE_COLOR)
				pnt.setColor(color);
			else if(type == CurrImage.TYPE_GRADIENT){
				if(gradient != null) pnt.setShader(gradient.getShader(bounds));
			}
		}
		
		/**
		 * Produces an unselected item without thumbnail borders for other bounds, with its own
		 * gradient copy rather than a shared one.
		 */
		public ResImage copyForDisplay(RectF bounds){
			ResImage ret = new ResImage(bounds);
			ret.type = type;
			ret.color = color;
			ret.bmp = bmp;
			ret.gradient = (gradient != null) ? gradient.copy() : null;
			ret.selected = false;
			ret.thumbnail = false;
			ret.buildPntImgArea();
			return ret;
		}

		public int getIntrinsicWidth() { return (type == CurrImage.TYPE_PHOTO && bmp != null) ? bmp.getWidth() : 1; }
		public int getIntrinsicHeight() { return (type == CurrImage.TYPE_PHOTO && bmp != null) ? bmp.getHeight() : 1; }

		/**
		 * x and y use the same coordinate space as bounds. Points outside imgArea, or any point
		 * before imgArea exists, give white.
		 */
		public int getColorAt(float x, float y){
			if(imgArea == null || x < imgArea.left || x > imgArea.right ||
					y < imgArea.top || y > imgArea.bottom)
				return Color.WHITE;
			
			if(type == CurrImage.TYPE_COLOR)
				return color;
			else if(type == CurrImage.TYPE_GRADIENT)
				return getGradientColor(x, y);
			else if(type == CurrImage.TYPE_PHOTO)
				return getImageColor(bmp, x, y);
			
			return Color.WHITE;
		}
		
		private int getGradientColor(float x, float y){
			if(gradient == null) return Color.WHITE;
			// The gradient is sampled from a 256x256 bitmap that is rendered once, on the first
			// lookup.
			if(gradientCache == null) buildGradientCache();
			return getImageColor(gradientCache, x, y);
		}
		
		private void buildGradientCache(){
			final int res = 256;
			gradientCache = Bitmap.createBitmap(res, res, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(gradientCache);
			Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
			Rect bounds = new Rect(0, 0, res, res);
			pnt.setShader(gradient.getShader(bounds));
			c.drawRect(bounds, pnt);
		}
		
		private int getImageColor(Bitmap from, float x, float y){
			if(!commonFuncs.isValidImage(from)) return Color.WHITE;
			// Maps the point proportionally: with imgArea.left 50, width 100 and a 256-wide
			// source, x=75 gives 25/100*256 = 64. The clipping keeps points on the right or bottom
			// edge inside the source.
			int dx = (int)((x-imgArea.left)/(float)(imgArea.width()) * from.getWidth());
			int dy = (int)((y-imgArea.top)/(float)(imgArea.height()) * from.getHeight());
			dx = commonFuncs.clipValue(dx, 0, from.getWidth()-1);
			dy = commonFuncs.clipValue(dy, 0, from.getHeight()-1);
			return from.getPixel(dx, dy);
		}
	}
}

/*
 * Shows a scaled-down copy of the image file at path, fitted and centred in the view, with a crop
 * rectangle that the user can edit by touch. onSizeChanged loads the bitmap, works out the image
 * area bmpArea, sets or clips cropArea, and builds the overlay path. onTouchEvent either moves the
 * whole rectangle or drags one side, always within bmpArea, and then rebuilds the overlay. The
 * getters report the crop as fractions of the displayed image, so they are only meaningful after a
 * successful onSizeChanged has set cropArea.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ixritec.imageartlab.commonFuncs;

public class cropView extends View {
	/*
	 *  Crop view with an oval overlay over a rectangular crop area.
	 *  1. The crop area can only be moved inside the image area.
	 *  2. Sides can't be dragged closer than draggingDist to each other.
	 */
	
	String path;
	
	/**
	 * Raw screen coordinates of the previous touch event, kept only so MOVE events can get their
	 * deltas.
	 */
	private float _lastX;
	private float _lastY;
	
	/**
	 * Image rectangle in view coordinates after fitting and centring; every crop edit is limited
	 * to it.
	 */
	private RectF bmpArea     = new RectF();
	/**
	 * Stays null until the first onSizeChanged that loads a bitmap.
	 */
	RectF cropArea = null;
	Paint pntBG;
	private final Paint pntBMP;
	Paint pntCropOverLay; 

	Bitmap lowResBMP = null;
	
	/**
	 * Overlay path: the image rectangle with an oval hole matching cropArea. It is rebuilt every
	 * time either rectangle changes.
	 */
	Path cropOverlayPath;
	float handleRad = dpToPixels(5);
	private final Paint pntBounds;
	float stroke  = dpToPixels(2);
	
	enum draggingSides {
		none,
		top,
		bottom,
		left,
		right,
	}
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP; it picks how MOVE events change cropArea.
	 */
	draggingSides currentlyDragged = draggingSides.none;
	/**
	 * Used both as the grab tolerance around a side and as the smallest gap allowed between
	 * opposite sides.
	 */
	float draggingDist = dpToPixels(5);
	
	public cropView(Context context, String p) {
		super(context);
		path = p;
		
		pntBG = new Paint();
		pntBG.setColor(Color.GRAY);
		
		pntBMP = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntBMP.setFilterBitmap(true);
		pntBMP.setDither(true);
		

		pntBounds = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntBounds.setStrokeWidth(stroke);
		pntBounds.setColor(Color.RED);;
		

		pntCropOverLay = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntCropOverLay.setAlpha(170);

        cropOverlayPath = new Path();
	}
	
	/**
	 * Width and height are in view pixels and truncated to int, so only their ratio is meaningful.
	 */
	public int getAspectX(){
		return (int)cropArea.width();
	}
	
	public int getAspectY(){
		return (int)cropArea.height();
	}
	
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(0, 0, getWidth(), getHeight(), pntBG);

        if (lowResBMP == null || lowResBMP.getWidth() == 0 || lowResBMP.getHeight() == 0)
            return;
        
        // The whole bitmap is stretched into bmpArea. The picture keeps its proportions because
        // bmpArea was sized with one scale factor for both axes.
        Rect   srcRect = new Rect(0, 0, lowResBMP.getWidth(), lowResBMP.getHeight());
        canvas.drawBitmap(lowResBMP, srcRect, bmpArea, pntBMP);
        
        // pntCropOverLay keeps Paint's default black with alpha 170, so the image outside the oval
        // is darkened.
        canvas.drawPath(cropOverlayPath, pntCropOverLay);
        
        pntBounds.setStyle(Paint.Style.STROKE);
        canvas.drawRect(cropArea, pntBounds);
        
        pntBounds.setStyle(Paint.Style.FILL);
        // Handles sit at the midpoint of each side.
        canvas.drawCircle(cropArea.centerX(), cropArea.top,    handleRad, pntBounds);
        canvas.drawCircle(cropArea.left,      cropArea.centerY(), handleRad, pntBounds);
        canvas.drawCircle(cropArea.centerX(), cropArea.bottom, handleRad, pntBounds);
        canvas.drawCircle(cropArea.right,     cropArea.centerY(), handleRad, pntBounds);
    }

    public void initOrFixCropArea() {
    	if (cropArea != null)
    	{
    	   // An existing crop area is only clipped to the new image area, not rescaled. One left
    	   // wholly outside it (clipped to nothing) is made anew below.
    	   cropArea.left   = Math.max(bmpArea.left,   cropArea.left);
    	   cropArea.top    = Math.max(bmpArea.top,    cropArea.top);
    	   cropArea.right  = Math.min(bmpArea.right,  cropArea.right);
    	   cropArea.bottom = Math.min(bmpArea.bottom, cropArea.bottom);
    	   if (cropArea.width() > 0 && cropArea.height() > 0)
    		return;
    	}
    	
		// A fresh crop is inset by a sixth of each dimension on every side, giving the middle
		// two-thirds: an image area 600 wide from x 0 gives a crop from 100 to 500.
		cropArea = new RectF(
				bmpArea.left,
				bmpArea.top,
				bmpArea.right,
				bmpArea.bottom
		);
		
		cropArea.inset(
			cropArea.width()  / 6,
			cropArea.height() / 6
		);
    }
    
    @Override
    public void onSizeChanged(int new_w, int new_h, int old_w, int old_h) {
        super.onSizeChanged(new_w, new_h, old_w, old_h);
        
        // A zero-size view drops the bitmap, so onDraw paints only the grey background.
        if (new_w == 0 || new_h == 0) {
        	lowResBMP = null;
            return;
        }

        try
        {
        	// The sample factor comes from the file and the new view size, so the decoded bitmap
        	// is fitted to the view.
        	int sample = commonFuncs.getInSampleFromFile(path, new_w, new_h);
        	lowResBMP = commonFuncs.loadBitmap(path, sample);
        	// throws if the bitmap couldn't be loaded
        	lowResBMP.getWidth();
        }
        catch (Exception e)
        {
        	lowResBMP = null;
        }
        
        if (lowResBMP == null || lowResBMP.getWidth() == 0 || lowResBMP.getHeight() == 0)
            return;

        // Uniform fit: a 1000x800 view with a 500x250 bitmap gives min(2, 3.2) = 2, so the image
        // area is 1000x500 and is then shifted down by 150 to centre it.
        float fitSize = Math.min(
                (float)new_w / lowResBMP.getWidth(),
                (float)new_h / lowResBMP.getHeight()
        );
        

        bmpArea.set(0, 0,
                lowResBMP.getWidth()  * fitSize,
                lowResBMP.getHeight() * fitSize
        );

        Rect panelRect = new Rect(0, 0, new_w, new_h);
        bmpArea.offset(
                panelRect.centerX() - bmpArea.centerX(),
                panelRect.centerY() - bmpArea.centerY()
        );

        // init or fix the crop area of the new image
        initOrFixCropArea();

        cropOverlayPath.reset();
        cropOverlayPath.addRect(bmpArea,  Path.Direction.CW);
        
        // The oval runs opposite to the rectangle, so under Path's default winding fill it is cut
        // out of the overlay.
        cropOverlayPath.addOval(cropArea, Path.Direction.CCW);
        
        
        
        
    }
    /*
     * MotionEvent Notes getAction() == (1) when finger is lifted
     * MotionEvent Notes getAction() == (0) when finger first pressed
     */
    
   @Override
    public boolean onTouchEvent(MotionEvent eve) {
        // No crop area yet: the bitmap failed to load or the view is not laid out.
        if (cropArea == null)
            return true;
        //lastX,Y used for relative movement only
        float deltaY = eve.getRawY() - _lastY;
        // Raw coordinates keep the delta independent of where the view sits on screen.
        float deltaX = eve.getRawX() - _lastX;
        _lastY = eve.getRawY();
        _lastX = eve.getRawX();

        final int act = eve.getAction() & MotionEvent.ACTION_MASK;
        switch (act) {
            case (MotionEvent.ACTION_MOVE):
            {
            	switch (currentlyDragged)
            	{
        	    	case none:
                		// When a whole-rectangle move would leave the image, it is undone
                		// completely rather than clamped, so the rectangle stops short of an edge
                		// it can't reach in one step.
                		cropArea.offset(deltaX, deltaY);
                		
                		if (!bmpArea.contains(cropArea))
                			cropArea.offset(-deltaX, -deltaY);
                		
                		break;
                		
            	    // Side drags place the side at the touch's view-local position rather than
            	    // adding a delta. With bmpArea.top 100, bottom 400 and draggingDist 10, a
            	    // touch at y 50 puts top at 100, and one at y 398 puts it at 390.
            	    case top:
                		cropArea.top = Math.min(
                				Math.max(bmpArea.top, eve.getY()),
                				cropArea.bottom - draggingDist
                		);
                		
                		break;
                		
            	    case bottom:
                		cropArea.bottom = Math.max(
                				Math.min(bmpArea.bottom, eve.getY()),
                				cropArea.top + draggingDist
                		);
                		
                		break;

            	    case left:
                		cropArea.left = Math.min(
                				Math.max(bmpArea.left, eve.getX()),
                				cropArea.right - draggingDist
                		);

                		break;


            	    case right:
                		cropArea.right = Math.max(
                				Math.min(bmpArea.right, eve.getX()),
                				cropArea.left + draggingDist
                		);

                		break;
            	}
           	
		        // Rebuilt here because the oval must follow the rectangle.
		        cropOverlayPath.reset();
		        cropOverlayPath.addRect(bmpArea,  Path.Direction.CW);
		        cropOverlayPath.addOval(cropArea, Path.Direction.CCW);

        		invalidate();
            }
            break;
            case (MotionEvent.ACTION_DOWN):
            {
            	// Sides are tested in the order left, right, top, bottom, and only the distance to
            	// each side's line is checked. A touch near x = left anywhere up the view, even
            	// outside the rectangle, grabs the left side.
            	if (Math.abs(eve.getX() - cropArea.left) < draggingDist)
            	{
            		currentlyDragged = draggingSides.left;
            	}
            	else if (Math.abs(eve.getX() - cropArea.right) < draggingDist)
            	{
            		currentlyDragged = draggingSides.right;
            	}
            	else if (Math.abs(eve.getY() - cropArea.top) < draggingDist)
            	{
            		currentlyDragged = draggingSides.top;
            	}
            	else if (Math.abs(eve.getY() - cropArea.bottom) < draggingDist)
            	{
            		currentlyDragged = draggingSides.bottom;
            	}
            	else
            	{
            		currentlyDragged = draggingSides.none;
            	}
            }
            break;

            case (MotionEvent.ACTION_UP):
            {
    			currentlyDragged = draggingSides.none;
            }
            break;

            case (MotionEvent.ACTION_CANCEL):
            case (MotionEvent.ACTION_OUTSIDE):
            default:
                break;
        }
        return true;
    }

   
    /**
     * Each bound is a fraction of the displayed image size, and negative offsets are clamped to 0.
     * With bmpArea from x 0 to 1000 and a crop left of 100, this returns 0.1.
     */
    public float getCropBoundsLeft()
    {
    	return Math.max(0, cropArea.left - bmpArea.left) / bmpArea.width();
    }
    public float getCropBoundsRight()
    {
    	return Math.max(0, cropArea.right - bmpArea.left) / bmpArea.width();
    }
    public float getCropBoundsTop()
    {
    	return Math.max(0, cropArea.top - bmpArea.top) / bmpArea.height();
    }

    public float getCropBoundsBottom()
    {
    	return Math.max(0, cropArea.bottom - bmpArea.top) / bmpArea.height();
    }

	/**
	 * Converts dp to pixels using the display's density. The field initialisers call it after
	 * super(context), when resources are available.
	 */
	public float dpToPixels(int dps) {
	    return TypedValue.applyDimension(

	    		TypedValue.COMPLEX_UNIT_DIP, 
	    		
	    		dps,
	            this.getResources().getDisplayMetrics()
	    );
	}
}

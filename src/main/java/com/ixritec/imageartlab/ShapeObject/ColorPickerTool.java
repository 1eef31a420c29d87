package com.ixritec.imageartlab.ShapeObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerTool extends View {

    Paint drawingPaint;
    Point pickedColorCoordinates;
    int currPickedColor = Color.WHITE;
    int handleRad, margin, previewRad;      // sizes
    RectF shapeArea;                        // the area this tool will work within
    ShapeComponent shapeReference;          // a reference to the shape


    public ColorPickerTool(Context context) {
        super(context);
        drawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handleRad = dpToPixels(10);
        margin = dpToPixels(10);
        pickedColorCoordinates = new Point(0,0);
        previewRad = dpToPixels(25);
        // The view draws in a software layer rather than a hardware-accelerated one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Hidden until enable gives it an area, as disable leaves it.
        setVisibility(View.GONE);
    }

    //------------------------------------------------------------------------------------
    //
    // MASTER CONTROLS
    //
    // -----------------------------------------------------------------------------------
    public void enable(RectF area, ShapeComponent c){
        shapeArea = new RectF();
        shapeArea.set(area);
        shapeReference = c;
        // The picker starts at the center of the area and reads that pixel at once, so
        // getPickedColor has a value before any touch.
        pickedColorCoordinates.set((int)area.centerX(), (int)area.centerY());
        currPickedColor = getPixelColor(pickedColorCoordinates.x, pickedColorCoordinates.y);
        setVisibility(View.VISIBLE);
        if(shapeReference!=null) {
            // Shape rotations stay off while picking; disable restores them.
            shapeReference.tempDisableRotations(true, true, true);
        }
    }
    public void disable(){
       shapeArea = null;
       setVisibility(View.GONE);
       if(shapeReference!=null){ shapeReference.restoreRotations(); }
       shapeReference = null;
    }


    //------------------------------------------------------------------------------------
    //
    // PIXEL COLOR
    //
    // -----------------------------------------------------------------------------------
    /**
     * Get pixel color at the same location in the shape
     * @param x coordinate relative to perceived canvas
     * @param y coordinate relative to perceived canvas
     * @return the color at that location, or 0 when no shape is set
     */
    public int getPixelColor(int x, int y){
        if(this.shapeReference!=null && shapeArea!=null){
            // Converts view coordinates to shape-local ones by removing the area's top-left
            // offset.
            return shapeReference.getColorAt(x-(int)shapeArea.left, y-(int)shapeArea.top);
        }else{
            return 0;
        }
    }
    public int getPickedColor(){return currPickedColor;}


    // -----------------------------------------------------------------------------------
    // ONDRAW
    // -----------------------------------------------------------------------------------
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setAlpha(100);
        // Dims everything outside shapeArea. This relies on shapeArea being set, which holds while
        // the view is visible, since it starts hidden, enable sets it before showing and disable
        // clears it while hiding.
        canvas.clipRect(shapeArea, Region.Op.DIFFERENCE);
        canvas.drawRect(0,0,getWidth(),getHeight(),p);
        canvas.restore();
        drawingPaint.setDither(true);

        //draw handle------------------------------------------------------------------------
        if(shapeReference !=null) {

            //draw handle pt
            drawingPaint.setColor(Color.argb(150,0,0,0));
            canvas.drawPoint(pickedColorCoordinates.x, pickedColorCoordinates.y,drawingPaint);

            //dark ring outline
            drawingPaint.setStyle(Paint.Style.STROKE);
            // The wider dark ring drawn first shows as a thin edge around the narrower white ring
            // drawn over it.
            drawingPaint.setStrokeWidth(dpToPixels(3));
            canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y, handleRad, drawingPaint);

            //white ring
            drawingPaint.setColor(Color.argb(150,255,255,255));
            drawingPaint.setStrokeWidth(dpToPixels(2));
            canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y, handleRad, drawingPaint);

            //inner white fill
            drawingPaint.setStyle(Paint.Style.FILL);
            drawingPaint.setColor(Color.argb(100,255,255,255));
            canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y, handleRad, drawingPaint);

            // Style, color and width persist on drawingPaint between calls, so each circle below
            // sets the ones it needs.
            if(!drawToBottom()) {
                //## DRAW PREVIEW ABOVE
                //dark outline
                drawingPaint.setColor(Color.argb(100,0, 0, 0));
                drawingPaint.setStyle(Paint.Style.STROKE);
                drawingPaint.setStrokeWidth(dpToPixels(5));
                // The preview center sits one handle radius, one margin and one preview radius
                // above the handle, so the circles do not overlap.
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y - handleRad - margin - previewRad, previewRad, drawingPaint);

                //white outline
                drawingPaint.setColor(Color.argb(150,255, 255, 255));
                drawingPaint.setStrokeWidth(dpToPixels(2));
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y - handleRad - margin - previewRad, previewRad, drawingPaint);

                //color preview
                drawingPaint.setStyle(Paint.Style.FILL);
                drawingPaint.setColor(currPickedColor);
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y - handleRad - margin - previewRad, previewRad, drawingPaint);
            }else{
                //## DRAW PREVIEW BELOW

                //dark outline
                drawingPaint.setStyle(Paint.Style.STROKE);
                drawingPaint.setColor(Color.argb(100,0, 0, 0));
                drawingPaint.setStrokeWidth(dpToPixels(5));
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y + handleRad + margin + previewRad, previewRad, drawingPaint);

                //white outline
                drawingPaint.setColor(Color.argb(150,255, 255, 255));
                drawingPaint.setStrokeWidth(dpToPixels(2));
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y + handleRad + margin + previewRad, previewRad, drawingPaint);
                //color preview
                drawingPaint.setStyle(Paint.Style.FILL);
                drawingPaint.setColor(currPickedColor);
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y + handleRad + margin + previewRad, previewRad, drawingPaint);
            }
        }
    }


    //--------------------------------------------------------------------------------------
    //
    // TOUCH
    //
    //--------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are clamped first so the handle and the sampled pixel never leave the shape
        // area.
        Point clipped = clipPointToShapeArea(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pickedColorCoordinates.set(clipped.x, clipped.y);
                currPickedColor = getPixelColor(clipped.x, clipped.y);
                invalidate();
                break;
        }
        // Always consumes the event so that later ACTION_MOVE events keep arriving.
        return true;
    }

    /**
     * Returns true if the preview should be drawn below the handle
     */
    public boolean drawToBottom(){
        //draw to the top unless there is not enough space
        return pickedColorCoordinates.y - (handleRad + margin + previewRad*2) < 0;
    }

    /**
     * Clamp a point (x and y) to the bounds of shapeArea
     */
    public Point clipPointToShapeArea(float x, float y){
        Point clipped;
        // With no area set, every point maps to (0,0).
        if(shapeArea==null){
            clipped = new Point(0,0);
        }else{
            clipped = new Point((int)(Math.max(shapeArea.left, Math.min(shapeArea.left+shapeArea.width(), x))),
                    (int)(Math.max(shapeArea.top, Math.min(shapeArea.top+shapeArea.height(), y))));
        }
        return clipped;
    }


    //------------------------------------------------------------------------------
    public int dpToPixels(int dpValue) {
        // The result is truncated, e.g. 10 dp at density 2.625 is 26.25, which gives 26 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }
}

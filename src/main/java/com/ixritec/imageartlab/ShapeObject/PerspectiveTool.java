/*
 * Shows a draggable four-corner quad over a component so the user can set a perspective
 * distortion. setHandles takes the corners as fractions of a reference rectangle and converts them
 * to view pixels. Dragging a corner moves it in pixels, rejects moves that fail the diagonal
 * check, and reports all four corners back as fractions through PerspectiveToolInterface. onDraw
 * paints the quad, a grid inside it and the four handles. setComponentReference turns off some
 * rotations of a ShapeComponent or TextComponent while the tool is in use; disable restores them,
 * hides the view and drops the listener and the component.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ixritec.imageartlab.AbstractComponent;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.commonFuncs;

public class PerspectiveTool extends View {
    
    int handleFillColor = Color.argb(150, 255, 255, 255);
    int handleOutlineColor = Color.argb(100, 0, 0, 0);
    Paint handleDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int handleSize = dpToPixels(10);
    int handleTouchSize = dpToPixels(20);
    
    /**
     * Receives the corners in the same fractional space that setHandles takes, in the order shown
     * in the diagram below.
     */
    public interface PerspectiveToolInterface {
        void handlesDragged(PointF handle1, PointF handle2, PointF handle3, PointF handle4);
    }
    PerspectiveToolInterface mInterface = null;
    
    /*
        Point 1---------Point 2
           |               |
           |               |
        Point 4---------Point 3
    */
    PointF point1 = new PointF(10, 10);
    /**
     * Each tmp point holds its corner's position from before the current move, so an invalid move
     * can be rolled back.
     */
    PointF point1tmp = new PointF(10, 10);
    PointF point2 = new PointF(100, 0);
    PointF point2tmp = new PointF(100, 0);
    PointF point3 = new PointF(130, 100);
    PointF point3tmp = new PointF(130, 100);
    PointF point4 = new PointF(10, 120);
    PointF point4tmp = new PointF(10, 120);
    
    /**
     * -1 means no handle is being dragged; otherwise it holds one of the DRAG_HANDLE_ values.
     */
    int dragId = -1;
    static int DRAG_HANDLE_1 = 1;
    static int DRAG_HANDLE_2 = 2;
    static int DRAG_HANDLE_3 = 3;
    static int DRAG_HANDLE_4 = 4;
    
    /**
     * Pixel rectangle the fractional corners are measured against; it is set only by the
     * five-argument setHandles, which must run before the four-argument one and before any drag
     * that reports to the listener.
     */
    private RectF relativeArea;
    
    AbstractComponent componentRef;

    public PerspectiveTool(Context context) {
        super(context);
    }

    /**
     * Undoes what setComponentReference did to the component's rotations; other component types
     * were not changed, so nothing is restored for them.
     */
    public void disable() {
        this.setVisibility(View.GONE);
        
        if(componentRef != null) {
            if(componentRef instanceof ShapeComponent) {
                ((ShapeComponent) componentRef).restoreRotations();
            } else if(componentRef instanceof TextComponent) {
                ((TextComponent) componentRef).restoreRotations();
            }
        }
        
        componentRef = null;
        mInterface = null;
    }
    
    public void setComponentReference(AbstractComponent cr) {
        
        componentRef = cr;
        if(componentRef instanceof ShapeComponent) {
            ((ShapeComponent) componentRef).tempDisableRotations(true, true, false);
        } else if(componentRef instanceof TextComponent) {
            ((TextComponent) componentRef).tempDisableRotations(true, true, false);
        }
        
    }
    
    public void setPerspectiveToolInterface(PerspectiveToolInterface i) {
        mInterface = i;
    }
    
    public void setHandles(PointF p1, PointF p2, PointF p3, PointF p4, RectF r) {
        relativeArea = new RectF(r);
        // Fraction to pixel: with r = (100, 200, 300, 600) and p1 = (0.5, 0.25), point1 becomes
        // (100 + 0.5 * 200, 200 + 0.25 * 400) = (200, 300).
        point1.set(r.left + p1.x * r.width(), r.top + p1.y * r.height());
        point2.set(r.left + p2.x * r.width(), r.top + p2.y * r.height());
        point3.set(r.left + p3.x * r.width(), r.top + p3.y * r.height());
        point4.set(r.left + p4.x * r.width(), r.top + p4.y * r.height());
        invalidate();
    }
    
    /**
     * Reuses the stored relativeArea, so handles can be moved without changing the reference
     * rectangle.
     */
    public void setHandles(PointF p1, PointF p2, PointF p3, PointF p4) {
        point1.set(relativeArea.left + p1.x * relativeArea.width(), relativeArea.top + p1.y * relativeArea.height());
        point2.set(relativeArea.left + p2.x * relativeArea.width(), relativeArea.top + p2.y * relativeArea.height());
        point3.set(relativeArea.left + p3.x * relativeArea.width(), relativeArea.top + p3.y * relativeArea.height());
        point4.set(relativeArea.left + p4.x * relativeArea.width(), relativeArea.top + p4.y * relativeArea.height());
        invalidate();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Path path = new Path();
        
        //Draw main rectangle polygon from xy coordinates
        path.moveTo( point1.x, point1.y );
        path.lineTo( point2.x, point2.y );
        path.lineTo( point3.x, point3.y );
        path.lineTo( point4.x, point4.y );
        path.close();
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        // Draws a translucent white fill first, then turns the same paint into a 1dp outline;
        // drawGrid keeps that stroke style and colour.
        paint.setARGB(60, 255, 255, 255);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(dpToPixels(1));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(handleOutlineColor);
        canvas.drawPath(path, paint);
        
        int divCount = 6;
        drawGrid(canvas, paint, divCount);
        
        drawHandle(canvas, point1);
        drawHandle(canvas, point2);
        drawHandle(canvas, point3);
        drawHandle(canvas, point4);
        
    }
    
    /**
     * Splits each pair of opposite edges into divcount equal steps and joins matching points, so
     * the lines bend with the quad. divcount 6 gives 5 lines each way, none on the edges
     * themselves, since i runs from 1 to divcount - 1.
     */
    private void drawGrid(Canvas canvas, Paint p, int divcount) {
        PointF step14 = new PointF((point4.x-point1.x)/divcount, (point4.y-point1.y)/divcount),
               step23 = new PointF((point3.x-point2.x)/divcount, (point3.y-point2.y)/divcount),
               step12 = new PointF((point2.x-point1.x)/divcount, (point2.y-point1.y)/divcount),
               step43 = new PointF((point3.x-point4.x)/divcount, (point3.y-point4.y)/divcount);
        
        for(int i=1; i<divcount; i++) {
            // l1 runs from edge 1-4 across to edge 2-3; l2 runs from edge 1-2 down to edge 4-3.
            PointF l1p1 = new PointF(point1.x + step14.x * i, point1.y + step14.y * i),
                   l1p2 = new PointF(point2.x + step23.x * i, point2.y + step23.y * i),
                   l2p1 = new PointF(point1.x + step12.x * i, point1.y + step12.y * i),
                   l2p2 = new PointF(point4.x + step43.x * i, point4.y + step43.y * i);
            
            canvas.drawLine(l1p1.x, l1p1.y, l1p2.x, l1p2.y, p);
            canvas.drawLine(l2p1.x, l2p1.y, l2p2.x, l2p2.y, p);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setFocusable(true);
        setFocusableInTouchMode(true);

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
           // Each handle's hit area is a square 2 * handleTouchSize wide around it. Where areas
           // overlap, the lowest-numbered handle wins, and a touch outside all of them leaves
           // dragId as it was.
           if(circleToRect( point1, handleTouchSize, 0 ).contains(event.getX(), event.getY())) {
               dragId = DRAG_HANDLE_1;
           } else if(circleToRect( point2, handleTouchSize, 0 ).contains(event.getX(), event.getY())) {
               dragId = DRAG_HANDLE_2;
           } else if(circleToRect( point3, handleTouchSize, 0 ).contains(event.getX(), event.getY())) {
               dragId = DRAG_HANDLE_3;
           } else if(circleToRect( point4, handleTouchSize, 0 ).contains(event.getX(), event.getY())) {
               dragId = DRAG_HANDLE_4;
           }
           invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Ending or cancelling the gesture stops the drag, so later moves change nothing until
            // a new ACTION_DOWN hits a handle.
            dragId = -1;
            invalidate();
        } else if (action == MotionEvent.ACTION_MOVE) {
            
            PointF newPt = new PointF();
            newPt.set(event.getX(), event.getY());
            
            point1tmp.set(point1);
            point2tmp.set(point2);
            point3tmp.set(point3);
            point4tmp.set(point4);
            
            if(dragId == DRAG_HANDLE_1) {
                point1.x = newPt.x;
                point1.y = newPt.y;
            } else if(dragId == DRAG_HANDLE_2) {
                point2.x = newPt.x;
                point2.y = newPt.y;
            } else if(dragId == DRAG_HANDLE_3) {
                point3.x = newPt.x;
                point3.y = newPt.y;
            } else if(dragId == DRAG_HANDLE_4) {
                point4.x = newPt.x;
                point4.y = newPt.y;
            }
            
            // The two diagonals, 1 to 3 and 2 to 4, are passed to commonFuncs.intersect; when it
            // returns false, all corners go back to their pre-move positions.
            if(!validPoly()) {
                point1.set(point1tmp);
                point2.set(point2tmp);
                point3.set(point3tmp);
                point4.set(point4tmp);
            }
            
            if(mInterface != null) {
                
                // Pixel to fraction, the inverse of setHandles: point1 at (200, 300) in area (100,
                // 200, 300, 600) gives (0.5, 0.25).
                PointF out1 = new PointF((point1.x - relativeArea.left) / relativeArea.width(), (point1.y - relativeArea.top) / relativeArea.height());
                PointF out2 = new PointF((point2.x - relativeArea.left) / relativeArea.width(), (point2.y - relativeArea.top) / relativeArea.height());
                PointF out3 = new PointF((point3.x - relativeArea.left) / relativeArea.width(), (point3.y - relativeArea.top) / relativeArea.height());
                PointF out4 = new PointF((point4.x - relativeArea.left) / relativeArea.width(), (point4.y - relativeArea.top) / relativeArea.height());
                
                mInterface.handlesDragged(out1, out2, out3, out4);
                
            }
            
            invalidate();
        }
        
        // Consuming every event, including a down that misses the handles, keeps the following
        // move and up events coming to this view.
        return true;
    }
    
    private boolean validPoly() {
        return commonFuncs.intersect(point1, point3, point2, point4);
    }
    
    /**
     * Returns the bounding square of a circle; a negative inset grows it, so padding widens each
     * side by that many pixels.
     */
    public RectF circleToRect(PointF p1, float radius, int padding) {
        RectF value = new RectF(p1.x - radius, p1.y - radius, p1.x + radius, p1.y + radius);
        value.inset(-padding, -padding);
        
        return value;
    }
    
    /**
     * The result is truncated toward zero: 10dp at a density of 2.625 is 26.25 pixels and becomes
     * 26.
     */
    public int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    
    /**
     * Draws the outline, then the fill at the same radius; the fill, drawn second, covers the
     * inner half of the 2dp outline.
     */
    public void drawHandle(Canvas c, PointF p) {
        
        handleDrawPaint.setColor(handleOutlineColor);
        handleDrawPaint.setStyle(Paint.Style.STROKE);
        handleDrawPaint.setStrokeWidth(dpToPixels(2));
        c.drawCircle(p.x, p.y, handleSize, handleDrawPaint);
        
        handleDrawPaint.setStyle(Paint.Style.FILL);
        handleDrawPaint.setColor(handleFillColor);
        c.drawCircle(p.x, p.y, handleSize, handleDrawPaint);
    }

}

/*
 * Provides an on-screen editor for a single shape: the shape's box is kept in view pixels in
 * bounds, and its outline comes from the BoundedShape in shapeObject, while FillInfo and the alpha
 * and blur fields hold its fill and stroke style. The setters change that style, and onDraw draws
 * the path, then the dashed box and resize handles unless isRendering is set. Touch events either
 * move the whole box or resize it from the handle grabbed on ACTION_DOWN. The state can be saved
 * with toBundle and restored with fromBundle, with bounds stored as percentages of the container
 * size, and updateControlsFromBundle copies it back into the UI controls when an existing shape is
 * edited.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.SegmentedSelector;
import com.ixritec.imageartlab.controls.widgets.ShapeChoiceId;
import com.ixritec.imageartlab.controls.widgets.option_label;
import com.ixritec.imageartlab.controls.widgets.slider_ui;
import com.ixritec.imageartlab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;

public class ShapesCreator extends View
{

     Paint strokePaint;
     Paint shapePaint;
     /**
      * Handle positions as fractions of bounds, where 0 is the left or top edge and 1 is the right
      * or bottom edge; it is rebuilt from the shape's active handle flags each time setShape runs.
      */
     ArrayList<PointF> HandlesActive = new ArrayList<PointF>();
     /**
      * Fill and stroke opacity in the 0..255 range that Paint.setAlpha takes.
      */
     int alpha=255, stroke_alpha=255;
     int stroke_blur;
     Paint pnt,pntHandles;
     public boolean changedGeometry;
    /**
     * Last touch position, so each ACTION_MOVE can compute its step in dX and dY.
     */
    float previousX=0, previousY=0;
    PointF currentlyDraggedPoint=null;
    float dX=0,dY=0;
    public ShapeComponent editShapeReference=null;
    private FillInfo fillInfo;
    BoundedShape shapeObject;
    RectF bounds;
    private boolean isRendering = false;
    /**
     * Smallest width or height in pixels that a handle drag can produce.
     */
    int minDim = 3;
    int touchRadius = commonFuncs.dpToPxInt(18);
    BoundedShape.ShapeLabel shapeLabel;


    public ShapesCreator(Context context) {
        super(context);
        // Software rendering is used so that the BlurMaskFilter on the stroke takes effect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pnt.setStyle(Paint.Style.STROKE);
        pnt.setPathEffect(new DashPathEffect(new float[]{commonFuncs.dpToPxInt(10),commonFuncs.dpToPxInt(10)}, 0));
        pnt.setStrokeWidth(commonFuncs.dpToPxInt(2));
        pnt.setColor(Color.DKGRAY);
        pnt.setAlpha(200);
        pntHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntHandles.setColor(Color.DKGRAY);

        shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        fillInfo = new FillInfo();

        restoreStyles();
    }

    public void setIsRendering(boolean isRendering) {
        this.isRendering = isRendering;
    }

    public void setBorderRadius(int rect_roundedCorners){
        if(null!=shapeObject){
            shapeObject.rect_roundedCorners = rect_roundedCorners;
            postInvalidate();
        }
    }

    public void clearMe(){
        shapeObject = null;
        bounds = null;
        if(editShapeReference!=null){
             editShapeReference.unhideTemp();
        }
        editShapeReference = null;
    }


    public void prepareEdit(ShapeComponent editShapeLocal){
        editShapeReference=editShapeLocal;
    }

    public void init(){
        setVisibility(View.VISIBLE);
        // When editing a stored shape, its saved state is restored; otherwise a fresh rectangle
        // with default styles is started.
        if(editShapeReference!=null && editShapeReference.shapeDataBundle!=null){
            fromBundle(editShapeReference.shapeDataBundle);
        }
        else{
            setShape(BoundedShape.ShapeLabel.rect,true,true);
        }
        // Setup itself does not count as a geometry change, so the flag is reset only after
        // loading.
        changedGeometry = false;
    }

    public void setStroke_blur(int blur){
        this.stroke_blur = blur;
        invalidate();
    }

    public void setStroke_width(int width){
        fillInfo.setStroke_width(width);
        invalidate();
    }


    public void setStroke_alpha(int opacity){
        // Converts a 0..100 percentage to 0..255 and rounds up, e.g. 50 gives 127.5, which becomes
        // 128.
        this.stroke_alpha = (int)Math.ceil(opacity/100f*255f);
        invalidate();
    }

    public void setStroke_colorFill(int color){
        fillInfo.setStroke_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setStroke_color(color);
        invalidate();
    }

    public void setStroke_gradientFill(GradientMaker.GradientFill gradientFill){
        fillInfo.setStroke_type(unifiedColor_selector.TYPE_GRADIENT);
        fillInfo.setStroke_gradient(gradientFill);
        invalidate();
    }

    public void setFillColor(int color){
        fillInfo.setFill_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setFill_color(color);
        invalidate();
    }

    public void setFillGradient(GradientMaker.GradientFill gradientFill){
        fillInfo.setFill_type(unifiedColor_selector.TYPE_GRADIENT);
        fillInfo.setFill_gradient(gradientFill);
        invalidate();
    }

    public void setOpacity(int opacity){
        this.alpha = (int)Math.ceil(opacity/100f*255f);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        if(null==bounds || null==shapeObject) return;
            // The shape is drawn first, so the guide box and handles appear on top of it.
            drawShape(canvas);

            // The renderer sets isRendering so that the dashed box and handles stay out of the
            // exported bitmap.
            if (!isRendering) {
                canvas.drawRect(bounds, pnt);
                drawAvailableHandles(canvas, pntHandles);

            }
    }

    public void drawShape(Canvas canvas) {
        if (null != shapeObject && null != bounds) {
            Path path = shapeObject.getPath(bounds);

            // render stroke if set
            if (fillInfo.getStroke_width()!=0) {
                fillInfo.applyCapOnPaint(strokePaint);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(fillInfo.getStroke_width());

                if (fillInfo.getStroke_type() == unifiedColor_selector.TYPE_COLOR){
                    strokePaint.setShader(null);
                    strokePaint.setColor(fillInfo.getStroke_color());
                }
                else if (fillInfo.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT){
                    strokePaint.setShader(fillInfo.getStroke_gradient().getShader(bounds));
                    // With a shader, the colour only carries alpha, so it is reset to opaque black
                    // before setAlpha applies the stroke opacity.
                    strokePaint.setColor(Color.BLACK);
                }
                strokePaint.setAlpha(stroke_alpha);

                strokePaint.setMaskFilter((stroke_blur != 0) ? new BlurMaskFilter(stroke_blur, BlurMaskFilter.Blur.NORMAL) : null);

                canvas.drawPath(path, strokePaint);
            }

            //render fill
            if (fillInfo.getFill_type() == unifiedColor_selector.TYPE_COLOR){
                shapePaint.setShader(null);
                shapePaint.setColor(fillInfo.getFill_color());
            }
            else if (fillInfo.getFill_type() == unifiedColor_selector.TYPE_GRADIENT){
                shapePaint.setShader(fillInfo.getFill_gradient().getShader(bounds));
                shapePaint.setColor(Color.BLACK);
            }
            shapePaint.setAlpha(alpha);
            canvas.drawPath(path, shapePaint);

        }

    }


    /**
     * Resets to a white fill with no stroke, full opacity, round caps and no blur; the corner
     * radius is reset only if a shape exists.
     */
    public void restoreStyles(){
        alpha = 255;
        fillInfo.setStroke_cap(Paint.Cap.ROUND);
        fillInfo.setFill_color(Color.WHITE);
        fillInfo.setFill_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setFill_gradient(new GradientMaker.GradientFill());
        fillInfo.setStroke_width(0);

        stroke_alpha = 255;
        fillInfo.setStroke_color(Color.BLACK);
        fillInfo.setStroke_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setStroke_gradient(new GradientMaker.GradientFill());
        stroke_blur = 0;
        if(null!=shapeObject) shapeObject.rect_roundedCorners = 0;
    }


    public void setShape(BoundedShape.ShapeLabel shape, boolean restorePars, boolean defaultBounds){
        // A new BoundedShape replaces the old one, so any corner radius must be set again after
        // this call, as fromBundle does.
        this.shapeObject = new BoundedShape(shape,false);
        this.shapeLabel = shape;
        if (restorePars) restoreStyles();
        updateAvailableHandlesPos();

        if(defaultBounds) {
            // Deferred with post so that getWidth and getHeight are read later on the UI thread;
            // the null check covers clearMe running before the Runnable does.
            post(new Runnable() {
                @Override
                public void run() {
                    if (null != shapeObject) {
                        bounds = shapeObject.getInitialArea(getWidth(), getHeight(), true);
                        invalidate();
                    }
                }
            });
        }

    }


    public  PointF getAbsolutePoint(PointF pt0_1){

        // Maps a fractional handle to view pixels, e.g. (1, 0.5) on bounds 10,20,110,70 gives
        // (110, 45).
        return new PointF(pt0_1.x*bounds.width()+bounds.left,pt0_1.y*bounds.height()+bounds.top);

    }



    public void drawAvailableHandles(Canvas canvas, Paint pntHandles) {
        for(PointF pt0_1 : HandlesActive){
            PointF absolutePoint = getAbsolutePoint(pt0_1);
            float x = absolutePoint.x;
            float y = absolutePoint.y;
            // Corner handles are drawn at touchRadius/2 and edge-midpoint handles (either
            // coordinate 0.5) at touchRadius/3, using integer division, e.g. 54 gives 27 and 18.
            int radius = touchRadius/((pt0_1.x != 0.5f) ? ((pt0_1.y > 0.5f) ? 2 : ((pt0_1.y == 0.5f) ? 3 : 2)) : 3);
            canvas.drawCircle(x, y, radius, pntHandles);
        }

    }


    /**
     * The first handle in list order within touchRadius of the touch wins; if none is in range,
     * the field stays null and the drag moves the whole box.
     */
    public void updateCurrentlyDraggedPoint(PointF pt) {
        currentlyDraggedPoint = null;
        for (PointF pt0_1 : HandlesActive) {
            if(dist(getAbsolutePoint(pt0_1),pt) <= touchRadius){
                currentlyDraggedPoint = pt0_1;
                break;
            }
        }

    }


    public float dist(PointF pt1,PointF pt2){
        return (float)Math.sqrt((pt1.x-pt2.x)*(pt1.x-pt2.x)+(pt1.y-pt2.y)*(pt1.y-pt2.y));
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Returning true even while idle keeps this view receiving the rest of the gesture.
        if(null==bounds || null==shapeObject) return true;

        PointF pt = new PointF(ev.getX(), ev.getY());

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                MainActivity.helperClass.motionActionUp();

                currentlyDraggedPoint = null;
                break;
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts from zero deltas and records its start point before
                // checking which handle it hit.
                dY=0; dX=0;
                previousX = ev.getX();
                previousY = ev.getY();
                updateCurrentlyDraggedPoint(pt);
                break;
            case MotionEvent.ACTION_MOVE:
                dX = ev.getX() - previousX;
                dY = ev.getY() - previousY;
                previousX = ev.getX();
                previousY = ev.getY();

                if(null == currentlyDraggedPoint) {
                    changedGeometry=true;
                    // The box is shifted by the finger's step, then moved to the position that the
                    // helper's snapPosX and snapPosY return for its left and top edges and half
                    // its size.
                    bounds.offset(dX,dY);
                    bounds.offsetTo(MainActivity.helperClass.snapPosX(bounds.left,bounds.width()*0.5f,true),MainActivity.helperClass.snapPosY(bounds.top,bounds.height()*0.5f,true));
                    invalidate();

                }else{
                    changedGeometry=true;
                    // Only handles at 0 anchor the opposite edge; handles at 0.5 or 1 resize from
                    // the left or top edge.
                    boolean leftHandle = (currentlyDraggedPoint.x == 0f);
                    boolean topHandle = (currentlyDraggedPoint.y == 0f);
                    float touchX = MainActivity.helperClass.snapPosX(ev.getX(), false);
                    float touchY = MainActivity.helperClass.snapPosY(ev.getY(), false);
                    // The new size is measured from the snapped touch to the fixed opposite edge
                    // and clamped to minDim, so dragging past that edge cannot flip or collapse
                    // the box.
                    float newW = Math.max(minDim, leftHandle ? ( bounds.right - touchX ) : (touchX - bounds.left));
                    float newH = Math.max(minDim, topHandle ? ( bounds.bottom - touchY ) : (touchY - bounds.top));
                    // Top and bottom midpoint handles change only the height.
                    if (currentlyDraggedPoint.x == 0.5f) {
                        bounds.top = (topHandle) ? (bounds.bottom - newH) : bounds.top;
                        bounds.bottom = (topHandle) ? bounds.bottom : (bounds.top + newH);
                    } else if (currentlyDraggedPoint.y == 0.5f) {
                        bounds.right = (leftHandle) ? bounds.right : (bounds.left + newW);
                        bounds.left = (leftHandle) ? (bounds.right - newW) : bounds.left;
                    } else {
                        float origW = bounds.width();
                        float origH = bounds.height();
                        // Corner handles scale uniformly to keep the aspect ratio, e.g. a 100x50
                        // box dragged to 200x80 gets sc = min(2, 1.6) = 1.6, which gives 160x80.
                        float sc = Math.min(newW/origW, newH/origH);
                        newW = sc * origW;
                        newH = sc * origH;
                        // The far edges are set from the untouched near edges first, then the near
                        // edges are set from the new far edges, so the fixed corner stays in
                        // place.
                        bounds.right = (leftHandle) ? bounds.right : (bounds.left + newW);
                        bounds.bottom = (topHandle) ? bounds.bottom : (bounds.top + newH);
                        bounds.left = (leftHandle) ? (bounds.right - newW) : bounds.left;
                        bounds.top = (topHandle) ? (bounds.bottom - newH) : bounds.top;
                    }
                    invalidate();
                }
            break;
        }

        return true;
    }


    private void updateAvailableHandlesPos() {

        if (null!=shapeObject) {
            // The order sets which handle wins when several are within touch range: edge midpoints
            // first, then corners.
            HandlesActive.clear();
            if (shapeObject.activeHandles.active_H0) HandlesActive.add(new PointF(0.5f, 0f));
            if (shapeObject.activeHandles.active_1H) HandlesActive.add(new PointF(1f, 0.5f));
            if (shapeObject.activeHandles.active_H1) HandlesActive.add(new PointF(0.5f, 1f));
            if (shapeObject.activeHandles.active_0H) HandlesActive.add(new PointF(0f, 0.5f));
            if (shapeObject.activeHandles.active_00) HandlesActive.add(new PointF(0f, 0f));
            if (shapeObject.activeHandles.active_10) HandlesActive.add(new PointF(1f, 0f));
            if (shapeObject.activeHandles.active_11) HandlesActive.add(new PointF(1f, 1f));
            if (shapeObject.activeHandles.active_01) HandlesActive.add(new PointF(0f, 1f));
        }
    }



    public Rect getBoundingBox(){
        if (null==bounds) return null;

        Rect rr = new Rect((int)Math.floor(bounds.left),(int)Math.floor(bounds.top),(int)Math.ceil(bounds.right),(int)Math.ceil(bounds.bottom));
        // Grows the rounded-out box by half the stroke width, plus the blur, plus 1 pixel on each
        // side, e.g. stroke 10 and blur 4 add 10 pixels per side, so the stroke and its blur fit
        // inside.
        rr.inset((fillInfo.getStroke_width()/2+stroke_blur+1)*-1,(fillInfo.getStroke_width()/2+stroke_blur+1)*-1);

        return rr;
    }

    // save and load
    public Bundle toBundle() {
        Bundle b =  new Bundle();

        if(shapeObject==null) return b;

        b.putBundle("mrdCt2Pon", fillInfo.toBundle());

        b.putInt("3GsP",alpha);
        b.putInt("3JaWTe",stroke_alpha);
        b.putInt("UTRQ",stroke_blur);

        float wt = MainActivity.helperClass.getContainerWidth();
        float ht = MainActivity.helperClass.getContainerHeight();
        // Bounds are stored as percentages of the container, e.g. left 270 in a width of 1080 is
        // stored as 25, so they can be restored at a different container size.
        b.putStringArrayList("vCScn1x", commonFuncs.rectFToArr(new RectF(bounds.left*100/wt,bounds.top*100/ht,bounds.right*100/wt,bounds.bottom*100/ht)));

        b.putString("mfp2JbFB",shapeObject.currShapeLabel.name());
        b.putInt("2Xskb7",shapeObject.rect_roundedCorners);

        return  b;
    }

    public void fromBundle(Bundle b) {
        if(b==null) return;

        BoundedShape.ShapeLabel theShape;
        try{
            // A missing or unknown name makes valueOf throw, and the shape falls back to a
            // rectangle.
            theShape = BoundedShape.ShapeLabel.valueOf(b.getString("mfp2JbFB"));
        }catch (Exception ex){
            theShape = BoundedShape.ShapeLabel.rect;
        }

        // Styles are kept and default bounds are skipped, so the posted default area cannot
        // overwrite the bounds restored on the next line.
        setShape(theShape,false,false);
        bounds = commonFuncs.absolutePortionF(commonFuncs.arrToRectF(b.getStringArrayList("vCScn1x")),MainActivity.helperClass.getContainerWidth(),MainActivity.helperClass.getContainerHeight());

        fillInfo.fromBundle(b.getBundle("mrdCt2Pon"));

        alpha = b.getInt("3GsP",255);
        stroke_alpha = b.getInt("3JaWTe",255);
        stroke_blur = b.getInt("UTRQ");

        // Set after setShape, because setShape replaced shapeObject with a new instance.
        shapeObject.rect_roundedCorners = b.getInt("2Xskb7");

        invalidate();

    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        fillInfo.setStroke_cap(strokeCap);
        invalidate();
    }

    public void updateControlsFromBundle(ShapeChoiceId shapeChoiceId, option_label round_slider_label, slider_ui round_slider, option_label opacity_slider_label, slider_ui opacity_slider, unifiedColor_selector fillUnifiedColorSel, option_label strokeWidth_slider_label, slider_ui strokeWidth_slider, option_label strokeOpacity_slider_label, slider_ui strokeOpacity_slider, unifiedColor_selector strokeUnifiedColorSel, SegmentedSelector strokeCap_segment, option_label blur_slider_label, slider_ui blur_slider) {

        // The controls are synced only when an existing shape with saved data is being edited.
        if(null!=editShapeReference && editShapeReference.shapeDataBundle!=null){

            if(null==shapeObject) this.shapeObject = new BoundedShape(BoundedShape.ShapeLabel.rect,false);

            shapeChoiceId.setCurrShape(shapeObject.currShapeLabel);

            round_slider.setBarValue(shapeObject.rect_roundedCorners);
            // Converts 0..255 back to a truncated percentage, e.g. 128 gives 50.
            opacity_slider.setBarValue((int)(alpha*100/255f));
            fillUnifiedColorSel.setParamsQuietly(fillInfo.getFill_type(),fillInfo.getFill_color(),fillInfo.getFill_gradient());

            strokeOpacity_slider.setBarValue((int)(stroke_alpha*100/255f));
            strokeWidth_slider.setBarValue(fillInfo.getStroke_width());

            strokeUnifiedColorSel.setParamsQuietly(fillInfo.getStroke_type(),fillInfo.getStroke_color(),fillInfo.getStroke_gradient());
            // The cap maps to a segment index: SQUARE is 2, BUTT is 1, and any other cap is 0.
            strokeCap_segment.setSelected((fillInfo.getStroke_cap()== Paint.Cap.SQUARE)?2:(fillInfo.getStroke_cap() == Paint.Cap.BUTT)?1:0);
            blur_slider.setBarValue(stroke_blur);

            round_slider_label.setValue(round_slider.getBarValue());
            opacity_slider_label.setValue(opacity_slider.getBarValue());
            strokeWidth_slider_label.setValue(strokeWidth_slider.getBarValue());
            strokeOpacity_slider_label.setValue(strokeOpacity_slider.getBarValue());
            blur_slider_label.setValue(blur_slider.getBarValue());
            // The corner-radius slider and its label are shown only for rectangles.
            round_slider_label.setVisibility((shapeObject.currShapeLabel==BoundedShape.ShapeLabel.rect)?VISIBLE:GONE);
            round_slider.setVisibility(round_slider_label.getVisibility());

        }
    }
}

/*
 * Provides an interactive arrow editor: the user drags the two end handles or the shaft, and the
 * view rebuilds three paths (start head, shaft, end head) and paints them with solid or gradient
 * fill and stroke. Touch and setter methods only change points, sizes or heads and set dirty
 * flags; onDraw then rebuilds the flagged paths and refreshes the paints from fillOptions, in that
 * order. Arrow heads are small strategy objects chosen by their index in ArrowHead.subclasses, and
 * that index is what gets saved. toBundle and fromBundle store positions and shaft size as
 * fractions of the container size, so a saved arrow is rescaled when the container size differs.
 * getBitmapFromArrowPanel draws the same paths into an upscaled bitmap without the handles.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.ixritec.imageartlab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrowPanel extends View{
    /**
     * Set whenever a drag moves a point and cleared at the end of initiate, so it tells whether
     * the geometry changed since the panel was set up.
     */
    public boolean changedGeometry;
    public FillInfo fillOptions; /// The object to hold all of the arrow styling info

    public static final int defaultArrowMultiplier = 2;
    /**
     * Default shaft size, also used as the base size of every head.
     */
    public static final int defaultMiddleSize = (int) commonFuncs.dpToPx(7);
    /**
     * Bounds handed to gradient shaders; recomputed only in computeBounds.
     */
    RectF PathBounds = new RectF();
    /**
     * middleSize drives the shaft and the head sizes; dx and dy hold the last touch delta, prevX
     * and prevY the previous touch position.
     */
    float beginArrowMultiplier = defaultArrowMultiplier, dx, dy, endArrowMultiplier = defaultArrowMultiplier, middleSize = defaultMiddleSize,
        prevX, prevY;
    Path endPath = new Path(), middlePath = new Path(), startPath = new Path(), tmpPath;
    /**
     * Radius of the drawn handles; touch hit-testing uses four times this.
     */
    float handleRad;
    /**
     * dragged points at whichever of middle, start or end is under the finger, or is null when
     * none is, in which case moves are ignored.
     */
    PointF end = new PointF(), dragged = null, middle = new PointF(), origin = new PointF(), start = new PointF();
    /**
     * Placeholder until initDefaultStyle sets it to the view size.
     */
    PointF farthest = new PointF(100f, 100f);

    boolean renderMode = false; /// flag for drawing optimization where needed only for rendering. This flag is set in getBitmapFromArrowPanel function.

    ArrowHead startArrowHead = new ArrowHead1(), endArrowHead = new ArrowHead2();

    /// Paints and stuff
    Paint pntArrow, pntArrowStroke, pntHandles, pntHandlesStroke;

    /**
     * Opacities are percentages in 0..100; updatePaint scales them to 0..255.
     */
    public int fillAlpha = 100, strokeAlpha = 50;

    public ShapeComponent editShapeReference = null;

    /**
     * Must be called before initiate, since initiate reads the shape's saved arrow data from this
     * reference.
     */
    public void prepareEdit(ShapeComponent object_used){
        this.editShapeReference = object_used;
    }

    public ArrowPanel(Context c) {
        super(c);
        this.handleRad = commonFuncs.dpToPx(6);

        this.pntHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.pntHandlesStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

        /// Render this view in a software layer
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        /// Painting stuff
        this.pntArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.pntArrowStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.pntHandles.setColor(Color.WHITE);
        this.pntHandlesStroke.setColor(Color.argb(160,0,0,0));
        this.pntHandlesStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        this.pntHandlesStroke.setStrokeWidth(commonFuncs.dpToPx(2));
        this.pntArrow.setStyle(Paint.Style.FILL);
        this.pntArrowStroke.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                prevX = x;
                prevY = y;
                dx = 0;
                dy = 0;
                // middle is passed twice among the candidates; the search radius is 4 * handleRad,
                // which is 24dp with the 6dp handle radius.
                this.dragged = commonFuncs.getSelected(x, y, handleRad * 4, this.middle, this.start, this.end, this.middle);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Deltas are taken from the previous event, not from the down point, so each move
                // adds only the step since the last event.
                dx = x - prevX;
                dy = y - prevY;
                prevX = x;
                prevY = y;
                /// Do the move if a point is being dragged
                if (this.dragged != null) {

                    // The dragged point gets the delta added, then is passed through the helper's
                    // snapping before being stored.
                    this.dragged.set(MainActivity.helperClass.snapPosX(dragged.x + dx,true),
                            MainActivity.helperClass.snapPosY(dragged.y + dy,true));

                    /// User moved the middle props of the arrow. Shift relative alignment..
                    if (this.dragged == this.middle){
                        // Dragging the shaft moves both ends by the same raw delta, so the arrow
                        // is translated without changing its length or angle.
                        this.end.set(this.end.x + dx, this.end.y + dy);
                        this.start.set(this.start.x + dx, this.start.y + dy);
                    } else {  /// End or beginning changed, middle moves
                        // Moving an end replaces middle with a new point computed at 0.5 along
                        // start to end, which keeps the shaft handle centred for the next hit
                        // test.
                        this.middle = commonFuncs.pointAlongSegment(this.start, this.end, 0.5f);
                    }

                    // All three paths depend on start and end, so every flag is set.
                    this.needUpdateMiddle = true;
                    this.needUpdateStart = true;
                    this.needUpdateEnd = true;
                    this.changedGeometry = true;
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The helper is told the gesture ended; dragged is cleared so later moves do
                // nothing until a new down event.
                MainActivity.helperClass.motionActionUp();
                dragged = null;
                return true;
        }
        return true;
    }

    /**
     * Recomputes PathBounds only when no path is dirty and the fill or stroke is a gradient, so
     * bounds always come from fully rebuilt paths; with solid colours the old bounds are kept
     * because no shader uses them.
     */
    public void computeBounds(){
        //Set bounds only if it's not a simple solid color
        if (!(needUpdateEnd || needUpdateStart || needUpdateMiddle) &&
                (fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT ||
                        fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT)){
            // Reset before merging, otherwise bounds from an earlier position would be kept in the
            // union.
            PathBounds.set(0, 0, 0, 0);
            commonFuncs.computePathsBounds(PathBounds, startPath, middlePath, endPath);
        }
    }

    /**
     * Updates the fill and stroke paints from the fill options
     */
    private void updatePaint() {
        // Runs after updatePaths in onDraw, so the dirty flags are already cleared here and
        // gradient bounds are taken from the current paths.
        computeBounds();

        if (this.fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT){
            // Gradient shaders are built from the current path bounds, so the gradient stretches
            // over the whole arrow, heads included.
            this.pntArrow.setShader(this.fillOptions.getFill_gradient().getShader(PathBounds));
        } else {
            this.pntArrow.setShader(null);
            this.pntArrow.setColor(this.fillOptions.getFill_color());
        }

        // Percent to 0..255: a fillAlpha of 50 gives 50*255/100 = 127 with integer division.
        this.pntArrow.setAlpha(this.fillAlpha*255/100);

        if (this.fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT){
            this.pntArrowStroke.setShader(this.fillOptions.getStroke_gradient().getShader(PathBounds));
        } else {
            this.pntArrowStroke.setShader(null);
            this.pntArrowStroke.setColor(this.fillOptions.getStroke_color());
        }
        this.pntArrowStroke.setAlpha(this.strokeAlpha*255/100);
        // Stroke width comes straight from fillOptions; onDraw skips the stroke pass when it is
        // zero or less.
        this.pntArrowStroke.setStrokeWidth(this.fillOptions.getStroke_width());
    }

    public void init(){}

    /**
     * Dirty flags for the three paths; all start true so the first draw builds every path.
     */
    boolean
            needUpdateMiddle = true,
            needUpdateStart = true,
            needUpdateEnd = true;

    /**
     * Method to update the paths if necessary
     */
    public void updatePaths(){

        // middle paint
        if (this.needUpdateMiddle) {
            // Rebuilt from scratch, so nothing from the previous shape remains.
            this.middlePath.reset();

            // For each end a point is taken on the segment at the middleSize offset, then rotated
            // +90 and -90 degrees about that end, giving the two corners that set the shaft width
            // at that end.
            PointF
                    extremePointEnd = commonFuncs.pointAlongSegment(this.start, this.end, 1f,
                        this.middleSize),
                extremePointStart = commonFuncs.pointAlongSegment(this.end, this.start, 1f,
                        this.middleSize),

                extraEndStart = commonFuncs.rotateAroundDegrees(extremePointEnd, this.end, 90),
                extraEndEnd = commonFuncs.rotateAroundDegrees(extremePointEnd, this.end, -90),
                extraStartStart = commonFuncs.rotateAroundDegrees(extremePointStart, this.start, 90),
                extraStartEnd = commonFuncs.rotateAroundDegrees(extremePointStart, this.start, -90)
                ;

            /// Vectorize the new points (give 'em direction)
            commonFuncs.translatePointAlongVector(extraEndStart, this.start, this.end, 1);
            // Each corner is shifted by 1 along the direction of its own end (start toward end for
            // the end corners, end toward start for the start corners).
            commonFuncs.translatePointAlongVector(extraEndEnd, this.start, this.end, 1);
            commonFuncs.translatePointAlongVector(extraStartStart, this.end, this.start, 1);
            commonFuncs.translatePointAlongVector(extraStartEnd, this.end, this.start, 1);

            // The corners are joined as end +90, end -90, start +90, start -90 and closed into one
            // quadrilateral.
            this.middlePath.moveTo(
                    extraEndStart.x,
                    extraEndStart.y);
            this.middlePath.lineTo(
                    extraEndEnd.x,
                    extraEndEnd.y);
            this.middlePath.lineTo(
                    extraStartStart.x,
                    extraStartStart.y);
            this.middlePath.lineTo(
                    extraStartEnd.x,
                    extraStartEnd.y);
            this.middlePath.close();

        }//end update middle

        // end arrowhead
        if (this.needUpdateEnd) {
            // Adjustable heads scale with endArrowMultiplier times middleSize, e.g. 2 * 7dp =
            // 14dp; heads that are not adjustable use middleSize itself.
            this.endArrowHead.getPath(this.endPath, this.end,
                    commonFuncs.pointAlongSegment(this.start, this.end, 1f,
                            this.endArrowHead.isAdjustableSize() ? this.endArrowMultiplier*this.middleSize : this.middleSize));
        }

        // start arrowhead
        if (this.needUpdateStart) {
            // The start head is built the same way with the segment reversed, so its first point
            // is start and its second point lies toward end.
            this.startArrowHead.getPath(this.startPath, this.start,
                    commonFuncs.pointAlongSegment(this.end, this.start, 1f,
                            this.startArrowHead.isAdjustableSize() ? this.beginArrowMultiplier*this.middleSize : this.middleSize));
        }

        // Flags are cleared only after all rebuilds, which also opens the gate in computeBounds.
        this.needUpdateMiddle = false;
        this.needUpdateEnd = false;
        this.needUpdateStart = false;
    }

    /**
     * Both heads are sized from middleSize, so changing it marks every path dirty, not only the
     * shaft.
     */
    public void setArrowSize(int size) {
        this.middleSize = size;
        this.needUpdateMiddle = true;
        this.needUpdateEnd = true;
        this.needUpdateStart = true;
        invalidate();
    }

    /**
     * Only the start head uses this multiplier, so only that path is marked dirty.
     */
    public void setBeginArrowMultiplier(float beginArrowMultiplier) {
        this.beginArrowMultiplier = beginArrowMultiplier;
        this.needUpdateStart = true;
        invalidate();
    }

    public void setEndArrowMultiplier(float endArrowMultiplier) {
        this.endArrowMultiplier = endArrowMultiplier;
        this.needUpdateEnd = true;
        invalidate();
    }

    /**
     * Lets the host stay in sync with the current heads; initiate reports both and each setter
     * reports the new head.
     */
    public interface OnArrowListener {
        void startChanged(ArrowHead h);
        void endChanged(ArrowHead h);
    }

    OnArrowListener listener;

    /**
     * The listener sees the new head before it is stored and redrawn.
     */
    public void setStartArrowHead(ArrowHead h) {
        if(this.listener != null) this.listener.startChanged(h);
        this.startArrowHead = h;
        this.needUpdateStart = true;
        invalidate();
    }

    public void setEndArrowHead(ArrowHead h) {
        if(this.listener != null) this.listener.endChanged(h);
        this.endArrowHead = h;
        this.needUpdateEnd = true;
        invalidate();
    }

    /**
     * Draw order is start head, shaft, end head with the same paint.
     */
    private void drawPaths(Canvas canvas, Paint pnt) {
        // draw paths
        canvas.drawPath(this.startPath, pnt);
        canvas.drawPath(this.middlePath, pnt);
        canvas.drawPath(this.endPath, pnt);
    }

    /**
     * Merges the three current paths with WINDING fill, so overlaps between the heads and the
     * shaft fill as one shape instead of cancelling; each call builds a new Path and keeps it in
     * tmpPath.
     */
    public Path constructFinalPath() {
        this.tmpPath = new Path();
        this.tmpPath.setFillType(Path.FillType.WINDING);
        this.tmpPath.addPath(this.startPath);
        this.tmpPath.addPath(this.middlePath);
        this.tmpPath.addPath(this.endPath);
        return this.tmpPath;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Paths first, then paints, since gradient shaders read bounds of the rebuilt paths.
        updatePaths();
        updatePaint();

        /// Do stroke first if needed
        if (this.fillOptions.getStroke_width() > 0){
            // Stroke is drawn before the fill, so the fill paints over the inner half of the
            // stroke that is centred on each outline.
            drawPaths(canvas,this.pntArrowStroke);
        }

        drawPaths(canvas, this.pntArrow);

        /// Not drawing the draggable elements if this is for rendering.
        if (!this.renderMode){
            // Handles are drawn twice: a dark stroked circle first, then the white fill over it,
            // which leaves a dark outline.
            drawHandles(canvas, this.pntHandlesStroke);
            drawHandles(canvas,this.pntHandles);
        }
    }

    public void drawHandles(Canvas canvas, Paint pnt) {
        canvas.drawCircle(this.start.x, this.start.y, this.handleRad, pnt);
        canvas.drawCircle(this.end.x, this.end.y, this.handleRad, pnt);
    }

    /**
     * Restores the edited shape's visibility and drops the shape and listener references so the
     * panel can be reused for another arrow.
     */
    public void clearMe(){
        if (editShapeReference != null) editShapeReference.unhideTemp();
        editShapeReference = null;
        listener = null;
    }


    /**
     * Sets sizes, heads and colours at once, but positions need the view size, so they are set in
     * a posted runnable that reads getWidth and getHeight later on the UI thread.
     */
    private void initDefaultStyle(){
        this.middleSize = defaultMiddleSize;
        this.beginArrowMultiplier = defaultArrowMultiplier;
        this.endArrowMultiplier = defaultArrowMultiplier;
        this.endArrowHead = new ArrowHead2();
        this.startArrowHead = new ArrowHead1();
        this.fillOptions = new FillInfo(
                unifiedColor_selector.TYPE_COLOR,
                Color.WHITE,
                new GradientMaker.GradientFill(),
                unifiedColor_selector.TYPE_COLOR,
                Color.parseColor("#212121"),
                new GradientMaker.GradientFill(),
                commonFuncs.dpToPxInt(3),
                Paint.Cap.ROUND
        );

        this.post(new Runnable() {
            @Override
            public void run() {
                /// For default layout, placed around the center along the view's diagonal
                ArrowPanel.this.farthest.set(
                        ArrowPanel.this.getWidth(),
                        ArrowPanel.this.getHeight());
                // Start, middle and end are taken at 0.4, 0.5 and 0.6 along the segment between
                // the view size point and origin, and all paths are marked dirty for the new
                // layout.
                ArrowPanel.this.start.set(commonFuncs.pointAlongSegment(ArrowPanel.this.farthest,
                        ArrowPanel.this.origin, .4f));
                ArrowPanel.this.middle.set(commonFuncs.pointAlongSegment(ArrowPanel.this.farthest,
                        ArrowPanel.this.origin, .5f));
                ArrowPanel.this.end.set(commonFuncs.pointAlongSegment(ArrowPanel.this.farthest,
                        ArrowPanel.this.origin, .6f));

                ArrowPanel.this.needUpdateMiddle = true;
                ArrowPanel.this.needUpdateStart = true;
                ArrowPanel.this.needUpdateEnd = true;
                ArrowPanel.this.invalidate();
                // Undoes the INVISIBLE set in initiate once real positions exist.
                ArrowPanel.this.setVisibility(VISIBLE);
            };
        });
    }

    /**
    Method to initiate the panel from the edited shape's arrow data or from the default style
     @param listener notified of the current start and end arrow heads
     */
    public void initiate(ArrowPanel.OnArrowListener listener) {
        /// Hidden until the positions are set in the posted runnable
        this.setVisibility(INVISIBLE);

        /// Check if edit exists first and use its arrow data
        if (this.editShapeReference != null && editShapeReference.arrowDataBundle != null){
                // Restores the saved arrow; its positions are also applied later in a posted
                // runnable.
                fromBundle(this.editShapeReference.arrowDataBundle);

        }else{/// Otherwise use defaults
            this.initDefaultStyle();
        }

        // The listener is stored only after the style is loaded, so both callbacks report the
        // heads that were just restored or created.
        this.listener = listener;
        if(listener != null)
            listener.startChanged(this.startArrowHead);
        if(listener != null)
            listener.endChanged(this.endArrowHead);
        // Loading the arrow does not count as a user edit.
        this.changedGeometry = false;
    }

    /**
     * Makes a bitmap upscale times the view size, e.g. 600x400 for a 300x200 view at upscale 2;
     * the canvas is scaled by the same factor, so drawing code keeps using view coordinates.
     */
    public Bitmap getBitmapFromArrowPanel(int upscale) throws Exception {
        //Get screen view's height and width
        Rect rect = new Rect(0, 0, this.getWidth(),this.getHeight());

        //Create empty bitmap with view's height and width and ARGB_8888 configuration
        Bitmap bitmapShape = Bitmap.createBitmap(rect.width()*upscale, rect.height()*upscale, Bitmap.Config.ARGB_8888);

        //Create a canvas drawing into the bitmap
        Canvas canvas = new Canvas(bitmapShape);
        canvas.scale(upscale,upscale);
        //translate canvas
        canvas.translate(-rect.left, -rect.top);

        ///Signal that we are rendering to prevent rendering of the handles
        this.renderMode = true;
        // renderMode is true only around this draw call, so onDraw leaves out the handles for the
        // bitmap.
        this.draw(canvas);
        this.renderMode = false;

        return bitmapShape;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Marks every path dirty after a size change so the next draw rebuilds them.
        this.needUpdateMiddle = true;
        this.needUpdateStart = true;
        this.needUpdateEnd = true;
    }

    /**
     * Takes a percentage in 0..100; only fillAlpha changes, fillOptions is not touched.
     */
    public void setFillOpacity(int newFillAlpha){
        this.fillAlpha = newFillAlpha;
        invalidate();
    }

    public void setFill(int typeFill, int fillColor, GradientMaker.GradientFill fillGradient) {

        /// Solid colors take their opacity (in percent) from the color's alpha
        if (typeFill == unifiedColor_selector.TYPE_COLOR){
            // Colour alpha becomes a percentage: alpha 128 gives 128 * 100/255 = 50.19, truncated
            // to 50; gradients always get 100.
            this.fillAlpha = (int) (Color.alpha(fillColor) * (100f/255f));
        } else {
            this.fillAlpha = 100;
        }

        fillOptions.setFill_color(fillColor);
        fillOptions.setFill_gradient(fillGradient);
        fillOptions.setFill_type(typeFill);
        invalidate();
    }

    public void setStrokeWidth(int width){
        fillOptions.setStroke_width(width);
        invalidate();
    }

    public void setStrokeOpacity(int newAlpha){
        this.strokeAlpha = newAlpha;
        invalidate();
    }

    /**
     * Same rules as setFill, applied to strokeAlpha and the stroke entries of fillOptions.
     */
    public void setStroke(int typeStroke, int strokeColor, GradientMaker.GradientFill strokeGradient) {

        /// Solid colors take their opacity (in percent) from the color's alpha
        if (typeStroke == unifiedColor_selector.TYPE_COLOR){
            this.strokeAlpha = (int) (Color.alpha(strokeColor) * (100f/255f));
        } else {
            this.strokeAlpha = 100;
        }

        fillOptions.setStroke_color(strokeColor);
        fillOptions.setStroke_gradient(strokeGradient);
        fillOptions.setStroke_type(typeStroke);
        invalidate();
    }

    /**
     * The keys written here must match those read in fromBundle; both read the container size from
     * the helper, which sets the scale for the stored fractions.
     */
    public Bundle toBundle() {
        Bundle data = new Bundle();

        int widOngoing = MainActivity.helperClass.getContainerWidth();
        int heightOngoing = MainActivity.helperClass.getContainerHeight();

        data.putBundle("amVtWE", this.fillOptions.toBundle());
        data.putStringArrayList("7fQv5",getPositions(widOngoing,heightOngoing));

        // Multipliers are stored as whole percentages, so 1.234 is stored as 123 and read back as
        // 1.23.
        data.putInt("KIo9", (int) (this.endArrowMultiplier * 100f));
        data.putInt("eP5VGFx", (int) (this.beginArrowMultiplier * 100f));
        // Shaft size is stored as a string fraction of the container width: 21px in a 1000px
        // container is stored as 0.021 and becomes 10.5px in a 500px one.
        data.putString("Hhkf80", String.valueOf(this.middleSize/(float)widOngoing));
        // Heads are stored by their index in ArrowHead.subclasses, so changing that array's order
        // changes what saved ids mean.
        data.putInt("tZP1b", getIdFromArrowHead(this.endArrowHead));
        data.putInt("OgjZ25L5", getIdFromArrowHead(this.startArrowHead));

        data.putInt("W1Ma0Tw", this.strokeAlpha);
        data.putInt("hXt84b", this.fillAlpha);

        return data;
    }

    public void fromBundle(Bundle data) {
        int widOngoing = MainActivity.helperClass.getContainerWidth();
        int heightOngoing = MainActivity.helperClass.getContainerHeight();

        // Missing multipliers fall back to 200, which is read back as 2.0, the default.
        this.endArrowMultiplier = data.getInt("KIo9", 2*100)/100f;
        this.beginArrowMultiplier = data.getInt("eP5VGFx", 2*100)/100f;
        // The bundle must hold the size string, since parseFloat throws on null.
        this.middleSize = Float.parseFloat(data.getString("Hhkf80")) * widOngoing;
        this.endArrowHead = getArrowHeadById(data.getInt("tZP1b", 0));
        this.startArrowHead = getArrowHeadById(data.getInt("OgjZ25L5", 0));

        // This fills fillOptions in place; a panel that has not applied the default style yet
        // gets a new one first.
        if (this.fillOptions == null) this.fillOptions = new FillInfo();
        this.fillOptions.fromBundle(data.getBundle("amVtWE"));
        this.strokeAlpha = data.getInt("W1Ma0Tw", 100);
        this.fillAlpha = data.getInt("hXt84b", 255);

        // Positions are applied in a posted runnable, together with the dirty flags, the redraw
        // and making the view visible again.
        final ArrayList<String> positions = data.getStringArrayList("7fQv5");
        this.post(new Runnable() {
            @Override
            public void run() {
                ArrowPanel.this.updatePositions(widOngoing,heightOngoing,positions);
                ArrowPanel.this.needUpdateMiddle = true;
                ArrowPanel.this.needUpdateStart = true;
                ArrowPanel.this.needUpdateEnd = true;
                ArrowPanel.this.invalidate();
                ArrowPanel.this.setVisibility(View.VISIBLE);
            };
        });
    }

    /**
     * Returns start x, start y, end x and end y in that order as fractions of the given width and
     * height; middle is not stored.
     */
    private ArrayList<String> getPositions(int widthOngoing, int heightOngoing){
        return new ArrayList<>(Arrays.asList(
                String.valueOf(this.start.x/(float)widthOngoing),
                String.valueOf(this.start.y/(float)heightOngoing),
                String.valueOf(this.end.x/(float)widthOngoing),
                String.valueOf(this.end.y/(float)heightOngoing)));
    }

    /**
     * Positions are applied only when exactly four entries are present; a parse failure on the end
     * values leaves start already updated and end unchanged.
     */
    public void updatePositions(int widthOngoing, int heightOngoing, ArrayList<String> pos){
        if( pos != null && pos.size() == 4) {
            try {
                this.start.set(Float.parseFloat(pos.get(0)) * widthOngoing,
                        Float.parseFloat(pos.get(1)) * heightOngoing);
                this.end.set(Float.parseFloat(pos.get(2)) * widthOngoing,
                        Float.parseFloat(pos.get(3)) * heightOngoing);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Any failure, such as an id outside the array or a class that cannot be instantiated, falls
     * back to ArrowHead1.
     */
    private ArrowHead getArrowHeadById(int id){
        try {
            return (ArrowHead) ArrowHead.subclasses[id].newInstance();
        }catch (Exception e){
            return new ArrowHead1();
        }
    }

    /**
     * Returns the index of the head's exact class in subclasses, or 0 for null or an unlisted
     * class.
     */
    private int getIdFromArrowHead(ArrowHead head){
        if(head != null){
            for(int i = 0; i < ArrowHead.subclasses.length; ++i){
                if(head.getClass().equals(ArrowHead.subclasses[i]))
                    return i;
            }
        }
        return 0;
    }

    /**
     * One fresh head per listed class, in id order, so the array index matches what
     * getIdFromArrowHead returns; failed entries become ArrowHead1.
     */
    public static ArrowHead[] getArrowInstances(){
        int amount = ArrowHead.subclasses.length;
        ArrowHead[] arrowHeads = new ArrowHead[amount];

        /// Instantiate all heads
        for (int iHead = 0; iHead < amount; iHead++){
            try {
                arrowHeads[iHead] = (ArrowHead) ArrowHead.subclasses[iHead].newInstance();
            }catch (Exception e){
                arrowHeads[iHead] = new ArrowHead1();
            }
        }
        return arrowHeads;
    }

    // arrow parts
    public static abstract class ArrowHead {
        // a zero-length segment leaves the path empty
        public void getPath(Path p, PointF start, PointF end) {
            // The path is reset first, so a zero-length segment leaves it empty instead of keeping
            // an old shape.
            p.reset();
            if(start.x == end.x && start.y == end.y) return;
            this.doShapeSpecific(p, start, end);
        }

        /**
         * In updatePaths start is the arrow's tip point and end lies on the segment inward from
         * it, at the head size.
         */
        public abstract void doShapeSpecific(Path p, PointF start, PointF end);

        // this is just for preview in choosing the head
        public void draw(Canvas c, Paint p, PointF end, float dpScale) {
            // handle
            RectF r = new RectF(0,0, .3f*dpScale,.7f*dpScale);
            // The handle rectangle is 0.3 by 0.7 of dpScale, centred on end.x and 0.2 * dpScale
            // below end.y.
            r.offset(end.x-r.centerX(), end.y+.2f*dpScale-r.centerY());
            c.drawRect(r, p);
            // tri
            Path pth = new Path();
            // The head's second point lies straight above end, 0.4 * dpScale away for adjustable
            // heads and 0.15 * dpScale otherwise, and the shape is shifted up by 0.1 * dpScale.
            this.getPath(pth, end, new PointF(end.x, end.y-(this.isAdjustableSize() ? .4f : .15f)*dpScale));
            pth.offset(0, dpScale*(-.1f));
            c.drawPath(pth, p);
        }

        public boolean isAdjustableSize() {
            return true;
        }

        /**
         * Array position is the persisted head id and the order of the preview list.
         */
        static Class[] subclasses = {
                ArrowHead1.class,
                ArrowHead2.class,
                ArrowHead3.class,
                ArrowHead4.class,
                ArrowHead5.class,
                ArrowHead6.class,
                ArrowHead7.class
        };
    }

    /**
     * Leaves the path empty, so the arrow end is just the shaft; with a fixed size it does not use
     * a multiplier.
     */
    public static class ArrowHead1 extends ArrowHead {
        @Override
        public void doShapeSpecific(Path p, PointF start, PointF end) {
            // no head!
        }
        @Override
        public final boolean isAdjustableSize() {return false;}
    }
    /**
     * Triangle with end as the apex and the two corners made by rotating end +90 and -90 degrees
     * about start.
     */
    public static class ArrowHead2 extends ArrowHead {
        @Override
        public void doShapeSpecific(Path p, PointF start, PointF end) {
            // triangle
            PointF
                    one = commonFuncs.rotateAroundDegrees(end, start, 90),
                    three = commonFuncs.rotateAroundDegrees(end, start, -90);
            p.moveTo(one.x, one.y);
            p.lineTo(end.x, end.y);
            p.lineTo(three.x, three.y);
            p.close();
        }
    }
    /**
     * Circle centred on start with radius equal to the start-end distance.
     */
    public static class ArrowHead3 extends ArrowHead {
        @Override
        public void doShapeSpecific(Path p, PointF start, PointF end) {
            // circle
            p.addCircle(start.x, start.y, commonFuncs.dist(start,end), Path.Direction.CCW);
        }
    }
    /**
     * Square around start: the first corner is end turned 45 degrees, each next corner a further
     * 90 degrees.
     */
    public static class ArrowHead4 extends ArrowHead {
        @Override
        public void doShapeSpecific(Path p, PointF start, PointF end) {
            // square at 45deg
            PointF one = commonFuncs.rotateAroundDegrees(end, start, 45);
            PointF two = commonFuncs.rotateAroundDegrees(one, start, 90);
            PointF three = commonFuncs.rotateAroundDegrees(two, start, 90);
            PointF four = commonFuncs.rotateAroundDegrees(three, start, 90);
            p.moveTo(one.x, one.y);
            p.lineTo(two.x, two.y);
            p.lineTo(three.x, three.y);
            p.lineTo(four.x, four.y);
            p.close();
        }
    }
    /**
     * Square around start whose first corner is end itself, the others each a further 90 degrees.
     */
    public static class ArrowHead5 extends ArrowHead {
        @Override
        public void doShapeSpecific(Path p, PointF start, PointF end) {
            // square at 0deg
            PointF one = new PointF(end.x, end.y);
            PointF two = commonFuncs.rotateAroundDegrees(one, start, 90);
            PointF three = commonFuncs.rotateAroundDegrees(two, start, 90);
            PointF four = commonFuncs.rotateAroundDegrees(three, start, 90);
            p.moveTo(one.x, one.y);
            p.lineTo(two.x, two.y);
            p.lineTo(three.x, three.y);
            p.lineTo(four.x, four.y);
            p.close();
        }
    }
    /**
     * Six-point outline from end to start; the side points come from points at 1.8 and 2.2 along
     * start to offEnd, rotated +90 and -90 degrees about offEnd, where offEnd is computed at -1
     * along start to end.
     */
    public static class ArrowHead6 extends ArrowHead {
        @Override
        public void doShapeSpecific(Path p, PointF start, PointF end) {
            // diamond
            PointF offEnd = commonFuncs.pointAlongSegment(start, end, -1);
            PointF farLeft = commonFuncs.pointAlongSegment(start, offEnd, 1.8f);
            PointF extraLeft = commonFuncs.pointAlongSegment(start, offEnd, 2.2f);
            PointF farRight = new PointF(farLeft.x, farLeft.y);
            PointF extraRight = new PointF(extraLeft.x, extraLeft.y);
            farLeft = commonFuncs.rotateAroundDegrees(farLeft, offEnd, 90);
            extraLeft = commonFuncs.rotateAroundDegrees(extraLeft, offEnd, 90);
            farRight = commonFuncs.rotateAroundDegrees(farRight, offEnd, -90);
            extraRight = commonFuncs.rotateAroundDegrees(extraRight, offEnd, -90);
            p.moveTo(end.x, end.y);
            p.lineTo(extraLeft.x, extraLeft.y);
            p.lineTo(farLeft.x, farLeft.y);
            p.lineTo(start.x, start.y);
            p.lineTo(farRight.x, farRight.y);
            p.lineTo(extraRight.x, extraRight.y);
            p.close();
        }
    }
    /**
     * Bracket shape: the two points at end turned +90 and -90 degrees about start are each shifted
     * by twice the start-end distance, and the path goes through end without close, so it stays
     * open; its size is fixed.
     */
    public static class ArrowHead7 extends ArrowHead {
        @Override
        public void doShapeSpecific(Path p, PointF start, PointF end) {
            // vertical
            final float length = 2;
            float dist = commonFuncs.dist(start,end);
            PointF endLeft = commonFuncs.rotateAroundDegrees(end, start, 90);
            PointF extraLeft = new PointF(endLeft.x, endLeft.y);
            commonFuncs.translatePointAlongVector(extraLeft, start, end, length*dist);
            PointF endRight = commonFuncs.rotateAroundDegrees(end, start, -90);
            PointF extraRight = new PointF(endRight.x, endRight.y);
            commonFuncs.translatePointAlongVector(extraRight, start, end, length*dist);
            p.moveTo(endLeft.x, endLeft.y);
            p.lineTo(extraLeft.x, extraLeft.y);
            p.lineTo(end.x, end.y);
            p.lineTo(extraRight.x, extraRight.y);
            p.lineTo(endRight.x, endRight.y);
        }
        @Override
        public final boolean isAdjustableSize() {return false;}
    }

}

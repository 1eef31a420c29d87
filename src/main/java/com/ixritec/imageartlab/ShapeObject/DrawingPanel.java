/*
 * A touch-drawing View that records each finger stroke as a drawing record and repaints all of
 * them. onTouch starts a stroke on down, adds smoothed quadratic segments on move, and finishes it
 * on up or cancel. Each record holds a snapshot of the current pen settings, so later setter calls
 * change only strokes begun afterwards. onDraw replays the records in order with one shared Paint,
 * and eraser strokes clear pixels under them.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.commonFuncs;

import java.util.LinkedList;

public class DrawingPanel extends View implements View.OnTouchListener {

    private static final String TAG = "DrawView";

    /**
     * Eraser strokes paint in CLEAR mode in onDraw, removing pixels of earlier strokes beneath
     * them.
     */
    public enum PenType {
        default_pen, eraser
    }

    Paint pntEraser;
    Paint pntEraserBorder;

    private Paint mPaint;

    // preferences
    private int currColor;
    private boolean currFill;
    private boolean currDashed;
    private int currStrokeWidth;
    private boolean currNeon;
    private int currBlur;
    private PenType currPenType = PenType.default_pen;

    /////////////////////////////////////////////////
    // preferences advanced
    private float TOUCH_TOLERANCE;
    private final static float minTolerance = 0.1f;
    /**
     * Bounds for TOUCH_TOLERANCE, the finger travel in pixels needed before touch_move adds a
     * segment; setSmoothness maps 0 to 100 between them.
     */
    private final static float maxTolerance = commonFuncs.dpToPx(12);
    private final static float DEFAULT_TOUCH_TOLERANCE = commonFuncs.dpToPx(3);

    private float mX, mY;

    /**
     * Strokes in drawing order; the last one is the stroke in progress, and onDraw repaints every
     * one each frame.
     */
    private LinkedList<drawing> drawings = new LinkedList<>();

    /**
     * Settings are copied in when a stroke begins, so changing the panel's settings later leaves
     * this stroke as drawn.
     */
    class drawing { // pen
        int blur;
        int color;
        boolean dashed;
        boolean fill;
        boolean neon;
        Path path;
        int strokeWidth;
        PenType type;
        float initX = 0, initY = 0;
        /**
         * Cleared by touch_up; until then a fill stroke is drawn only as an outline.
         */
        public boolean stillDrawing = true;

        public drawing(int blur, int color, boolean dashed, boolean fill, boolean neon, Path path, int strokeWidth, PenType type, float initX, float initY) {
            this.blur = blur;
            this.color = color;
            this.dashed = dashed;
            this.fill = fill;
            this.neon = neon;
            this.path = path;
            this.strokeWidth = strokeWidth;
            this.type = type;
            this.initX = initX;
            this.initY = initY;
        }

        public void doneDrawing() {
            stillDrawing = false;
        }

        public int getBlur() {
            return blur;
        }

        public int getColor() {
            return color;
        }

        public boolean isDashed() {
            return dashed;
        }

        public boolean isFill() {
            return fill;
        }

        public boolean isNeon() {
            return neon;
        }

        public Path getPath() {
            return path;
        }

        public int getStrokeWidth(){ return strokeWidth; }
    }

    public boolean drawingsEmpty() {
        return drawings.isEmpty();
    }

    public boolean isDrawing() {
        return !drawingsEmpty() && this.getVisibility() == VISIBLE;
    }

    public void clearMe() {
        if (!drawings.isEmpty()) {
            drawings.clear();
            invalidate();
        }
    }

    public DrawingPanel(Context context, int currColor, int currStrokeWidth) {
        super(context);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        this.currColor = currColor;
        this.currStrokeWidth = currStrokeWidth;

        this.setOnTouchListener(this);

        mPaint = new Paint();

        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(currColor);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(currStrokeWidth);

        pntEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntEraser.setColor(Color.argb(180,255,255,255));

        pntEraserBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntEraserBorder.setColor(Color.argb(64, 0, 0, 0));
        pntEraserBorder.setStyle(Paint.Style.STROKE);

        TOUCH_TOLERANCE = DEFAULT_TOUCH_TOLERANCE;
    }

    float currX;
    float currY;
    boolean isDrawing = false;

    /**
     * mPaint is shared by all strokes, so each pass sets xfermode, style, width and colour, and
     * clears the path effect and mask filter when it is done.
     */
    @Override
    public void onDraw(Canvas canvas) {
        for (drawing _drawing : drawings) {
            mPaint.setXfermode(_drawing.type == PenType.eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
            mPaint.setStyle(Paint.Style.STROKE);
            if (_drawing.isFill() && !_drawing.stillDrawing) {
                mPaint.setStyle(Paint.Style.FILL);
            }

            if (_drawing.isDashed()) {
                // Dash and gap grow with width: width 5 gives 15 px dashes and 25 px gaps.
                mPaint.setPathEffect(new DashPathEffect(new float[]{_drawing.getStrokeWidth() + 10, _drawing.getStrokeWidth() + 20}, 0));
            }
            // Filled shapes use a fixed 4 px width.
            mPaint.setStrokeWidth(_drawing.isFill() ? 4 : _drawing.getStrokeWidth());
            mPaint.setColor(_drawing.getColor());
            // Neon adds an extra pass with an 11 px blur under the normal pass.
            if (_drawing.isNeon()) {
                mPaint.setMaskFilter(new BlurMaskFilter(11, BlurMaskFilter.Blur.NORMAL));
                canvas.drawPath(_drawing.getPath(), mPaint);
            }
            mPaint.setMaskFilter(_drawing.getBlur() != 0 ? new BlurMaskFilter(_drawing.getBlur(), BlurMaskFilter.Blur.NORMAL) : null);
            canvas.drawPath(_drawing.getPath(), mPaint);
            mPaint.setMaskFilter(null);
            mPaint.setPathEffect(null);
        }

        // Eraser cursor: a circle at the touch point with radius half the stroke width, drawn as a
        // border and then a translucent white fill.
        if (isDrawing && currPenType == PenType.eraser) {
            canvas.drawCircle(currX, currY, currStrokeWidth * 0.5f, pntEraserBorder);
            canvas.drawCircle(currX, currY, currStrokeWidth * 0.5f, pntEraser);
        }

    }

    public void setSmoothness(int smoothness) {
        // Linear map: 0 gives 0.1 px, 100 gives maxTolerance, 50 the midpoint between them.
        TOUCH_TOLERANCE = minTolerance + (maxTolerance - minTolerance) * ((float)smoothness/100);
    }

    public int getSmoothness() {
        // Inverse of setSmoothness; the int cast truncates the result.
        return (int)(100 * ((TOUCH_TOLERANCE - minTolerance)/ (maxTolerance - minTolerance)));
    }

    private final static float MAXP = 0.75f;
    private final static float MINP = 0.25f;
    
    private void touch_start(float x, float y) {
        // Adds a stroke with a fresh Path, so getCurrPath returns that path and is not null here.
        drawings.add(new drawing(currBlur, currColor, currDashed, currFill, currNeon, new Path(), currStrokeWidth, currPenType, x, y));

        if (getCurrPath() != null) {
            getCurrPath().reset();
            getCurrPath().moveTo(x, y);
            mX = x;
            mY = y;
        }
    }

    public void setCurrPenType(PenType pen_type) {
        currPenType = pen_type;
    }

    private void touch_move(float x, float y) {
        if (getCurrPath() != null) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // Moves under the tolerance on both axes add nothing. The previous point becomes the
            // control point and the midpoint the end, so the curve runs through midpoints.
            // Example: from (0,0) to (10,4) with tolerance 3 gives quadTo(0,0,5,2) and moves
            // (mX,mY) to (10,4).
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                getCurrPath().quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }
    }

    private void touch_up() {
        if (getCurrPath() != null) {
            // Closes the gap between the last midpoint and the last accepted point, (10,4) in the
            // example above.
            getCurrPath().lineTo(mX, mY);
        }

        if (getCurrDrawing() != null) {
            getCurrDrawing().doneDrawing();
        }
    }

    private Path getCurrPath() {
        if (drawings != null && !drawings.isEmpty()) {
            return drawings.getLast().getPath();
        }
        return null;
    }

    private drawing getCurrDrawing() {
        if (drawings != null && !drawings.isEmpty()) {
            return drawings.getLast();
        }
        return null;
    }

    public int getCurrStrokeWidth() {
        return currStrokeWidth;
    }

    public void setCurrColor(int currColor) {
        this.currColor = currColor;
    }

    public void setCurrBlur(int currBlur) {
        this.currBlur = currBlur;
    }

    public void setCurrDashed(boolean currDashed) {
        this.currDashed = currDashed;
    }

    public void setCurrFill(boolean currFill) {
        this.currFill = currFill;
    }

    public void setCurrNeon(boolean currNeon) {
        this.currNeon = currNeon;
    }

    public void setCurrStrokeWidth(int currStrokeWidth) {
        this.currStrokeWidth = currStrokeWidth;
    }

    /**
     * Drops the newest stroke and redraws; with no strokes it only redraws.
     */
    public void undo() {
        if (!drawings.isEmpty()) {
            drawings.removeLast();
        }
        invalidate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX();
        currX = x;
        float y = event.getY();
        currY = y;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                isDrawing = true;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(MainActivity.helperClass.snapPosX(x, false), MainActivity.helperClass.snapPosY(y, false));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touch_up();
                isDrawing = false;
                MainActivity.helperClass.motionActionUp();
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Resets only the tolerance and the pen type; colour, width and the other settings stay as
     * they were.
     */
    public void restoreOptions() {
        TOUCH_TOLERANCE = DEFAULT_TOUCH_TOLERANCE;
        currPenType = PenType.default_pen;
    }
}

/*
 * A text view with two draggable handle bitmaps that mark a character range, painted with a
 * light-blue highlight, and that can attach per-range fonts. updateText sets the text and resets
 * the selection to the whole string, then waits for the first layout to reapply the stored font
 * intervals and place the handles. Touch drags move a handle, snap it to the nearest character
 * edge, and keep the start before the end, with at least one character selected. Handle points are
 * kept in text-layout coordinates, so touch input is shifted left by the left padding and drawing
 * is shifted right by it. While frozen, every layout and invalidate request is dropped until
 * unfreezeRedraw asks for both again.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.controls.functions.interval;
import com.ixritec.imageartlab.controls.functions.spansIntervals;
import com.ixritec.imageartlab.font.CustomTypefaceSpan;
import com.ixritec.imageartlab.font.customTypeface;

public class textSelector extends AppCompatTextView  {
    /**
     * Values stored in dragId to say which handle is being dragged; handle 1 moves selectionStart
     * and handle 2 moves selectionEnd.
     */
    int DRAG_HANDLE_1 = 2;
    int DRAG_HANDLE_2 = 1;

    //current text data
    String currText = "new text";
    /**
     * -1 means no drag in progress; it is set on ACTION_DOWN only when the touch hits a handle
     * hitbox, and cleared on up or cancel.
     */
    int dragId = -1;
    /**
     * When a drag starts, this ScrollView is told not to intercept, so vertical finger movement
     * moves the handle instead of scrolling the parent.
     */
    ScrollView escapeTouchFor = null;
    /**
     * Font ranges reapplied as typeface spans by updateFonts; they are stored separately from the
     * text so they survive a text change.
     */
    spansIntervals fontsIds = new spansIntervals();
    private boolean frozen = false;

    //handle bars geometry
    Rect handle = new Rect(0, 0, dpToPixels(25), dpToPixels(25));
    /**
     * handle1 and handle2 are text-layout points at the character's horizontal edge and the bottom
     * of its line; the F copies are the same points lifted into the line, used for hit lookups.
     */
    PointF handle1 = new PointF(0, 0);
    PointF handle1F = new PointF(0, 0);
    PointF handle2 = new PointF(0, 0);
    PointF handle2F = new PointF(0, 0);
    private int maxHeight;

    //margin/padding bubble and drawables data
    int handleMargin = 0;
    /**
     * How far the background border reaches past the text padding on each side.
     */
    int paddingSides = dpToPixels(4);

    //selection data
    PointF previousPos = null;
    /**
     * Character offsets with an exclusive end; setSelection and the drag code keep start below
     * end.
     */
    public int selectionEnd = 1;
    public int selectionStart = 0;

    /**
     * Decoded once in init; handle1Bitmap is drawn hanging left of the start point and
     * handle2Bitmap right of the end point.
     */
    Bitmap handle2Bitmap;
    Bitmap handle1Bitmap;

    public textSelector(Context context) {
        super(context);
        init();
    }

    public textSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Left and right padding equal the handle width so a handle beside the first or last character
     * still fits. The bottom padding leaves room for a handle under the last line.
     */
    public void init() {
        setGravity(Gravity.CENTER);
        setPadding(handle.width(), 0, handle.width(), handle.height() + handleMargin);

        Resources res = getResources();
        handle2Bitmap = BitmapFactory.decodeResource(res, R.drawable.handle_blue);
        handle1Bitmap = BitmapFactory.decodeResource(res, R.drawable.handle_r_blue);
    }

    /**
     * Records a font interval over the current selection and rebuilds every font span at once.
     */
    public void setFontToSelected(String path) {
        fontsIds.addInterval(new interval(selectionStart, selectionEnd, new customTypeface(path,createFontFromPath(path))));
        updateFonts();
    }

    public spansIntervals getFontsIds() {
        return fontsIds;
    }

    public void setParentTouchInterceptor(ScrollView touchInterceptor) {
        escapeTouchFor = touchInterceptor;
    }

    /**
     * Drops every CustomTypefaceSpan and recreates one per stored interval, clamped to the text.
     * With text "hello" (length 5), an interval 3..9 becomes a span 3..5, and 7..9 is skipped. The
     * cast assumes the text was set as a spannable buffer, as updateText does.
     */
    public void updateFonts() {
        Spannable content = (SpannableString) getText();
        CustomTypefaceSpan[] spans = content.getSpans(0, getText().length(), CustomTypefaceSpan.class);
        for(CustomTypefaceSpan span : spans)
        {
            content.removeSpan(span);
        }

        for (interval i : fontsIds.getIntervals()){
            int from = Math.max(0, i.getStart());
            int to = Math.min(i.getEnd(), getText().length());
            if (from < getText().length()) {

                content.setSpan(
                        new CustomTypefaceSpan(i.getFont().getTypeface()),
                        from, to,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        //ensure selection is shown
        setSelection(selectionStart, selectionEnd);
    }

    /**
     * Tries the name as an asset first; if that throws a RuntimeException, it is loaded as a file
     * path. A failure of the file load is not caught here.
     */
    public Typeface createFontFromPath(String path){
        Typeface build;
        try {
            build = Typeface.createFromAsset(getContext().getAssets(), path);
        } catch (RuntimeException e) {
            // an imported font is a file, not an asset
            build = Typeface.createFromFile(path);
        }
        return build;
    }

    /**
     * Read when updateBackgroundColor runs and again at each draw, so it must be set before
     * updateText for the background to be installed.
     */
    boolean showBackground = false;
    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    //must be updated every time a new text is set
    //to proper adjust selection
    public void updateText(String str) {
        // A spannable buffer is needed because updateFonts and updateSelection cast getText() and
        // add spans to it in place.
        setText(str, TextView.BufferType.SPANNABLE);
        updateBackgroundColor();
        selectionStart = 0;
        selectionEnd = getText().length();

        // Fonts and handle positions need a layout, which does not exist until the new text has
        // been laid out.
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Once per new text: updateFonts asks for another layout, which would
                        // call this again without end.
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        updateFonts();
                    }
                });
    }

    public void updateBackgroundColor(){
        // Only installs a background; when showBackground is false, the existing background is
        // left in place.
        if (showBackground)
            this.setBackgroundDrawable(new Drawable() {
                @Override
                public void draw(Canvas canvas) {
                    Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
                    background.setStyle(Paint.Style.STROKE);
                    background.setStrokeWidth(dpToPixels(1));
                    int color = Color.rgb(141, 139, 141);
                    background.setColor(color);
                    // The box spans the text area plus paddingSides on each side and stops at the
                    // bottom padding, so the handle strip below the text stays outside it.
                    RectF border = new RectF(getPaddingLeft() - paddingSides, getPaddingTop() + background.getStrokeWidth(), getWidth() - getPaddingRight() + paddingSides, getHeight() - getPaddingBottom());
                    Paint fill = new Paint();
                    fill.setColor(Color.WHITE);
                    // The white fill is always painted; the grey 1dp stroke only while
                    // showBackground is still true.
                    canvas.drawRect(border, fill);
                    if (showBackground)
                        canvas.drawRect(border, background);
                }

                @Override
                public void setAlpha(int alpha) {

                }

                @Override
                public void setColorFilter(ColorFilter colorFilter) {

                }

                @Override
                public int getOpacity() {
                    return 0;
                }
            });
    }

    public void setSelection(int start, int end) {

        // Arguments may come in either order; for example (5, 2) selects 2..5.
        selectionStart = Math.min(start, end);
        selectionEnd = Math.max(start, end);
        updateSelection();

        // Posted so that it runs after any pending layout. With no layout yet, the handles keep
        // their previous points but a redraw is still requested.
        post(new Runnable() {
            @Override
            public void run() {
                if (getLayout() != null) {

                    try {
                        handle2.set(
                            getLayout().getPrimaryHorizontal(selectionEnd),
                            getLayout().getLineBottom(
                                getLayout().getLineForOffset(selectionEnd)
                            )
                        );

                        handle1.set(
                            getLayout().getPrimaryHorizontal(selectionStart),
                            getLayout().getLineBottom(
                                getLayout().getLineForOffset(selectionStart)
                            )
                        );
                    }catch (Exception ignored){
                        //keep the previous handle positions
                    }
                }

                postInvalidate();
            }
        });
    }

    /**
     * Euclidean distance between two points.
     */
    public float dist(PointF a, PointF b) {
        PointF t = new PointF(b.x - a.x, b.y - a.y);
        return (float) Math.sqrt(t.x * t.x + t.y * t.y);
    }

    /**
     * A handle-sized rect whose top-left corner is the point, so the bitmap hangs below and to the
     * right of it.
     */
    private RectF getRectToRight(PointF center) {
        RectF rect = new RectF(handle);
        rect.offsetTo(center.x, center.y);
        return rect;
    }

    /**
     * A handle-sized rect whose top-right corner is the point, so the bitmap hangs below and to
     * the left of it.
     */
    private RectF getRectToLeft(PointF center) {
        RectF rect = new RectF(handle);
        rect.offsetTo(center.x - handle.width(), center.y);
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Removes the left padding, so the touch is in the same text-layout space as the handle
        // points.
        PointF start = new PointF(e.getX() - handle.width(), e.getY());

        final int action = e.getAction();
        final int actionCode = action & MotionEvent.ACTION_MASK;

        if (actionCode == MotionEvent.ACTION_DOWN) {
            // Each hitbox is the handle rect, grown upward by one text line and by 10dp on both
            // sides, so touching the character above a handle also grabs it.
            RectF rect2 = getRectToRight(handle2);
            //extend the hitbox up over the text line
            rect2.top -= getLineHeight();
            rect2.right += dpToPixels(10);// wider
            rect2.left -= dpToPixels(10);// wider


            RectF rect1 = getRectToLeft(handle1);
            //extend the hitbox up over the text line
            rect1.top -= getLineHeight();
            rect1.left -= dpToPixels(10);// wider
            rect1.right += dpToPixels(10);// wider


            if (rect1.contains(start.x, start.y)) {
                dragId = DRAG_HANDLE_1;

                previousPos = new PointF(start.x, start.y);
                if (escapeTouchFor != null)
                    escapeTouchFor.requestDisallowInterceptTouchEvent(true);
            }

            // Checked after handle 1, so where both hitboxes overlap, handle 2 is the one dragged.
            if (rect2.contains(start.x, start.y)) {
                dragId = DRAG_HANDLE_2;
                previousPos = new PointF(start.x, start.y);
                if (escapeTouchFor != null)
                    escapeTouchFor.requestDisallowInterceptTouchEvent(true);
            }
        }
        else if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL) {
            dragId = -1;
            previousPos = null;
        }
        else if (actionCode == MotionEvent.ACTION_MOVE) {
            if (dragId == DRAG_HANDLE_2) {

                //drag by the amount travelled
                PointF travelled = new PointF(start.x - previousPos.x, start.y - previousPos.y);
                // Assumes a layout exists and that previousPos was set on the matching
                // ACTION_DOWN.
                handle2.offset(travelled.x, travelled.y);

                //lift the point from the handle to the middle of the text line
                handle2F = new PointF(handle2.x, handle2.y - handleMargin - getLineHeight() / 2);

                // The lifted point lands inside the text line the handle sits under, not in the
                // gap below it.
                int line2 = getLayout().getLineForVertical((int) handle2F.y);
                int offset2 = getLayout().getOffsetForHorizontal(line2, handle2F.x);
                float endOfLineY = getLayout().getLineBottom(line2) + handleMargin;

                // Snaps to the edge of the nearest character; reading the offset back at that x
                // gives the new end.
                float targetX = getLayout().getPrimaryHorizontal(offset2);

                selectionEnd = getLayout().getOffsetForHorizontal(line2, targetX);

                // The normal case: the end is still after the start.
                if (selectionEnd > selectionStart) {
                    updateSelection();

                    //snap the handle to the character and keep the drag offset
                    PointF shiftDown = new PointF(targetX - handle2.x, endOfLineY - handle2.y);
                    // After snapping, previousPos is shifted by the same amount. The next delta is
                    // then measured as if there had been no snap, so the handle follows the finger
                    // instead of drifting by each snap.
                    handle2.set(targetX, endOfLineY);
                    previousPos = new PointF(start.x, start.y);
                    previousPos.offset(shiftDown.x, shiftDown.y);
                } else {
                    // The end handle crossed the start. It is pinned to the later of the two
                    // handle lines and the larger x, so the selection cannot invert.
                    int line1 = getLayout().getLineForVertical((int) handle1.y - handleMargin - getLineHeight() / 2);
                    int maxLine = Math.max(line1, line2);


                    float endOfLineYAtHandle1 = getLayout().getLineBottom(maxLine) + handleMargin;
                    float newTargetX = Math.max(handle1.x, handle2.x);
                    selectionEnd = getLayout().getOffsetForHorizontal(maxLine, newTargetX);

                    // Example: text "abc" with start 1, and the end handle dragged left onto
                    // offset 0. 0 is not above 1, so the end is read at handle 1's x, giving 1.
                    // That equals the start, so it becomes 2 and one character stays selected.
                    if (selectionEnd == selectionStart) {
                        ++selectionEnd;
                        newTargetX = getLayout().getPrimaryHorizontal(selectionEnd);
                    }

                    updateSelection();

                    //snap the handle to the character and keep the drag offset
                    PointF shiftDownAtHandle1 = new PointF(newTargetX - handle2.x, endOfLineYAtHandle1 - handle2.y);
                    handle2.set(newTargetX, endOfLineYAtHandle1);
                    previousPos = new PointF(start.x, start.y);
                    previousPos.offset(shiftDownAtHandle1.x, shiftDownAtHandle1.y);
                }
            }
            else if (dragId == DRAG_HANDLE_1) {
                //drag by the amount travelled
                PointF travelled = new PointF(start.x - previousPos.x, start.y - previousPos.y);
                // Mirror of the handle 2 branch for the start handle.
                handle1.offset(travelled.x, travelled.y);

                //lift the point from the handle to the middle of the text line
                handle1F = new PointF(handle1.x, handle1.y - handleMargin - getLineHeight() / 2);

                int line1 = getLayout().getLineForVertical((int) handle1F.y);
                int offset1 = getLayout().getOffsetForHorizontal(line1, handle1F.x);
                float endOfLineY = getLayout().getLineBottom(line1) + handleMargin;

                float targetX = getLayout().getPrimaryHorizontal(offset1);

                selectionStart = getLayout().getOffsetForHorizontal(line1, targetX);

                // The normal case: the start is still before the end.
                if (selectionStart < selectionEnd) {
                    updateSelection();

                    //snap the handle to the character and keep the drag offset
                    PointF shiftDown = new PointF(targetX - handle1.x, endOfLineY - handle1.y);
                    handle1.set(targetX, endOfLineY);
                    previousPos = new PointF(start.x, start.y);
                    previousPos.offset(shiftDown.x, shiftDown.y);
                } else {
                    // The start handle crossed the end. It is pinned to the earlier of the two
                    // handle lines and the smaller x.
                    int line2 = getLayout().getLineForVertical((int) handle2.y - handleMargin - getLineHeight() / 2);
                    int minLine = Math.min(line1, line2);


                    float endOfLineYAtHandle1 = getLayout().getLineBottom(minLine) + handleMargin;
                    float newTargetX = Math.min(handle1.x, handle2.x);
                    selectionStart = getLayout().getOffsetForHorizontal(minLine, newTargetX);

                    // Example: with end 2, dragging the start to offset 3 reads the start back at
                    // handle 2's x as 2. That equals the end, so it drops to 1, keeping one
                    // character selected.
                    if (selectionStart == selectionEnd) {
                        --selectionStart;
                        newTargetX = getLayout().getPrimaryHorizontal(selectionStart);
                    }

                    updateSelection();

                    //snap the handle to the character and keep the drag offset
                    PointF shiftDownAtHandle1 = new PointF(newTargetX - handle1.x, endOfLineYAtHandle1 - handle1.y);
                    handle1.set(newTargetX, endOfLineYAtHandle1);
                    previousPos = new PointF(start.x, start.y);
                    previousPos.offset(shiftDownAtHandle1.x, shiftDownAtHandle1.y);
                }
            }
        }

        invalidate();
        // Every touch is consumed, including touches that miss both handles.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        final Canvas c = canvas;
        super.onDraw(canvas);

        c.save();
        // Shifts by the left padding (the handle width), turning the text-layout handle points
        // back into view coordinates.
        c.translate(handle.width(), 0);

        Paint pnt = new Paint();
        pnt.setDither(true);
        pnt.setAntiAlias(true);
        pnt.setFilterBitmap(true);
        // No handles are drawn for empty text.
        if (getText().length() != 0) {
            c.drawBitmap(handle1Bitmap, null, getRectToLeft(handle1), pnt);
            c.drawBitmap(handle2Bitmap, null, getRectToRight(handle2), pnt);
        }
        c.restore();
    }

    /**
     * Half the rect's diagonal, i.e. the radius of the circle through its corners; a 3×4 rect
     * gives 2.5.
     */
    public float rectRad(Rect r) {
        return (float) (Math.sqrt(r.width() * r.width() + r.height() * r.height()) / 2.0);
    }

    class circle {
        PointF center = new PointF(0, 0);
        float rad = 0;

        public circle(PointF center, float rad) {
            // Keeps the given PointF itself, so offset() also moves the caller's point; offsetCopy
            // avoids this by copying first.
            this.center = center;
            this.rad = rad;
        }

        public circle(Rect rect) {
            center = new PointF(rect.centerX(), rect.centerY());
            rad = rectRad(rect);
        }

        public circle offsetCopy(float x, float y) {
            PointF center1 = new PointF(center.x, center.y);
            center1.offset(x, y);
            return new circle(center1, rad);
        }

        public void offset(float x, float y) {
            center.offset(x, y);
        }

        public PointF getCenter() {
            return center;
        }

        public void setCenter(PointF center) {
            this.center = center;
        }

        public float getRad() {
            return rad;
        }

        public void setRad(float rad) {
            this.rad = rad;
        }

    }

    /**
     * Replaces every BackgroundColorSpan with a single highlight. The start is clamped to at least
     * 0 and the end to at most the length, then the two are ordered. For example, start -2 and end
     * 10 on 5 characters give 0..5.
     */
    public void updateSelection() {
        Spannable content = (SpannableString) getText();

        //remove all previous color spans
        BackgroundColorSpan[] spans = content.getSpans(0, getText().length(),BackgroundColorSpan.class);
        for(BackgroundColorSpan span : spans)
        {
            content.removeSpan(span);
        }

        //add color span
        content.setSpan(
                new BackgroundColorSpan(Color.rgb(156, 206, 255)),
                Math.min(
                        Math.max(selectionStart, 0),
                        Math.min(selectionEnd, getText().length())
                ),
                Math.max(
                        Math.max(selectionStart, 0),
                        Math.min(selectionEnd, getText().length())
                ),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    /**
     * Coordinates are in text-layout space; returns -1 before the first layout.
     */
    public int getCharIndexFromCoordinate(float x, float y) {

        if (getLayout() == null) {
            return -1;
        } else {
            int line = getLayout().getLineForVertical((int)y);
            return getLayout().getOffsetForHorizontal(line, x);
        }
    }

    /**
     * Also called from field initializers, which run after the View constructor, so resources are
     * already available.
     */
    public int dpToPixels(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setFonts(spansIntervals fontsIds) {
        // A null argument becomes an empty set. Nothing is respanned here; the new intervals apply
        // on the next updateFonts.
        this.fontsIds = fontsIds != null? fontsIds : new spansIntervals();
    }

    /**
     * Stop the layout/draw chain and apply the changes at once
     */
    public void freezeRedraw() {
        // While frozen, the overrides below drop every layout and invalidate request, so a batch
        // of span and selection changes causes no intermediate redraws.
        frozen = true;
    }

    /**
     * Enable this view to get new graphical updates
     */
    public void unfreezeRedraw() {
        // Requests are not queued while frozen, so one layout pass and one redraw are forced here
        // to show everything that changed.
        frozen = false;
        requestLayout();
        invalidate();
    }

    @Override
    public void requestLayout(){
        if(!frozen)
            super.requestLayout();
    }

    @Override
    public void postInvalidate(){
        if(!frozen)
            super.postInvalidate();
    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom){
        if(!frozen)
            super.postInvalidate(left, top, right, bottom);
    }

    @Override
    public void invalidate(){
        if(!frozen)
            super.invalidate();
    }

    @Override
    public void invalidate(Rect dirty) {
        if(!frozen)
            super.invalidate(dirty);
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if(!frozen)
            super.invalidate(l, t, r, b);
    }
}

/*
 * A row in a layers list that stands for one shape or text component, found by its reference
 * string in the shared text container. It draws a dotted drag handle, a preview of the component
 * (a fitted bitmap or a two-line text), and either a two-by-two grid of edit, delete, hide and
 * lock buttons or, in selection mode, a checkbox. onSizeChanged must run first, because it builds
 * every layout rectangle that onDraw and the touch code read. Touches are mapped to regions:
 * button regions toggle the component's state or call the OnLayerAction listener, and the drag
 * region moves the row vertically inside the list's ScrollView. Dragging past either visible edge
 * starts an auto-scroll, and the row also redraws itself when the component reports changes.
 */
package com.ixritec.imageartlab.layers;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.textContainer;
import com.ixritec.imageartlab.undo.History;

public class LayerObject extends View implements TextComponent.OnTextNotifyLayers, ShapeComponent.OnShapeNotifyLayers {

    /**
     * Auto-scroll speed, given as 150 dp per second and converted to pixels. durationFromDistance
     * uses it so that the scroll and the row animations run at the same pace.
     */
    static final float autoScrollVelocity = commonFuncs.dpToPxInt(150); // px/s
    /**
     * Which region the current gesture started in, or last landed in. drag covers the handle,
     * click_all covers the content area, and the others cover one button each.
     */
    private enum TouchMode {none, drag, click_all, click_delete, click_hide, click_edit, click_lock, click_select}
    /**
     * All in view-local pixels and created lazily by initializeRect; they stay null until the
     * first onSizeChanged.
     */
    RectF bounds, dragArea, contentArea, buttonsArea, editButton, deleteButton, hideButton, lockButton, selectButton, checkMarkBounds;
    PointF selectButtonCenter;
    float selectButtonRadius;
    /**
     * A fixed 30 dp square that setDrawableBounds re-centers on each button in turn. It is shared,
     * so its position is only meaningful right after a call.
     */
    RectF drawableBounds;
    Paint bmpBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ColorFilter buttonsActiveColorFilter = new PorterDuffColorFilter(Color.parseColor("#e37b7b"), PorterDuff.Mode.SRC_ATOP);
    ColorFilter buttonsColorFilter = new PorterDuffColorFilter(Color.parseColor("#68768a"), PorterDuff.Mode.SRC_ATOP);
    Path checkMarkPath = new Path();
    /**
     * Checkbox state. It is used only in selection mode and is reset whenever that mode changes.
     */
    boolean checked = false;
    Drawable checkers, editDrawable, deleteDrawable, hideDrawable, lockDrawable;
    int padding, paddingBg;
    Paint pntBg, pntButtonsBg, pntDrag, pntSeparator, pntSelectBg, pntSelectBorder, pntSelectCheck;
    private float dragCirclesRadii = 1;
    public String reference = null;
    ShapeComponent referencedShape = null;
    TextComponent referencedText = null;
    History.ComponentType type;
    boolean selectionMode = false;
    TextView textView;
    /**
     * Set by textChanged so that the next draw rebuilds the cached TextView with the new text.
     */
    boolean textViewNeedsRedraw = true;
    TouchMode touchMode = TouchMode.none;
    /**
     * previousY holds the last raw screen Y of a drag, and dY holds the movement since that event.
     */
    float previousY, dY;
    OnLayerAction layerActionListener;
    /**
     * The running edge auto-scroll, kept so that it can be cancelled by the next move or by the
     * drop.
     */
    AnimatorSet scrollAnimation;

    public LayerObject(Context context, String reference, History.ComponentType type, boolean selectionMode) {
        super(context);
        drawableBounds = new RectF(0, 0, commonFuncs.dpToPxInt(30), commonFuncs.dpToPxInt(30));

        padding = commonFuncs.dpToPxInt(3);
        paddingBg = commonFuncs.dpToPxInt(4);
        pntBg             = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntDrag           = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectBg       = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectBorder   = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectCheck    = new Paint(Paint.ANTI_ALIAS_FLAG);

        pntButtonsBg      = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSeparator      = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.reference = reference;
        this.type = type;
        this.selectionMode = selectionMode;

        // Resolves the component by reference and registers this row as its listener, so changes
        // trigger redraws. If the container is null, or the type is neither shape nor text, both
        // references stay null.
        textContainer container = MainActivity.helperClass.getTextContain();
        if (container != null){
            if (type == History.ComponentType.shape){
                referencedShape = container.getShapeByRef(reference);
                referencedShape.setLayersListener(this);
            } else if (type == History.ComponentType.text) {
                referencedText = container.getTextByRef(reference);
                referencedText.setLayersListener(this);
            }
        }

        bmpPaint.setFilterBitmap(true);
        bmpPaint.setDither(true);
        bmpPaint.setAlpha(230);

        bmpBorderPaint.setColor(Color.parseColor("#aa000000"));
        bmpBorderPaint.setStyle(Paint.Style.STROKE);
        bmpBorderPaint.setStrokeWidth(commonFuncs.dpToPx(1));

        checkers = ContextCompat.getDrawable(getContext(), R.drawable.checkered_bg);

        editDrawable = ContextCompat.getDrawable(getContext(), R.drawable.layers_edit);
        deleteDrawable = ContextCompat.getDrawable(getContext(), R.drawable.layers_delete);
        hideDrawable = ContextCompat.getDrawable(getContext(), R.drawable.layers_hide);
        lockDrawable = ContextCompat.getDrawable(getContext(), R.drawable.layers_lock);

        // Edit and delete are tinted once here. Hide and lock are re-tinted on every draw, because
        // their color shows the component's state.
        editDrawable.setColorFilter(buttonsColorFilter);
        deleteDrawable.setColorFilter(buttonsColorFilter);

        pntBg.setColor(Color.parseColor("#f4f4f4"));
        pntButtonsBg.setColor(Color.parseColor("#cfcfcf"));

        pntDrag.setColor(Color.parseColor("#918d91"));

        pntSeparator.setColor(Color.parseColor("#d1d1d1"));
        pntSeparator.setStrokeWidth(commonFuncs.dpToPx(1));

        pntSelectBorder.setStrokeWidth(commonFuncs.dpToPx(3));
        pntSelectBorder.setColor(Color.parseColor("#6d6d6d"));
        pntSelectBorder.setStyle(Paint.Style.STROKE);

        pntSelectBg.setColor(Color.parseColor("#dddddd"));

        pntSelectCheck.setColor(Color.parseColor("#2d939c"));
        pntSelectCheck.setStrokeWidth(commonFuncs.dpToPx(3));
        pntSelectCheck.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void textChanged() {
        // Only marks the cached TextView stale; initTextView rebuilds it on the next draw.
        textViewNeedsRedraw = true;
        postInvalidate();
    }

    /**
     * Builds a fresh TextView when it is flagged stale or missing, limited to two lines with an
     * ellipsis and to the content width. It is never attached to a window, so it is laid out and
     * measured by hand here. measure(0, 0) passes UNSPECIFIED specs, so the measured height
     * follows the text, and onDraw uses that height to center it.
     */
    public void initTextView(){
        if (textViewNeedsRedraw || textView == null){
            textView = new TextView(getContext());
            textView.setText((referencedText != null) ? referencedText.returnText() : "empty");
            if (contentArea != null) textView.setMaxWidth((int) contentArea.width());
            textView.setMaxLines(2);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.layout(0, 0, (int) contentArea.width(), (int) contentArea.height());
            textView.measure(0, 0);
            textViewNeedsRedraw = false;
        }
    }

    @Override
    public void selectionChanged(boolean isSelected) {
        // The selection state changes the blue strip that onDraw paints, so the row needs a
        // redraw.
        postInvalidate();
    }

    @Override
    public void imageChanged(boolean isOnlyImage) {
        // Redraws only when the flag is false; calls with the flag set are ignored.
        if (!isOnlyImage) postInvalidate();
    }

    public void setSelectionMode(boolean selectionMode) {
        // Clears the checkbox so that an earlier check does not carry into the next selection
        // session.
        this.checked = false;
        this.selectionMode = selectionMode;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setLayerActionListener(OnLayerAction layerActionListener) {
        this.layerActionListener = layerActionListener;
    }

    public interface OnLayerAction {
        void deleteMyView(View view);
        void clickedEditButton(LayerObject layerObject, History.ComponentType type, Rect buttonBounds);
        void dragLayerFinish(LayerObject object);
    }

    /**
     * Converts a pixel distance into an animation length. Under 2 px it gives 0; otherwise the
     * distance divided by autoScrollVelocity is cut to whole seconds and turned into milliseconds,
     * with a floor of 200 ms.
     */
    public long durationFromDistance(int distance) {
        if (distance < 2) return 0;
        return Math.max(200, (long) (distance / autoScrollVelocity) * 1000);
    }

    /**
     * These three getters forward to the referenced component chosen by type, and answer false for
     * any other type.
     */
    public boolean isObjectSelected() {
        if (type == History.ComponentType.text)  {
            return referencedText.isSelected();
        } else if (type == History.ComponentType.shape) {
            return referencedShape.isSelected();
        } else return false;
    }


    public boolean isObjectLocked() {
        if (type == History.ComponentType.text)  {
            return referencedText.isLocked();
        } else if (type == History.ComponentType.shape) {
            return referencedShape.isLocked();
        } else return false;
    }

    public boolean isObjectHidden() {
        if (type == History.ComponentType.text)  {
            return referencedText.isHidden();
        } else if (type == History.ComponentType.shape) {
            return referencedShape.isHidden();
        } else return false;
    }


    /**
     * Skips drawables that could not be loaded.
     */
    public void drawDrawable(Drawable drawable, Canvas canvas) {
        if (drawable != null) drawable.draw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing can be drawn until onSizeChanged has built the rectangles.
        if (bounds == null) return;

        // The blue fill covers the whole canvas, but pntBg then repaints bounds, which stops
        // paddingBg short of the bottom. For a selected component, only that bottom strip stays
        // blue.
        if (isObjectSelected()) canvas.drawColor(Color.parseColor("#2196f3"));
        canvas.drawRect(bounds, pntBg);
        drawDragArea(canvas);

        if (!selectionMode) {
            // Gives the pressed button a grey background while its touch is in progress.
            switch (touchMode) {
                case click_edit: canvas.drawRect(editButton, pntButtonsBg);
                    break;
                case click_hide: canvas.drawRect(hideButton, pntButtonsBg);
                    break;
                case click_lock: canvas.drawRect(lockButton, pntButtonsBg);
                    break;
                case click_delete: canvas.drawRect(deleteButton, pntButtonsBg);
                    break;
            }

            drawDrawable(editDrawable, canvas);
            drawDrawable(deleteDrawable, canvas);

            if (isObjectHidden()) hideDrawable.setColorFilter(buttonsActiveColorFilter);
            else hideDrawable.setColorFilter(buttonsColorFilter);

            if (isObjectLocked()) lockDrawable.setColorFilter(buttonsActiveColorFilter);
            else lockDrawable.setColorFilter(buttonsColorFilter);

            drawDrawable(hideDrawable, canvas);
            drawDrawable(lockDrawable, canvas);
        } else {
            // The checkbox corner radius is 20% of its side. The press circle reaches slightly
            // past the box, because selectButtonRadius is 1.1 times the box width.
            float r = selectButton.width() * 0.2f;

            if (touchMode == TouchMode.click_select) {
                canvas.drawCircle(selectButtonCenter.x, selectButtonCenter.y, selectButtonRadius, pntSelectBg);
            }
            canvas.drawRoundRect(selectButton, r, r, pntSelectBorder);

            if (checked) {
                canvas.drawPath(checkMarkPath, pntSelectCheck);
            }
        }

        drawSeparator(canvas);

        // The shape preview is drawn only when the shape has a current bitmap.
        if (type == History.ComponentType.shape) {
            if (referencedShape.getCurrBitmap() != null) {
                drawShapeBmp(canvas, referencedShape.getCurrBitmap(), contentArea);
            }
        } else if (type == History.ComponentType.text) {
            initTextView();
            // Half the measured text height, so the text block is centered vertically in
            // contentArea.
            float h = 0.5f * textView.getMeasuredHeight(); // -> center
            canvas.save();
            canvas.translate(contentArea.left, contentArea.centerY() - h);
            textView.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Scales the bitmap size uniformly to the largest size that fits area, then aligns it either
     * centered or to the left/top edge on each axis. Example: a 200x100 bitmap in a 100x40 area
     * gives ratio min(0.5, 0.4) = 0.4, so an 80x40 rect. With the flags false and true, it sits at
     * area.left and is centered vertically.
     */
    public RectF fitRect(int bmpWidth, int bmpHeight, RectF area, boolean alignCenterX, boolean alignCenterY) {
        float resizeRatio = Math.min(area.width() / bmpWidth, area.height() / bmpHeight);

        RectF newRect = new RectF(0, 0, bmpWidth * resizeRatio, bmpHeight * resizeRatio);

        newRect.offset(alignCenterX ? area.centerX() - newRect.centerX() : area.left - newRect.left,
                    alignCenterY ? area.centerY() - newRect.centerY() : area.top - newRect.top);
        return newRect;
    }

    public void drawShapeBmp(Canvas canvas, Bitmap bitmap, RectF area) {
        RectF bmpRect = fitRect(bitmap.getWidth(), bitmap.getHeight(), area, false, true);

        // A checkered backdrop makes transparent parts visible. Its bounds use ceil and floor, so
        // the backdrop stays inside the bitmap rect after rounding to ints.
        if (bitmap.hasAlpha()){
            checkers.setBounds( (int) Math.ceil(bmpRect.left),
                                (int) Math.ceil(bmpRect.top),
                                (int) Math.floor(bmpRect.right),
                                (int) Math.floor(bmpRect.bottom));
            checkers.draw(canvas);
        }
        canvas.drawBitmap(bitmap, null, bmpRect, bmpPaint);
        canvas.drawRect(bmpRect, bmpBorderPaint);
    }

    /**
     * Walks rows 2r apart, starting r below the top, and draws two dots (at 25% and 75% of the
     * width) only on every second row. The dots have radius r/1.5. Since onSizeChanged sets r to
     * one eighteenth of the handle height, rows fall at r, 3r, ..., 17r, and dots appear at 3r,
     * 7r, 11r and 15r: eight dots in all.
     */
    private void drawDragArea(Canvas canvas){

        float base = dragArea.top + dragCirclesRadii;
        boolean shiftRow = false;
        while (base < dragArea.bottom){
            float dx = dragArea.left + (0.25f * dragArea.width());
            if (shiftRow) canvas.drawCircle(dx, base, dragCirclesRadii / 1.5f, pntDrag);

            dx = dragArea.left + (0.75f * dragArea.width());
            if (shiftRow) canvas.drawCircle(dx, base, dragCirclesRadii / 1.5f, pntDrag);

            base += (2f * dragCirclesRadii);
            shiftRow = !shiftRow;
        }
    }

    private void drawSeparator(Canvas canvas) {
        // The vertical line at buttonsArea.left is always drawn. The cross that splits the button
        // square into four cells is drawn only outside selection mode.
        canvas.drawLine(buttonsArea.left, bounds.top + (bounds.height() * 0.0f), buttonsArea.left, bounds.top + (bounds.height() * 1.0f), pntSeparator);
        if(!selectionMode) {
            canvas.drawLine(buttonsArea.centerX(), bounds.top + (bounds.height() * 0.0f), buttonsArea.centerX(), bounds.top + (bounds.height() * 1.0f), pntSeparator);
            canvas.drawLine(buttonsArea.left, buttonsArea.centerY(), bounds.right, buttonsArea.centerY(), pntSeparator);
        }
    }

    /**
     * Creates each layout rectangle once and keeps the same objects on later resizes.
     */
    public void initializeRect() {
        if (this.bounds         == null) this.bounds            = new RectF();
        if (this.dragArea       == null) this.dragArea          = new RectF();
        if (this.contentArea    == null) this.contentArea       = new RectF();
        if (this.buttonsArea    == null) this.buttonsArea       = new RectF();
        if (this.editButton     == null) this.editButton        = new RectF();
        if (this.deleteButton   == null) this.deleteButton      = new RectF();
        if (this.hideButton     == null) this.hideButton        = new RectF();
        if (this.lockButton     == null) this.lockButton        = new RectF();
        if (this.selectButton   == null) this.selectButton      = new RectF();
        if (this.checkMarkBounds== null) this.checkMarkBounds   = new RectF();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        initializeRect();
        bounds.set(0,0, w, h);
        // Leaves a paddingBg strip at the bottom, which is where the selection color shows
        // through.
        bounds.bottom -= paddingBg;

        buttonsArea.set(bounds);
        // The buttons take a square as wide as the row is tall at the right end. Example: for a
        // 300x60 bounds, buttonsArea spans x 240..300.
        buttonsArea.left = bounds.left + (bounds.width() - bounds.height());

        contentArea.set(bounds);
        contentArea.right = buttonsArea.left;
        // The first 12% of the width is left for the drag handle (36 px in the 300 wide example).
        contentArea.left = bounds.left + (bounds.width() * 0.12f);

        dragArea.set(bounds);
        dragArea.right = contentArea.left;

        editButton.set(buttonsArea);
        deleteButton.set(buttonsArea);
        lockButton.set(buttonsArea);
        hideButton.set(buttonsArea);

        // Lock becomes the top-left quarter of the button square, and delete the bottom-right one.
        // Edit and hide are cut below from these two, so these lines must run first.
        lockButton.right  = lockButton.left + (0.5f * lockButton.width());
        lockButton.bottom = lockButton.top + (0.5f * lockButton.height());

        deleteButton.left = deleteButton.right - (0.5f * deleteButton.width());
        deleteButton.top  = deleteButton.bottom - (0.5f * deleteButton.height());

        // The checkbox is the middle 30% of the button square on each axis; in the 60 px example
        // it spans 258..276 by 21..39.
        selectButton.set(buttonsArea.left + (0.35f * buttonsArea.width()), buttonsArea.top + (0.35f * buttonsArea.height()),
                         buttonsArea.left + (0.65f * buttonsArea.width()), buttonsArea.top + (0.65f * buttonsArea.height()));
        selectButtonCenter = new PointF(selectButton.centerX(), selectButton.centerY());
        selectButtonRadius = selectButton.width() * 1.1f;

        // Edit is the top-right cell and hide the bottom-left cell.
        editButton.left = lockButton.right;
        editButton.bottom = deleteButton.top;

        hideButton.right = deleteButton.left;
        hideButton.top = lockButton.bottom;

        setDrawableBounds(editDrawable, editButton);
        setDrawableBounds(hideDrawable, hideButton);
        setDrawableBounds(lockDrawable, lockButton);
        setDrawableBounds(deleteDrawable, deleteButton);

        // The handle is inset only after its right edge has been copied from contentArea.left, and
        // the dot radius comes from this inset height.
        dragArea.inset(padding, padding);
        dragCirclesRadii = dragArea.height() / 18f;

        checkMarkBounds.set(selectButton);
        checkMarkBounds.inset(commonFuncs.dpToPx(2), commonFuncs.dpToPx(2));

        // The check mark is a two-segment polyline placed at fixed fractions of the checkbox,
        // which is inset by 2 dp.
        checkMarkPath.reset();
        checkMarkPath.moveTo(checkMarkBounds.left + (0.136f * checkMarkBounds.width()), checkMarkBounds.top + (0.421f * checkMarkBounds.height()));
        checkMarkPath.lineTo(checkMarkBounds.left + (0.415f * checkMarkBounds.width()), checkMarkBounds.top + (0.694f * checkMarkBounds.height()));
        checkMarkPath.lineTo(checkMarkBounds.left + (0.847f * checkMarkBounds.width()), checkMarkBounds.top + (0.263f * checkMarkBounds.height()));

        // The content inset comes last, so it does not shift the handle's right edge taken from
        // contentArea.left above.
        contentArea.inset(commonFuncs.dpToPx(5), commonFuncs.dpToPx(5));
    }

    public void setDrawableBounds(Drawable drawable, RectF buttonBounds) {
        if (drawable != null && buttonBounds != null) {
            // Offsets by the gap between the two centers, so the result is the same wherever the
            // shared rect was left by the previous call.
            drawableBounds.offset(buttonBounds.centerX() - drawableBounds.centerX(), buttonBounds.centerY() - drawableBounds.centerY());
            drawable.setBounds( (int) drawableBounds.left, (int) drawableBounds.top,
                    (int) drawableBounds.right, (int) drawableBounds.bottom);
        }
    }

    /**
     * Classifies the touch point into a region and returns true when it equals the previous mode.
     * On release, this lets a click fire only when the finger lifts in the same region where it
     * went down. The drag handle is tested first; in selection mode, the whole button square
     * counts as the checkbox.
     */
    public boolean updateTouchMode(MotionEvent event) {
        TouchMode pastMode = touchMode;

        if (!bounds.contains(event.getX(), event.getY())) {
            touchMode = TouchMode.none;
        } else if (selectionMode) {
            if (dragArea != null && dragArea.contains(event.getX(), event.getY())) {
                touchMode = TouchMode.drag;
            } else if (buttonsArea.contains(event.getX(), event.getY())) {
                touchMode = TouchMode.click_select;
            } else {
                touchMode = TouchMode.click_all;
            }
        } else {
            if (dragArea != null && dragArea.contains(event.getX(), event.getY())) {
                touchMode = TouchMode.drag;
            } else if (deleteButton.contains(event.getX(), event.getY())) {
                touchMode = TouchMode.click_delete;
            } else if (hideButton.contains(event.getX(), event.getY())) {
                touchMode = TouchMode.click_hide;
            } else if (lockButton.contains(event.getX(), event.getY())) {
                touchMode = TouchMode.click_lock;
            } else if (editButton.contains(event.getX(), event.getY())) {
                touchMode = TouchMode.click_edit;
            } else {
                touchMode = TouchMode.click_all;
            }
        }
        return pastMode == touchMode;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen Y is used because the view itself moves during a drag; view-local Y would
        // shift under the finger.
        float rawY = event.getRawY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                updateTouchMode(event);

                if (touchMode == TouchMode.drag) {
                    // Raises the row above its siblings so it is not hidden while passing over
                    // them, and fades and squashes it as press feedback.
                    bringToFront();
                    previousY = rawY;
                    dY = 0;
                    this.animate()
                            .alpha(0.7f)
                            .setDuration(200)
                            .scaleY(0.75f)
                            .setListener(null)
                            .start();
                }

                // Only button presses need a redraw here, to show the pressed-cell highlight.
                if (touchMode != TouchMode.click_all && touchMode != TouchMode.drag) invalidate();

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (touchMode == TouchMode.drag) {
                    // Stops the ScrollView from taking over the gesture as a scroll while the row
                    // is dragged.
                    requestNoIntercept();
                    dY = rawY - previousY;
                    setConfinedY(getY() + dY);
                    previousY = rawY;
                }
                break;
            }
            // Any other action, such as up or cancel, restores the row's look. A finished drag
            // also stops the auto-scroll and reports the drop.
            default: {
                this.animate()
                        .alpha(1f)
                        .scaleY(1f)
                        .setDuration(300)
                        .setListener(null)
                        .start();
                if (touchMode == TouchMode.drag) {
                    cancelAnimation();
                    if (layerActionListener != null) {
                        layerActionListener.dragLayerFinish(this);
                    }
                }

                // Runs the click for the region the touch was released in, but only if it matches
                // the region where it began.
                if (updateTouchMode(event)) {
                    if        (touchMode == TouchMode.click_delete) { clickDelete();
                    } else if (touchMode == TouchMode.click_hide) { clickHide();
                    } else if (touchMode == TouchMode.click_lock) { clickLock();
                    } else if (touchMode == TouchMode.click_edit) { clickEdit();
                    } else if (touchMode == TouchMode.click_select) { clickSelect();
                    } else if (touchMode == TouchMode.click_all) { clickAll();
                    }
                }

                invalidate();
                break;
            }
        }
        // Consumes every event so the view receives the whole gesture.
        return true;
    }


    /**
     * Selects the component first. It then passes the edit button's rect in window coordinates,
     * made by adding the view's window position to the local rect, so the listener can place its
     * UI next to the button.
     */
    private void clickEdit() {
        clickAll();
        if(layerActionListener != null) {
            int[] location = new int[2];
            location[0] = 0;
            location[1] = 0;
            getLocationInWindow(location);
            final Rect buttonBounds = new Rect();

            editButton.round(buttonBounds);
            buttonBounds.offset(location[0], location[1]);
            layerActionListener.clickedEditButton(this, type, buttonBounds);
        }
    }

    private void clickHide() {
        if (type == History.ComponentType.text)  {
            referencedText.setHidden(!referencedText.isHidden());
        } else if (type == History.ComponentType.shape) {
            referencedShape.setHidden(!referencedShape.isHidden());
        }
        invalidate();
    }


    private void clickLock() {
        if (type == History.ComponentType.text)  {
            referencedText.setLocked(!referencedText.isLocked());
        } else if (type == History.ComponentType.shape) {
            referencedShape.setLocked(!referencedShape.isLocked());
        }
        invalidate();
    }

    private void clickDelete() {
        textContainer container = MainActivity.helperClass.getTextContain();
        if (container != null) {
            // The component is removed from the container before the listener is asked to remove
            // this row.
            container.removeObjectByReference(type, reference, false);
        }
        layerActionListener.deleteMyView(this);
    }


    private void clickAll() {
        if (type == History.ComponentType.text)  {
            referencedText.selectMe();
        } else if (type == History.ComponentType.shape) {
            referencedShape.selectMe();
        }
    }

    private void clickSelect() {
        // Toggles the checkbox; only the flag and its check mark change.
        checked =! checked;
        invalidate();
    }

    public void cancelAnimation() {
        if (scrollAnimation != null) scrollAnimation.cancel();
    }

    /**
     * Moves the row to y, but keeps it inside the visible part of the ScrollView, between scrollY
     * + margin and scrollY + viewHeight - rowHeight - margin. Past either limit, the row is pinned
     * there, and the list and row are animated together to the matching end. Both deltas work out
     * equal, so the row stays still on screen while the list scrolls. Example: with scrollY 500,
     * both the scroll and the layer move 500 px, so they share one duration.
     */
    public void setConfinedY(float y){
        // Each move call cancels the previous auto-scroll, so only the latest edge animation runs.
        cancelAnimation();
        ScrollView scrollView = MainActivity.helperClass.getLayerHolderScroll();

        int cUpper = scrollView.getScrollY();

        int cLower = scrollView.getScrollY() + scrollView.getHeight();


        int upperLimit = cUpper + LayersHolder.verticalMargin;
        int lowerLimit = cLower - LayersHolder.height - LayersHolder.verticalMargin;

        if (y <= upperLimit) { // If above range of scrollView

            setY(upperLimit);

            int moveScrollTo = 0;
            int moveLayerTo = LayersHolder.verticalMargin;

            int deltaScroll = Math.max(0, scrollView.getScrollY() - moveScrollTo);
            int deltaLayer = Math.max(0, upperLimit - moveLayerTo);

            ObjectAnimator scrollAnim = ObjectAnimator.ofInt(scrollView, "scrollY", moveScrollTo).setDuration(durationFromDistance(deltaScroll));
            scrollAnim.setInterpolator(new LinearInterpolator());
            ObjectAnimator layerAnim = ObjectAnimator.ofFloat(this, "Y", moveLayerTo).setDuration(durationFromDistance(deltaLayer));
            layerAnim.setInterpolator(new LinearInterpolator());

            scrollAnimation = new AnimatorSet();
            scrollAnimation.playTogether(scrollAnim, layerAnim);
            scrollAnimation.start();

        } else if (y >= lowerLimit) { // If below range of scrollView

            setY(lowerLimit);

            // The parent must be a LayersHolder; its height sets the last scroll position and the
            // bottom-most row position.
            int moveScrollTo = ((LayersHolder) this.getParent()).getHeight() - scrollView.getHeight();
            int moveLayerTo = ((LayersHolder) this.getParent()).getHeight() - LayersHolder.height - LayersHolder.verticalMargin;

            int deltaScroll = Math.max(0, moveScrollTo - scrollView.getScrollY());
            int deltaLayer = Math.max(0, moveLayerTo - lowerLimit);

            ObjectAnimator scrollAnim = ObjectAnimator.ofInt(scrollView, "scrollY", moveScrollTo).setDuration(durationFromDistance(deltaScroll));
            scrollAnim.setInterpolator(new LinearInterpolator());
            ObjectAnimator layerAnim = ObjectAnimator.ofFloat(this, "Y", moveLayerTo).setDuration(durationFromDistance(deltaLayer));
            layerAnim.setInterpolator(new LinearInterpolator());

            scrollAnimation = new AnimatorSet();
            scrollAnimation.playTogether(scrollAnim, layerAnim);
            scrollAnimation.start();

        } else {
            setY(y);
        }
    }

    private void requestNoIntercept() {
        if (MainActivity.helperClass.getLayerHolderScroll() != null) {
            MainActivity.helperClass.getLayerHolderScroll().requestDisallowInterceptTouchEvent(true);
        }
    }

}

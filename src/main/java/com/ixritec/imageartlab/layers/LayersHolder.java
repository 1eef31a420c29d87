/*
 * Shows a vertical stack of LayerObject rows, one for each text or shape object in the
 * textContainer that MainActivity.helperClass provides. The rows appear in the reverse of the
 * container's drawing order, so the topmost drawn object is at the top. Rows are not laid out by
 * the FrameLayout but placed by setting their Y to a fixed slot; onMeasure grows the view to fit
 * the slots. Dragging a row converts its Y back into a container index and reorders the container.
 * Container callbacks then rebuild or reposition the rows. enable and disable control whether
 * object-count changes rebuild the stack.
 */
package com.ixritec.imageartlab.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.textContainer;
import com.ixritec.imageartlab.undo.History;

import java.util.ArrayList;

public class LayersHolder extends FrameLayout implements LayerObject.OnLayerAction, textContainer.OnLayersListener {
    /**
     * Each row takes one slot of height plus verticalMargin; these three pixel sizes drive every Y
     * and height computed here.
     */
    public static final int horizontalMargin = commonFuncs.dpToPxInt(6);
    public static final int verticalMargin = commonFuncs.dpToPxInt(4);
    public static final int height = commonFuncs.dpToPxInt(74);
    /**
     * Pushed to every existing row when toggled and passed to each new row when it is built.
     */
    private boolean selectionMode = false;
    /**
     * Rows are rebuilt on object-count changes only while this is true, between enable() and
     * disable().
     */
    private boolean enabled;
    OnButtonsListener buttonsListener;

    public LayersHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; this turns drawing back on.
        setWillNotDraw(false);
    }

    public void toggleSelectionMode() {
        selectionMode = !selectionMode;
        for(int c = 0; c < getChildCount(); c++) {
            if (getChildAt(c) instanceof LayerObject) {
                ((LayerObject)getChildAt(c)).setSelectionMode(selectionMode);
            }
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * References of checked rows, in child order, which is the container order the rows were added
     * in.
     */
    public ArrayList<String> getSelectedReferences() {
        ArrayList<String> references = new ArrayList<>();
        for(int c = 0; c < getChildCount(); c++) {
            if (getChildAt(c) instanceof LayerObject) {
                LayerObject thisView = (LayerObject)getChildAt(c);
                if (thisView.isChecked()) {
                    references.add(thisView.reference);
                }
            }
        }
        return references;
    }

    public void setButtonsListener(OnButtonsListener buttonsListener) {
        this.buttonsListener = buttonsListener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Rebuilds one row per text or shape child in container index order; other child types get no
     * row. Rows are then snapped into place without animation.
     */
    public void populateLayers() {
        // layer order top to bottom reverse from drawing order
        removeAllViews();
        textContainer tc = MainActivity.helperClass.getTextContain();
        if (tc != null) {
            for (int c = 0; c < tc.getChildCount(); c++) {
                String reference = null;
                History.ComponentType componentType = null;
                if (tc.getChildAt(c) instanceof TextComponent) {
                    reference = ((TextComponent)tc.getChildAt(c)).reference;
                    componentType = History.ComponentType.text;
                } else if (tc.getChildAt(c) instanceof ShapeComponent) {
                    reference = ((ShapeComponent)tc.getChildAt(c)).reference;
                    componentType = History.ComponentType.shape;
                }
                if (reference != null) {
                    addLayerObject(reference, componentType);
                }
            }
            reArrangeLayers(false);
        }
    }

    public void reArrangeLayers(boolean animate) {
        // after adding objects or changing an order, want to glide views around into place
        textContainer tc = MainActivity.helperClass.getTextContain();
        if (tc != null && tc.getChildCount() != 0) {
            for(int kid = 0; kid < getChildCount(); kid++) {
                // move each layer view to the position matching its object's index in the container
                if (getChildAt(kid) instanceof LayerObject) {
                    LayerObject thisChild = (LayerObject)getChildAt(kid);
                    if (thisChild.referencedText != null) {
                        // new order
                        int neworder = tc.getChildCount() - 1 - (tc.indexOfChild(thisChild.referencedText));
                        // only reposition if found in container
                        if (neworder < tc.getChildCount()) {
                            // this effectively means that first object added will be on the bottom.
                            float newY = (neworder * (height + verticalMargin)) + verticalMargin;
                            // Views already at their slot are left alone, so no animation restarts
                            // for them.
                            if (thisChild.getY() != newY) {
                                // re-sticking view at new pos
                                if (animate) {
                                    thisChild.animate().y(newY).setDuration(200).start();
                                } else {
                                    thisChild.setY(newY);
                                }
                            }
                        }
                    } else if (thisChild.referencedShape != null) {
                        // new order
                        int neworder = tc.getChildCount() - 1 - (tc.indexOfChild(thisChild.referencedShape));
                        // only reposition if found in container
                        if (neworder < tc.getChildCount()) {
                            // this effectively means that first object added will be on the bottom.
                            float newY = (neworder * (height + verticalMargin)) + verticalMargin;
                            if (thisChild.getY() != newY) {
                                // re-sticking view at new pos
                                if (animate) {
                                    thisChild.animate().y(newY).setDuration(200).start();
                                } else {
                                    thisChild.setY(newY);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void addLayerObject(String reference, History.ComponentType type) {
        // Full width minus side margins, with a fixed height; the vertical position is assigned
        // afterwards by reArrangeLayers.
        FrameLayout.LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        param.gravity = Gravity.CENTER_HORIZONTAL;
        param.leftMargin = param.rightMargin = horizontalMargin;
        LayerObject layerObject = new LayerObject(getContext(), reference, type, selectionMode);
        layerObject.setLayerActionListener(this);
        addView(layerObject, param);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (isInEditMode()) {
                setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            ScrollView mainContent = MainActivity.helperClass.getLayerHolderScroll();
            // Height is rows*(height+verticalMargin)+verticalMargin, but never less than the
            // scroll view's height, so the stack fills the visible area and can scroll when it
            // grows past it.
            setMeasuredDimension(widthMeasureSpec, Math.max((getChildCount() * (height + verticalMargin)) + verticalMargin, (mainContent != null ? mainContent.getHeight() : 0)));
        } catch (Exception e) {
            // If anything above throws, the default FrameLayout measurement is used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void dragLayerFinish(LayerObject layerObject) {
        // is there a new position for this thing
        textContainer tc = MainActivity.helperClass.getTextContain();
        int target_order_index = (tc.getChildCount() - 1);
        // this gives us estimated position
        int reorder = target_order_index - ((int)Math.floor((layerObject.getY() - verticalMargin)/(height + verticalMargin) + .5f));
        reorder = Math.max(0, reorder); // must not be below 0

        // The row's text object is passed when present, otherwise its shape object.
        tc.setObjectIdInLayout(layerObject.reference, (layerObject.referencedText != null ? layerObject.referencedText : layerObject.referencedShape), reorder, true);
    }

    @Override
    public void clickedEditButton(LayerObject layerObject, History.ComponentType componentType, Rect buttonBounds) {
        if (buttonsListener != null) {
            buttonsListener.clickedQuickEditLayers(layerObject, componentType, buttonBounds);
        }
    }

    @Override
    public void deleteMyView(View viewToDelete) {
        removeView(viewToDelete);
        // Closes the gap left by the removed row.
        reArrangeLayers(false);
    }

    @Override
    public void objectCountChanged() {
        if (enabled) {
            // While disabled, count changes are ignored and the stack is not rebuilt.
            populateLayers();
        }
    }

    @Override
    public void objectZChange() {
        // Only the order changed, so the existing rows glide to their new slots instead of being
        // rebuilt.
        reArrangeLayers(true);
    }

    public void enable() {
        // Rows start out of selection mode each time the stack is enabled or disabled.
        selectionMode = false;
        enabled = true;
        populateLayers();
    }

    public void disable() {
        selectionMode = false;
        removeAllViews();
        enabled = false;
    }

    public interface OnButtonsListener {
        void clickedQuickEditLayers(View layerObject, History.ComponentType componentType, Rect buttonBounds);
    }
}

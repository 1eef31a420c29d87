/*
 * Keeps the canvas's editable text and shape layers as child views, indexes them in two
 * integer-keyed maps alongside the child order, and routes touches, selection, z-order, deletion,
 * undo restoration and group transforms through them. Touches reach onTouchEvent, are offered to
 * children from the top down, and a child's selection callback returns through onEvent_SelectText
 * or onEvent_SelectShape into selectTextId and selectShapeId. Each of those select paths first
 * clears the other kind, so these calls never leave a text and a shape selected together.
 * History-relevant changes go to an OnSelectionChangedListener, while changes to view count or
 * order go to an OnLayersListener.
 */
package com.ixritec.imageartlab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.ShapeObject.DrawingPanelRenderer;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.undo.History;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements both component listener interfaces so that every text and shape it creates can report
 * taps, double taps and geometry edits back to this container.
 */
public class textContainer extends RelativeLayout implements TextComponent.OnSelectEventListener, ShapeComponent.OnSelectEventListener_shape {

    /**
     * Last map key handed out to a text; starts at -1, so the first text gets key 0. resetAll sets
     * it back to -1, and keys are otherwise never reused.
     */
    int lastInserted = -1;
    /**
     * Last map key handed out to a shape; it starts at -1 and is advanced by the shape-creating
     * methods.
     */
    int lastInserted_shape = -1;
    /**
     * Scratch values written by relativePosObjects while aligning; only that method reads them
     * back.
     */
    float leftOffset;
    float objectRight;
    float objectBottom;
    float containerWidth;
    float containerHeight;
    /**
     * One-shot flag: when true, the next real size change rescales every object in onSizeChanged
     * and then clears it.
     */
    public boolean willResize;

    /**
     * Map key of the selected text, or -1 when none is selected; selectTextId is the only place
     * that assigns it after creation.
     */
    public int curr_id = -1;
    public int curr_id_shape = -1;

    /**
     * Key is the id also stored in the component's assigned_id_shape, which lets selection compare
     * map keys with component ids.
     */
    public Map<Integer, ShapeComponent> shapes = new HashMap<>();
    public Map<Integer, TextComponent> texts = new HashMap<>();
    /**
     * Child index (not a map key) of the view that accepted the current gesture's ACTION_DOWN, or
     * -1 when no child took it.
     */
    int touchDownId = -1;
    private Context mContext;
    OnSelectionChangedListener mSelectionListener;
    OnLayersListener layersListener;

    public textContainer(Context context) {
        super(context);
        // Disables clipping so children that are moved or rotated past the container's edges still
        // draw fully.
        setClipChildren(false);
        setLayerType(View.LAYER_TYPE_NONE, null);
        // Enables the drawing cache on this container, in addition to the manual off-screen render
        // that mergeObjects uses.
        setDrawingCacheEnabled(true);
        mContext = context;
    }

    /**
     * Removes every child view and empties both maps, then resets the counters and selections to
     * -1 so new keys start again at 0. No per-object delete callbacks are sent.
     */
    public void resetAll() {
        removeAllViews();
        texts.clear();
        shapes.clear();
        lastInserted = -1;
        curr_id = -1;
        lastInserted_shape = -1;
        curr_id_shape = -1;
    }

    /**
     * Forwards the render flag and scale to every component; mergeObjects turns it on with factor
     * 2 before drawing off-screen and back off with 1 afterwards.
     */
    public void setRenderMode(boolean render, float scale) {
        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            shapes.get(entry.getKey()).setRenderMode(render, scale);
        }
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            texts.get(entry.getKey()).setRenderMode(render, scale);
        }
    }

    /**
     * Text wins when both ids are set; null means nothing is selected.
     */
    public History.ComponentType getCurrentSelectedType() {
        if (curr_id != -1) {
            return History.ComponentType.text;
        } else if (curr_id_shape != -1) {
            return History.ComponentType.shape;
        }
        return null;
    }

    public void setSelectionListener(OnSelectionChangedListener listener) {
        mSelectionListener = listener;
    }


    /**
     * Gestures are sticky: the child chosen on ACTION_DOWN receives every later move, and the UP
     * or CANCEL, even if the finger leaves it. Always returns true so this container keeps
     * receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {

            // Records which child, if any, claimed the touch; later events are sent only to that
            // child.
            touchDownId = passEventToAll(event);

        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // A gesture that began on empty space clears both selections when it ends.
            if (touchDownId == -1) {
                clickedNothing();
                try {
                    // The catch also absorbs the exception raised when no selection listener has
                    // been set.
                    mSelectionListener.onNothingClicked();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                passEventTo(event, touchDownId);
            }
            // Reset so the next gesture starts with no target.
            touchDownId = -1;
        } else {
            passEventTo(event, touchDownId);
        }
        return true;
    }

    /**
     * id is a child index; anything out of range, including -1, makes the event a no-op. The event
     * is wrapped so coordinates are expressed relative to that child.
     */
    private void passEventTo(MotionEvent event, int id) {
        if (id >= 0 && id < getChildCount()) {
            CustomMotionEvent cme = new CustomMotionEvent(event, getChildAt(id));
            ((AbstractComponent) getChildAt(id)).OnCustomTouchEvent(cme);
        }
    }

    /**
     * Walks children from the highest index (drawn last, so on top) down to 0 and returns the
     * first index whose handler returns true. One CustomMotionEvent is reused by re-basing it onto
     * each child. Example: with three children where only child 1 accepts, it tries 2, then 1, and
     * returns 1.
     */
    private int passEventToAll(MotionEvent event) {
        CustomMotionEvent cme = new CustomMotionEvent();

        for (int i = getChildCount() - 1; i >= 0; i--) {
            cme.updateWith(event, getChildAt(i));
            if (((AbstractComponent) getChildAt(i)).OnCustomTouchEvent(cme)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Passing -1 deselects every object of both kinds and fires both selection-changed callbacks
     * with false.
     */
    private void clickedNothing() {
        selectTextId(-1);
        selectShapeId(-1);
    }

    /**
     * Does nothing when no text is selected, and skips the update when the text is unchanged.
     */
    public void editCurrentText(String newText) {
        if (curr_id != -1) {
            if (!texts.get(curr_id).returnText().equals(newText)) {
                texts.get(curr_id).setText(newText, true);
            }
        }
    }

    /**
     * Creates a text at the current view origin, makes it the only selection and returns its
     * random five-character reference, which history and lookups use to find it later. The map key
     * is advanced before use, so after resetAll the first text gets key 0.
     */
    public String addNewText(int textType) {
        lastInserted = lastInserted + 1;
        String reference = commonFuncs.getRandomString(5);
        TextComponent tag = new TextComponent(getContext(), textType, reference);
        texts.put(lastInserted, tag);
        tag.assigned_id = lastInserted;

        // The shape selection is cleared before the new text is selected, so only the new text
        // ends up selected.
        selectShapeId(-1);
        selectTextId(lastInserted);
        // The listener is attached before the view is added, so taps on the new text reach this
        // container from the start.
        tag.setTouchEventListener(this);

        PointF vPos = MainActivity.helperClass.getViewOrigin();
        tag.setX(vPos.x);
        tag.setY(vPos.y);
        // This addView overload reaches the overridden three-argument addView, which notifies the
        // layers listener.
        addView(tag);
        if (mSelectionListener != null) {
            mSelectionListener.onTextCreate(reference);
        }
        return reference;
    }

    /**
     * When moveToOrigin is true, x and y are ignored and the shape goes to the view origin. width
     * and height go to the component constructor, and a wrap-content layout lets it size itself.
     */
    public String addNewShape(int shapeType, ImageSource src, boolean moveToOrigin, float x, float y, float width, float height) {
        // Postfix increment: Utils.lastindex gets the old value and the counter advances by one,
        // e.g. -1 becomes 0 for the first shape after reset.
        Utils.lastindex = lastInserted_shape++;
        String reference = commonFuncs.getRandomString(5);
        ShapeComponent tag = new ShapeComponent(mContext, shapeType, src, width, height, reference);
        // Stored under the new counter value, which is also written into the component so
        // selection by id matches the map key.
        shapes.put(lastInserted_shape, tag);
        tag.assigned_id_shape = lastInserted_shape;

        selectTextId(-1);
        selectShapeId(lastInserted_shape);
        tag.setTouchEventListener(this);

        if (moveToOrigin) {
            PointF vPos = MainActivity.helperClass.getViewOrigin();
            tag.setX(vPos.x);
            tag.setY(vPos.y);
        } else {
            tag.setX(x);
            tag.setY(y);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addView(tag, params);
        if (mSelectionListener != null) {
            mSelectionListener.onShapeCreate(reference);
        }
        return reference;
    }

    /**
     * Returns the selected text if one is set, otherwise the selected shape, otherwise null.
     */
    public AbstractComponent getSelectedComponent() {
        if (curr_id != -1) {
            return texts.get(curr_id);
        }
        return getCurrentShape();
    }

    public ShapeComponent getCurrentShape() {
        if (curr_id_shape != -1) {
            return shapes.get(curr_id_shape);
        } else {
            return null;
        }
    }

    /**
     * Falls back to map key 0 when nothing is selected, so it can return null even when the map is
     * not empty if key 0 is no longer present.
     */
    private ShapeComponent getCurrentOrFirstShape() {
        if (shapes.size() <= 0) {
            return null;
        }
        int indx;
        if (curr_id_shape != -1) {
            indx = curr_id_shape;
        } else {
            indx = 0;
        }
        return shapes.get(indx);
    }

    private TextComponent getCurrentOrFirstText() {
        if (texts.size() <= 0) {
            return null;
        }
        int indx;
        if (curr_id != -1) {
            indx = curr_id;
        } else {
            indx = 0;
        }
        return texts.get(indx);
    }

    public TextComponent getCurrentText() {
        if (curr_id != -1) {
            return texts.get(curr_id);
        } else {
            return null;
        }
    }

    /**
     * Replaces the selected shape's image only when src.checkValid() passes and a shape is
     * selected. With scale false, the axis factors passed on are forced to 1 and 1.
     */
    public void editCurrShape(int resourceId, ImageSource src, boolean scale, int xscale, int yscale) {
        if (src.checkValid()) {
            if (curr_id_shape != -1) {
                if (!scale) {
                    xscale = 1;
                    yscale = 1;
                }
                // image has to be reloaded
                shapes.get(curr_id_shape).resetCropPortion();
                shapes.get(curr_id_shape).editSrc(resourceId, src, scale, xscale, yscale);
            }
        }
    }

    /**
     * Saves every text and shape child in view order under keys made from the kind and the child
     * index, e.g. "text0" and "shape1", and stores the ordered key list next to the bundle.
     * Children of other types are skipped. An empty scene is marked with the objectsSkipEmpty
     * flag.
     */
    public void bundleObjects(Bundle saveBundle) {
        Bundle objectsBundle = new Bundle();
        ArrayList<String> objectsIds = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextComponent) {
                TextComponent tag = (TextComponent) getChildAt(i);
                objectsBundle.putBundle("text" + String.valueOf(i), tag.saveToBundle());
                objectsIds.add("text" + String.valueOf(i));
            } else if (getChildAt(i) instanceof ShapeComponent) {
                ShapeComponent tag = (ShapeComponent) getChildAt(i);
                objectsBundle.putBundle("shape" + String.valueOf(i), tag.saveToBundle());
                objectsIds.add("shape" + String.valueOf(i));
            }
        }
        if (objectsIds.isEmpty()) {
            objectsBundle.putBoolean("objectsSkipEmpty", true);
        }
        saveBundle.putBundle("objectsBundle", objectsBundle);
        saveBundle.putStringArrayList("objectsIds", objectsIds);
    }

    /**
     * Rebuilds components from the bundles saved by bundleObjects, in list order, without
     * selecting any of them. A null list does nothing. Keys holding "shape" are tested first, and
     * any key matching neither word is skipped.
     */
    public void recreateObjects(Bundle objectsBundle, ArrayList<String> objectsIds) {
        if (objectsIds != null) {
            for (String objectId : objectsIds) {
                if (objectId.contains("shape")) {
                    // Utils.lastindex takes the value before the postfix increment, and the next
                    // line advances the counter again, so each shape's key is two above the
                    // previous one, e.g. -1 becomes 1.
                    Utils.lastindex = lastInserted_shape++;
                    lastInserted_shape = lastInserted_shape + 1;
                    String reference = commonFuncs.getRandomString(5);
                    // Fresh references are generated, so references held by an older history do
                    // not match the recreated objects.
                    ShapeComponent tag = new ShapeComponent(mContext, objectsBundle.getBundle(objectId), false, reference);
                    shapes.put(lastInserted_shape, tag);
                    tag.assigned_id_shape = lastInserted_shape;
                    tag.setTouchEventListener(this);

                    // The position in the saved list is the original child index; since objects
                    // are re-added in that order, it equals the current child count, and each view
                    // is appended where it was.
                    addView(tag, objectsIds.indexOf(objectId));

                } else if (objectId.contains("text")) {
                    lastInserted = lastInserted + 1;
                    String reference = commonFuncs.getRandomString(5);
                    TextComponent tag = new TextComponent(getContext(), objectsBundle.getBundle(objectId), false, reference);
                    texts.put(lastInserted, tag);
                    tag.assigned_id = lastInserted;
                    tag.setTouchEventListener(this);
                    addView(tag, objectsIds.indexOf(objectId));
                }
            }
        }
    }

    /**
     * Requires curr_id to name an existing text, otherwise tag is null here. The listener gets the
     * index from before the move so that the move can be reverted later.
     */
    public void moveCurrTextToFront() {
        TextComponent tag = texts.get(curr_id);
        if (mSelectionListener != null) {
            mSelectionListener.onObjectZChanged(tag.reference, indexOfChild(tag));
        }
        // bringToFront moves the view to the last child index, which draws it on top and lets it
        // take touches first in passEventToAll.
        tag.bringToFront();
        if (layersListener != null) {
            layersListener.objectZChange();
        }
        invalidate();
    }

    /**
     * Same as moveCurrTextToFront for the selected shape; it needs curr_id_shape to name an
     * existing shape.
     */
    public void moveCurrShapeToFront() {
        ShapeComponent tag = shapes.get(curr_id_shape);
        if (mSelectionListener != null) {
            mSelectionListener.onObjectZChanged(tag.reference, indexOfChild(tag));
        }
        tag.bringToFront();
        if (layersListener != null) {
            layersListener.objectZChange();
        }
        invalidate();
    }

    /**
     * Reports the current index, then moves the selected text to child index 0 so it draws beneath
     * all others and is tested last for touches.
     */
    public void moveCurrTextToBack() {
        if (curr_id != -1) {
            TextComponent tag = texts.get(curr_id);
            int childIndex = indexOfChild(tag);
            if (mSelectionListener != null) {
                mSelectionListener.onObjectZChanged(tag.reference, indexOfChild(tag));
            }
            if (childIndex > 0) {
                // Detach and attach reorder the child without a full remove and add, so
                // objectCountChanged is not fired and only objectZChange is. A text already at
                // index 0 is not moved.
                detachViewFromParent(childIndex);
                attachViewToParent(tag, 0, tag.getLayoutParams());
            }
            if (layersListener != null) {
                layersListener.objectZChange();
            }
            invalidate();
        }
    }

    /**
     * Shape counterpart of moveCurrTextToBack; it is a no-op when no shape is selected.
     */
    public void moveCurrShapeToBack() {
        if (curr_id_shape != -1) {
            ShapeComponent tag = shapes.get(curr_id_shape);
            int childIndex = indexOfChild(tag);
            if (mSelectionListener != null) {
                mSelectionListener.onObjectZChanged(tag.reference, indexOfChild(tag));
            }
            if (childIndex > 0) {
                detachViewFromParent(childIndex);
                attachViewToParent(tag, 0, tag.getLayoutParams());
            }
            if (layersListener != null) {
                layersListener.objectZChange();
            }
            invalidate();
        }
    }

    /**
     * Moves tag to the given child index if the index is in range. The previous index is sent to
     * the selection listener only when calledByHistory is true; undoObjectZChange passes false so
     * that restoring an order does not log a new change.
     */
    public void setObjectIdInLayout(String reference, View tag, int index, boolean calledByHistory) {
        if (index >= 0 && index < getChildCount()) {
            if (calledByHistory) {
                int childIndex = indexOfChild(tag);
                if (mSelectionListener != null) {
                    mSelectionListener.onObjectZChanged(reference, childIndex);
                }
            }
            // Detaching first means index refers to the child list without tag, e.g. moving the
            // child at 0 to index 2 among four children leaves it third.
            detachViewFromParent(tag);
            attachViewToParent(tag, index, tag.getLayoutParams());
            invalidate();
            if (layersListener != null) {
                layersListener.objectZChange();
            }
        }
    }

    /**
     * Rescales objects only when willResize is set and the size actually changed, then clears the
     * flag so later layout passes leave positions alone.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            if (willResize) {
                for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
                    shapes.get(entry.getKey()).rearrange(w, h, oldw, oldh);
                }
                for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
                    texts.get(entry.getKey()).rearrange(w, h, oldw, oldh);
                }
                willResize = false;
            }
        }
    }


    /**
     * Duplicates the selected shape from its saved bundle and places the copy at the view origin
     * as the only selection. Requires curr_id_shape to name an existing shape.
     */
    public void copyCurrentShape() {
        // As in recreateObjects, the counter advances twice, so the copy's key is two above the
        // previous last key.
        Utils.lastindex = lastInserted_shape++;
        lastInserted_shape = lastInserted_shape + 1;
        String reference = commonFuncs.getRandomString(5);
        // The true argument is passed for copies, whereas restores from bundles pass false.
        ShapeComponent currShape = new ShapeComponent(mContext, shapes.get(curr_id_shape).saveToBundle(), true, reference);
        shapes.put(lastInserted_shape, currShape);
        currShape.assigned_id_shape = lastInserted_shape;
        selectTextId(-1);
        selectShapeId(lastInserted_shape);
        currShape.setTouchEventListener(this);
        PointF vPos = MainActivity.helperClass.getViewOrigin();
        currShape.setX(vPos.x);
        currShape.setY(vPos.y);
        addView(currShape);
        if (mSelectionListener != null) {
            mSelectionListener.onShapeCreate(reference);
        }
    }

    /**
     * Duplicates the selected text at the view origin, selects only the copy and reports it as a
     * newly created text. Requires curr_id to name an existing text.
     */
    public void copyCurrentText() {
        lastInserted = lastInserted + 1;
        String reference = commonFuncs.getRandomString(5);
        TextComponent newTag = new TextComponent(getContext(), texts.get(curr_id).saveToBundle(), true, reference);
        texts.put(lastInserted, newTag);
        newTag.assigned_id = lastInserted;

        selectShapeId(-1);
        selectTextId(lastInserted);
        newTag.setTouchEventListener(this);

        PointF vPos = MainActivity.helperClass.getViewOrigin();
        newTag.setX(vPos.x);
        newTag.setY(vPos.y);
        addView(newTag);
        if (mSelectionListener != null) {
            mSelectionListener.onTextCreate(reference);
        }
    }


    /**
     * Reports the shape's saved state, child index and reference to the listener before removal,
     * so a delete can be undone back at the same depth. Clears the selection if the removed shape
     * was selected.
     */
    private void removeShape(int scanID, boolean calledByHistory) {
        if (scanID != -1) {
            if (mSelectionListener != null) {
                ShapeComponent tag = shapes.get(scanID);
                mSelectionListener.onShapeDelete(tag.saveToBundle(), indexOfChild(tag), tag.reference);
            }
            // calledByHistory picks between notifying and silent removal in removeView(View,
            // boolean).
            removeView(shapes.get(scanID), calledByHistory);
            shapes.remove(scanID);
            if (scanID == curr_id_shape) {
                selectShapeId(-1);
            }
        }
    }

    /**
     * Text counterpart of removeShape. The bundle is captured while the view is still attached, so
     * indexOfChild still returns its position.
     */
    private void removeText(int scanID, boolean calledByHistory) {
        if (scanID != -1) {
            if (mSelectionListener != null) {
                TextComponent tag = texts.get(scanID);
                mSelectionListener.onTextDelete(tag.saveToBundle(), indexOfChild(tag), tag.reference);
            }

            removeView(texts.get(scanID), calledByHistory);
            texts.remove(scanID);
            if (scanID == curr_id) {
                selectTextId(-1);
            }
        }
    }

    /**
     * Passing true makes the removal notify the layers listener right away.
     */
    private void removeCurrentShape() {
        removeShape(curr_id_shape, true);
    }

    private void removeCurrent() {
        removeText(curr_id, true);
    }

    /**
     * Returns "0" when nothing is selected, and text takes precedence over shape.
     */
    public String getSelectedReference() {
        if (curr_id != -1) {
            return texts.get(curr_id).reference;
        } else if (curr_id_shape != -1) {
            return shapes.get(curr_id_shape).reference;
        }
        return "0";
    }

    /**
     * Finds the text or shape whose reference matches and selects it, clearing the other kind. A
     * reference that matches nothing clears both selections. Both select calls always run, so both
     * listener callbacks fire.
     */
    public void selectByReference(String reference) {
        int newTextId = -1, newShapeId = -1;
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            int key = entry.getKey();
            if (texts.get(key).reference.equals(reference)) {
                newTextId = texts.get(key).assigned_id;
                break;
            }
        }

        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            int key = entry.getKey();
            if (shapes.get(key).reference.equals(reference)) {
                newShapeId = shapes.get(key).assigned_id_shape;
                break;
            }
        }
        selectShapeId(newShapeId);
        selectTextId(newTextId);
    }

    @SuppressWarnings("unused")
    private void msg(String txt) {
        Toast.makeText(this.getContext(), txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes whichever object is selected, checking text first; nothing happens when neither is
     * selected.
     */
    public void removeCurrentObject() {
        if (curr_id != -1) {
            removeCurrent();
        } else if (curr_id_shape != -1) {
            removeCurrentShape();
        }
    }

    /**
     * -1 clears every text's selection. Any other id selects that text and deselects the rest,
     * toggling only views whose state differs. curr_id is set only if the key exists, so an
     * unknown id leaves no text selected, and the listener always hears the result.
     */
    public void selectTextId(int scanID) {
        if (scanID == -1) {
            for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
                int key = entry.getKey();
                if (texts.get(key).isSelected()) {
                    texts.get(key).toggleSelect(false);
                }
            }
        } else {
            for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
                int key = entry.getKey();
                if (key == scanID) {
                    // per attivarlo
                    if (!texts.get(key).isSelected()) {
                        texts.get(key).toggleSelect(true);
                    }
                } else {
                    // disattiva altre
                    if (texts.get(key).isSelected()) {
                        texts.get(key).toggleSelect(false);
                    }
                }
            }
        }
        // se indice esiste lo attiva, altrimenti ricade su niente
        if (texts.containsKey(scanID)) {
            curr_id = scanID;
        } else {
            curr_id = -1;
        }
        if (mSelectionListener != null) {
            mSelectionListener.onTextSelectionChanged(curr_id == -1 ? false : true);
        }
    }

    /**
     * postInvalidate queues a redraw for each component and may be called from a non-UI thread.
     */
    public void redrawAll() {
        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            int key = entry.getKey();
            shapes.get(key).postInvalidate();
        }
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            int key = entry.getKey();
            texts.get(key).postInvalidate();
        }
    }

    /**
     * Shape twin of selectTextId. The listener also gets the selected shape's type, or 0 when no
     * shape is selected.
     */
    public void selectShapeId(int scanID) {
        if (scanID == -1) {
            for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
                int key = entry.getKey();
                if (shapes.get(key).isSelected()) {
                    shapes.get(key).toggleSelect(false);
                }
            }
        } else {
            for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
                int key = entry.getKey();
                if (key == scanID) {

                    // per attivarlo
                    if (!shapes.get(key).isSelected()) {
                        shapes.get(key).toggleSelect(true);
                    }
                } else {
                    // disattiva altre
                    if (shapes.get(key).isSelected()) {
                        shapes.get(key).toggleSelect(false);
                    }
                }
            }
        }
        // se indice esiste lo attiva, altrimenti ricade su niente
        if (shapes.containsKey(scanID)) {
            curr_id_shape = scanID;
        } else {
            curr_id_shape = -1;
        }
        if (mSelectionListener != null) {
            int shapeType = 0;
            if (curr_id_shape != -1) {
                shapeType = shapes.get(curr_id_shape).getShapeType();
            }
            mSelectionListener.onShapeSelectionChanged(curr_id_shape == -1 ? false : true, shapeType);
        }
    }

    /**
     * Called by a TextComponent when tapped. objectTouch is sent first, then shapes are cleared
     * before the text is selected, so the final text callback reports true.
     */
    @Override
    public void onEvent_SelectText(int id) {
        if (mSelectionListener != null) {
            mSelectionListener.objectTouch();
        }
        selectShapeId(-1);
        selectTextId(id);
    }

    @Override
    public void onEvent_doubleTapText() {
        if (mSelectionListener != null) {
            mSelectionListener.onTextDoubleTap();
        }
    }

    @Override
    public void onEvent_TextGeometryChanged(Bundle oldGeometry, String reference) {
        if (mSelectionListener != null) {
            mSelectionListener.onTextGeometryChanged(oldGeometry, reference);
        }
    }

    /**
     * Called by a ShapeComponent when tapped; texts are cleared before the shape is selected.
     */
    @Override
    public void onEvent_SelectShape(int id) {
        if (mSelectionListener != null) {
            mSelectionListener.objectTouch();
        }
        selectTextId(-1);
        selectShapeId(id);
    }

    /**
     * Passes the geometry from before the edit on to the selection listener, which can store it
     * for undo.
     */
    @Override
    public void onEvent_ShapeGeometryChanged(Bundle oldGeometry, String reference) {
        if (mSelectionListener != null) {
            mSelectionListener.onShapeGeometryChanged(oldGeometry, reference);
        }
    }

    /**
     * Texts are searched first, so when a text and a shape share a reference the text is returned.
     */
    public View getObjectByRef(String reference) {
        View textTag = getTextByRef(reference);
        if (textTag == null) {
            textTag = getShapeByRef(reference);
        }
        return textTag;
    }

    /**
     * Linear search by reference using commonFuncs.compareStrings; returns null when nothing
     * matches.
     */
    public ShapeComponent getShapeByRef(String reference) {
        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            int key = entry.getKey();
            if (commonFuncs.compareStrings(shapes.get(key).reference, reference)) {
                return shapes.get(key);
            }
        }
        return null;
    }

    public TextComponent getTextByRef(String reference) {
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            int key = entry.getKey();
            if (commonFuncs.compareStrings(texts.get(key).reference, reference)) {
                return texts.get(key);
            }
        }
        return null;
    }

    /**
     * Removes the text created under reference and clears the selection if it was selected. The
     * loop breaks right after removing from the map, so iteration does not continue over the
     * changed entry set.
     */
    public void undoCreateText(String reference) {

        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            int key = entry.getKey();
            if (texts.get(key).reference.equals(reference)) {
                // The one-argument removeView notifies the layers listener, and no delete callback
                // is sent, so undoing a creation does not log a deletion.
                removeView(texts.get(key));
                texts.remove(texts.get(key).assigned_id);
                if (key == curr_id) {
                    selectTextId(-1);
                }
                break;
            }
        }
    }

    /**
     * Restores an object's previous child index without reporting the move, e.g. a text that was
     * at index 1 before moveCurrTextToFront returns to index 1.
     */
    public void undoObjectZChange(String reference, int index) {
        View tempTag = getObjectByRef(reference);
        if (tempTag != null && index > -1) {
            setObjectIdInLayout(reference, tempTag, index, false);
        }
    }

    /**
     * Shape counterpart of undoCreateText; it removes the first shape with that reference and then
     * stops.
     */
    public void undoCreateShape(String reference) {

        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            int key = entry.getKey();
            if (shapes.get(key).reference.equals(reference)) {
                removeView(shapes.get(key));
                shapes.remove(shapes.get(key).assigned_id_shape);
                if (key == curr_id_shape) {
                    selectShapeId(-1);
                }
                break;
            }
        }
    }

    /**
     * Recreates a deleted text from its bundle under its old reference, so later history entries
     * still find it, and selects it. index -1 appends it on top, while any other value inserts it
     * back at that depth.
     */
    public void undoDeleteText(Bundle b, int index, String reference) {
        lastInserted = lastInserted + 1;
        TextComponent tag = new TextComponent(getContext(), b, false, reference);
        texts.put(lastInserted, tag);
        tag.assigned_id = lastInserted;
        tag.setTouchEventListener(this);
        selectShapeId(-1);
        selectTextId(lastInserted);
        if (index != -1) {
            addView(tag, index);
        } else {
            addView(tag);
        }
    }

    /**
     * Shape counterpart of undoDeleteText. Its id counter advances twice, like in the other
     * bundle-restore paths.
     */
    public void undoDeleteShape(Bundle b, int index, String reference) {
        Utils.lastindex = lastInserted_shape++;
        lastInserted_shape = lastInserted_shape + 1;
        ShapeComponent tag = new ShapeComponent(mContext, b, false, reference);
        shapes.put(lastInserted_shape, tag);
        tag.assigned_id_shape = lastInserted_shape;
        tag.setTouchEventListener(this);
        selectTextId(-1);
        selectShapeId(lastInserted_shape);

        if (index != -1) {
            addView(tag, index);
        } else {
            addView(tag);
        }
    }


    public void setLayersListener(OnLayersListener listener) {
        layersListener = listener;
    }

    /**
     * Removes each reference silently, then sends a single objectCountChanged, so a batch causes
     * one layers refresh rather than one per object.
     */
    public void removeObjectsByReferences(ArrayList<String> references) {
        if (references != null && references.size() > 0) {
            for (String reference : references) {
                // The unspecified type searches texts and then shapes.
                removeObjectByReference(History.ComponentType.unspecified, reference, false);
            }
        }
        if (layersListener != null) {
            layersListener.objectCountChanged();
        }
    }

    /**
     * Removes the first text, or failing that the first shape, whose reference matches, limited by
     * type. notify controls the layers callback. The delete callback with the object's bundle is
     * sent whenever a selection listener is set.
     */
    public void removeObjectByReference(History.ComponentType type, String reference, boolean notify) {
        if (type == History.ComponentType.unspecified || type == History.ComponentType.text) {
            for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
                int key = entry.getKey();
                if (texts.get(key).reference.equals(reference)) {
                    removeText(key, notify);
                    // Returning here skips the shape search once a text has matched.
                    return;
                }
            }
        }
        if (type == History.ComponentType.unspecified || type == History.ComponentType.shape) {
            for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
                int key = entry.getKey();
                if (shapes.get(key).reference.equals(reference)) {
                    removeShape(key, notify);
                    break;
                }
            }
        }
    }

    /**
     * notify true goes through the overridden removeView, which fires objectCountChanged, while
     * false calls the ViewGroup version and sends nothing.
     */
    public void removeView(View view, boolean notify) {
        if (notify) {
            removeView(view);
        } else {
            super.removeView(view);
        }
    }

    /**
     * Every normal removal of a child reports a count change to the layers listener.
     */
    @Override
    public void removeView(View view) {
        super.removeView(view);
        if (layersListener != null) {
            layersListener.objectCountChanged();
        }
    }

    /**
     * The shorter ViewGroup addView overloads end up here, so every added component reports a
     * count change.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (layersListener != null) {
            layersListener.objectCountChanged();
        }
    }

    /**
     * Averages the pivot points, in container coordinates, of all objects whose reference is
     * listed. Example: centres (0,0) and (10,20) give (5,10). If nothing matches, count stays 0
     * and the float division gives NaN for both coordinates.
     */
    public PointF computeObjectsCenter(ArrayList<String> references) {
        float totalX = 0;
        float totalY = 0;
        int count = 0;
        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            int key = entry.getKey();
            if (references.contains(shapes.get(key).reference)) {
                totalX += shapes.get(key).getPivotX() + shapes.get(key).getX();
                totalY += shapes.get(key).getPivotY() + shapes.get(key).getY();
                count++;
            }
        }
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            int key = entry.getKey();
            if (references.contains(texts.get(key).reference)) {
                totalX += texts.get(key).getPivotX() + texts.get(key).getX();
                totalY += texts.get(key).getPivotY() + texts.get(key).getY();
                count++;
            }
        }
        return new PointF(totalX / count, totalY / count);
    }

    /**
     * Pivot is relative to the view, so adding its position gives the point the view rotates and
     * scales about, in container coordinates.
     */
    public PointF getGlobalCenter(View vw) {
        return new PointF(vw.getX() + vw.getPivotX(), vw.getY() + vw.getPivotY());
    }


    /**
     * Rotates each listed object by angDelta degrees about itself and about the group's shared
     * centre, computed once before anything moves. Example: centre (0,0), object centre (10,0),
     * angDelta 90 gives theta of pi/2 and distance 10, so the new centre is (0,10).
     */
    public void rotateObjects(ArrayList<String> references, int angDelta) {
        PointF barycentre = this.computeObjectsCenter(references);
        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            ShapeComponent vw = shapes.get(entry.getKey());
            if (references.contains(vw.reference)) {
                // The object's own angle is increased first; its centre is then read and orbited
                // around the barycentre by the same angle.
                vw.rotateShape(vw.angle + angDelta);

                PointF objPos = this.getGlobalCenter(vw);

                float theta = (float) (Math.toRadians(angDelta) + Math.atan2(objPos.y - barycentre.y, objPos.x - barycentre.x));
                double d = commonFuncs.dist(objPos, barycentre);
                // Subtracting the pivot turns the target centre back into the view's top-left
                // position.
                vw.setX((float) (barycentre.x + d * Math.cos(theta) - vw.getPivotX()));
                vw.setY((float) (barycentre.y + d * Math.sin(theta) - vw.getPivotY()));
            }
        }
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            TextComponent vw = texts.get(entry.getKey());
            if (references.contains(vw.reference)) {
                vw.rotateText(vw.angle + angDelta);
                PointF objPos = this.getGlobalCenter(vw);

                float theta = (float) (Math.toRadians(angDelta) + Math.atan2(objPos.y - barycentre.y, objPos.x - barycentre.x));
                double d = commonFuncs.dist(objPos, barycentre);
                vw.setX((float) (barycentre.x + d * Math.cos(theta) - vw.getPivotX()));
                vw.setY((float) (barycentre.y + d * Math.sin(theta) - vw.getPivotY()));
            }
        }
    }

    // hide o lock
    public void hideLockObjects(ArrayList<String> references, boolean hide) {
        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            ShapeComponent vw = shapes.get(entry.getKey());
            if (references.contains(vw.reference)) {
                if (hide) {
                    vw.setHidden(!vw.isHidden());
                } else {
                    vw.setLocked(!vw.isLocked());
                }
            }
        }
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            TextComponent vw = texts.get(entry.getKey());
            if (references.contains(vw.reference)) {
                if (hide) {
                    vw.setHidden(!vw.isHidden());
                } else {
                    vw.setLocked(!vw.isLocked());
                }
            }
        }
    }

    /**
     * Moves every listed object by the same offset in container pixels; references that match
     * nothing are ignored.
     */
    public void positionObjects(ArrayList<String> references, final float dx, final float dy) {
        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            ShapeComponent vw = shapes.get(entry.getKey());
            if (references.contains(vw.reference)) {
                vw.setX(vw.getX() + dx);
                vw.setY(vw.getY() + dy);
            }
        }
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            TextComponent vw = texts.get(entry.getKey());
            if (references.contains(vw.reference)) {
                vw.setX(vw.getX() + dx);
                vw.setY(vw.getY() + dy);
            }
        }
    }

    /**
     * Scales the listed objects by factor about their shared centre: each centre's distance from
     * it is multiplied, and each object is also scaled in place. Example: barycentre (100,100),
     * centre (150,100), factor 2 moves the centre to (200,100). Shapes are moved before scaling,
     * while texts are scaled first and their centre is read afterwards.
     */
    public void scaleObjects(ArrayList<String> references, float factor) {
        PointF barycentre = this.computeObjectsCenter(references);
        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            ShapeComponent vw = shapes.get(entry.getKey());
            if (references.contains(vw.reference)) {
                PointF objPos = this.getGlobalCenter(vw);
                float deltaX = (objPos.x - barycentre.x) * factor;
                float deltaY = (objPos.y - barycentre.y) * factor;
                vw.setX(barycentre.x + deltaX - vw.getPivotX());
                vw.setY(barycentre.y + deltaY - vw.getPivotY());
                vw.relativeScale(factor);
            }
        }
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            TextComponent vw = texts.get(entry.getKey());
            if (references.contains(vw.reference)) {
                vw.relativeScale(factor);
                PointF objPos = this.getGlobalCenter(vw);
                float deltaX = (objPos.x - barycentre.x) * factor;
                float deltaY = (objPos.y - barycentre.y) * factor;
                vw.setX(barycentre.x + deltaX - vw.getPivotX());
                vw.setY(barycentre.y + deltaY - vw.getPivotY());
            }
        }
    }

    /**
     * Aligns the group's bounding box to a container edge or centre by moving all listed objects
     * by one offset, which keeps their relative layout. Example: container width 1000 and box
     * centre x 300 for center_hor give dx 200.
     */
    public void relativePosObjects(ArrayList<String> references, floatObject type) {
        RectF bound = getObjectsBoundingBox(references);
        switch (type) {
            case left:
                // The offset that brings the box's left edge to x 0, e.g. left 40 gives -40.
                leftOffset = -bound.left;
                positionObjects(references, leftOffset, 0);
                break;
            case center_hor:
                containerWidth = 0.5f * MainActivity.helperClass.getContainerWidth();
                objectRight = bound.centerX();
                positionObjects(references, containerWidth - objectRight, 0);
                break;
            case right:
                containerWidth = MainActivity.helperClass.getContainerWidth();
                objectRight = bound.right;
                positionObjects(references, containerWidth - objectRight, 0);
                break;

            case top:
                float objectTop = bound.top;
                // Moves the box's top edge to y 0.
                positionObjects(references, 0, -objectTop);
                break;

            case center_ver:
                containerHeight = 0.5f * MainActivity.helperClass.getContainerHeight();
                objectBottom = bound.centerY();
                positionObjects(references, 0, containerHeight - objectBottom);
                break;
            case bottom:
                containerHeight = MainActivity.helperClass.getContainerHeight();
                objectBottom = bound.bottom;
                positionObjects(references, 0, containerHeight - objectBottom);
                break;

            default:
                leftOffset = 0;
                break;
        }
    }

    /**
     * Alignment targets accepted by relativePosObjects; the centre values align the middle of the
     * box with the middle of the container.
     */
    public enum floatObject {
        left, right, bottom, top, center_hor, center_ver
    }


    /**
     * Builds the union of the listed objects' rectangles from position plus width_f and height_f
     * for shapes, or textWidth and textHeight for texts. Rotation and scale are not read here.
     * With no matches, the box keeps its initial extreme values.
     */
    private RectF getObjectsBoundingBox(ArrayList<String> references) {
        float minX = Integer.MAX_VALUE;
        float minY = Integer.MAX_VALUE;
        float maxX = Integer.MIN_VALUE;
        float maxY = Integer.MIN_VALUE;


        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            ShapeComponent vw = shapes.get(entry.getKey());
            if (references.contains(vw.reference)) {
                if (vw.getX() < minX) {
                    minX = vw.getX();
                }
                if (vw.getY() < minY) {
                    minY = vw.getY();
                }
                if (vw.getX() + vw.width_f > maxX) {
                    maxX = vw.getX() + vw.width_f;
                }
                if (vw.getY() + vw.height_f > maxY) {
                    maxY = vw.getY() + vw.height_f;
                }
            }
        }
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            TextComponent vw = texts.get(entry.getKey());
            if (references.contains(vw.reference)) {
                if (vw.getX() < minX) {
                    minX = vw.getX();
                }
                if (vw.getY() < minY) {
                    minY = vw.getY();
                }
                if (vw.getX() + vw.textWidth > maxX) {
                    maxX = vw.getX() + vw.textWidth;
                }
                if (vw.getY() + vw.textHeight > maxY) {
                    maxY = vw.getY() + vw.textHeight;
                }
            }
        }
        return new RectF(minX, minY, maxX, maxY);
    }

    /**
     * Renders only the listed objects into a bitmap at twice the container size, crops it to the
     * drawn pixels, saves it to a cache file, removes the originals and adds a single drawing
     * shape in their place. Any failure restores normal display and shows an error toast.
     */
    public void mergeObjects(ArrayList<String> references) {
        try {
            float factor = 2;
            Bitmap b = Bitmap.createBitmap((int) (this.getWidth() * factor), (int) (this.getHeight() * factor), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // Scaling the canvas by the same factor lets draw() work in view coordinates while
            // filling the larger bitmap.
            c.scale(factor, factor);
            this.setVisibility(View.INVISIBLE);
            setRenderMode(true, factor);
            // Temporarily hides every object not in references, so only the merged objects end up
            // in the image.
            hideAllBut(references, true);
            this.draw(c);

            Rect rect = DrawingPanelRenderer.getAutoCropBound(b);

            // A side of -1 means no drawn pixels were found; that case is sent to the catch as a
            // failure.
            if (rect.right != -1 && rect.left != -1 && rect.top != -1 && rect.bottom != -1) {
                Bitmap autoCroppedBitmap = DrawingPanelRenderer.autoCropBitmap(b, rect);
                File saveTo = commonFuncs.getCacheFile(commonFuncs.generateName("drawingMerged"), mContext);
                commonFuncs.saveFile(autoCroppedBitmap, saveTo, 1);
                // The originals are removed before the merged shape is added, so the count
                // listener is told once for the batch and again for the new shape.
                this.removeObjectsByReferences(references);

                setRenderMode(false, 1);
                unHideAll();
                this.setVisibility(View.VISIBLE);
                ImageSource imgSrc = new ImageSource(saveTo.getPath());
                // Crop coordinates are in bitmap pixels and are divided by the factor to return to
                // view units, e.g. a crop left of 200 places the shape at x 100.
                addNewShape(ShapeComponent.SHAPE_TYPE_DRAWING, imgSrc, false, rect.left / factor, rect.top / factor, rect.width() / factor, rect.height() / factor);
            } else {
                throw new Exception();
            }
        } catch (Throwable throwable) {
            // restore the normal display state left by the offscreen render
            setRenderMode(false, 1);
            unHideAll();
            this.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), R.string.error_merge, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null list makes hideAllBut act on every object, undoing all temporary hides.
     */
    public void unHideAll() {
        hideAllBut(null, false);
    }

    /**
     * Applies or clears the temporary hide on every object not listed, with null meaning every
     * object. This is separate from the hidden flag toggled by hideLockObjects.
     */
    public void hideAllBut(ArrayList<String> references, boolean hide) {
        // release if not contained in references
        for (Map.Entry<Integer, ShapeComponent> entry : shapes.entrySet()) {
            ShapeComponent vw = shapes.get(entry.getKey());
            if (references == null || !references.contains(vw.reference)) {
                if (hide) {
                    vw.hideTemp();
                } else {
                    vw.unhideTemp();
                }
            }
        }
        for (Map.Entry<Integer, TextComponent> entry : texts.entrySet()) {
            TextComponent vw = texts.get(entry.getKey());
            if (references == null || !references.contains(vw.reference)) {
                if (hide) {
                    vw.hideTemp();
                } else {
                    vw.unhideTemp();
                }
            }
        }
    }


    /**
     * Callbacks for selection, creation, deletion, geometry and depth changes. The delete and
     * geometry callbacks carry bundles and indexes that the undo methods of this class accept.
     */
    public interface OnSelectionChangedListener {
        void onTextSelectionChanged(boolean selected);

        void onShapeSelectionChanged(boolean selected, int shapeType);

        void onTextCreate(String reference);

        void onShapeCreate(String reference);

        /**
         * Gets the saved state and child index before removal, the same arguments undoDeleteText
         * takes to restore the text.
         */
        void onTextDelete(Bundle b, int index, String reference);

        void onShapeDelete(Bundle b, int index, String reference);

        void onTextGeometryChanged(Bundle oldGeoBundle, String reference);

        void onShapeGeometryChanged(Bundle oldGeoBundle, String reference);

        void onTextDoubleTap();

        /**
         * index is the child position before the change, which undoObjectZChange can restore.
         */
        void onObjectZChanged(String reference, int index);

        void objectTouch();

        void onNothingClicked();
    }

    /**
     * Notified after children are added or removed, or reordered, so a layer list can refresh.
     */
    public interface OnLayersListener {
        void objectCountChanged();

        void objectZChange();
    }


}

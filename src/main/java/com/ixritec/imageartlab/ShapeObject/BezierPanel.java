/*
 * A touch-driven Android view that builds and edits a list of customBezier paths, either as free
 * shapes or as a mask over one shape or text component. Each touch is first rotated back into the
 * masked object's unrotated frame and then handled according to currMode: append a point, drag one
 * point, or drag a whole bezier. The first bezier whose selected field is non-null counts as the
 * selection, and most toolbar callbacks act on it through getSelectedBezierAndDo. Changes come
 * back through pathChanged, which redraws and, in mask mode, pushes the paths to the masked
 * component; during a finger move that push waits until the finger lifts. Paths are saved to a
 * Bundle keyed by list index and can be reloaded from one, scaled from a saved rectangle onto a
 * target rectangle.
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
import com.ixritec.imageartlab.TextObject.TextComponent;
import com.ixritec.imageartlab.ZoomWidget;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.widgets.BezierTools;
import com.ixritec.imageartlab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;

/**
 * Acts as the listener for its own beziers, for the bezier tool bar and for zoom changes, so all
 * editing input arrives through the overrides below.
 */
public class BezierPanel extends View implements customBezier.OnBezierListener, BezierTools.OnBezierToolsAction, ZoomWidget.OnZoomListener {
    /**
     * addP appends a point at the touch, dragP picks and drags a single point, and moveB drags a
     * whole bezier.
     */
    public enum BezierMode {addP, dragP, moveB}
    BezierMode currMode = BezierMode.addP;


    /**
     * Drawn in list order, so later entries paint on top; the list index is what selectionChanged
     * reports and is the key used by pathsToBundle.
     */
    public ArrayList<com.ixritec.imageartlab.ShapeObject.customBezier> customBeziers = new ArrayList<>();

    /**
     * 5dp in pixels, used to stagger new default beziers, copies (twice this) and successive mask
     * defaults.
     */
    float defaultOffset = commonFuncs.dpToPx(5);

    /**
     * Shape whose bezierShapeBundle startNewDefault(true) reloads; clearMe calls unhideTemp on it
     * before dropping it.
     */
    public ShapeComponent editShapeReference = null;
    /**
     * Last touch point, already rotated back into the unrotated frame of the masked object.
     */
    PointF fingerPos = new PointF();
    /**
     * Set on every touch event before any drag is applied, so pathChanged can tell a finger move
     * from a discrete edit.
     */
    boolean isMotionMove = false;
    OnBezierPanelAction listener = null;

    boolean maskMode = false;
    /**
     * Counts mask defaults created since clearMe, giving each new one an extra defaultOffset of
     * inset.
     */
    int maskOffsetCounter = 0;
    /**
     * Set when a path changed during a move; ACTION_UP flushes it through notifyMaskedObject.
     */
    boolean needNotifyMaskedObject = false;
    ShapeComponent  shapeReference;
    TextComponent   textReference;
    Paint           pntBezierSelected;
    Paint           pntBezier;

    /**
     * Per-move finger delta, reset to zero on ACTION_DOWN.
     */
    float dx = 0;
    float dy = 0;

    /**
     * Rotation of the masked object and its centre; onDraw rotates the canvas by this angle and
     * onTouchEvent rotates touches by its negative, so bezier coordinates stay unrotated.
     */
    float   objectAngle     = 0;
    PointF  objectPivot     = new PointF();

    public BezierPanel(Context context) {
        super(context);
        pntBezier = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBezier.setColor(Color.WHITE);
        pntBezier.setStrokeWidth(commonFuncs.dpToPx(1));
        pntBezier.setStyle(Paint.Style.STROKE);
        pntBezierSelected = new Paint(pntBezier);
        pntBezierSelected.setColor(Color.BLACK);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Renders the panel into a new ARGB bitmap scale times its size, e.g. a 400x300 view with
     * scale 2 gives 800x600; the canvas is scaled by the same factor so drawing code keeps view
     * coordinates. Render mode is on only around draw, so control points are left out of the
     * image. A scale of zero gives a zero-size bitmap, which Bitmap.createBitmap rejects.
     */
    public Bitmap getBitmapFromBezierPanel(int scale)
    {
        Rect rect = new Rect(0,0, getWidth(), getHeight());
        Bitmap bm = Bitmap.createBitmap(rect.width()*scale, rect.height()*scale, Bitmap.Config.ARGB_8888);
        Canvas bmCanvas = new Canvas(bm);
        bmCanvas.scale(scale,scale);
        bmCanvas.translate(rect.left*-1, rect.top*-1);
        toggleRenderMode(true);
        draw(bmCanvas);
        toggleRenderMode(false);
        return bm;
    }

    /**
     * Enters mask mode for a shape or text component: copies its angle and centre, loads any saved
     * mask paths scaled onto its current bounds, or else makes one default mask, then selects the
     * first bezier.
     */
    public void initiateMaskMode(TextComponent textComponent, ShapeComponent shapeComponent)
    {
        // Needs at least one component; with neither, nothing changes.
        if (textComponent == null && shapeComponent == null) return;
        objectAngle = 0;
        objectPivot.set(0,0);
        setVisibility(View.VISIBLE);
        this.shapeReference = shapeComponent;
        this.textReference  = textComponent;
        if (shapeComponent != null) {
            // Rotation handling on the component is changed through tempDisableRotations; clearMe
            // undoes it with restoreRotations.
            shapeComponent.tempDisableRotations(false, true, true);
            objectAngle = shapeComponent.angle;
            // Pivot is the component centre, e.g. x 100 with width 60 gives pivot x 130.
            objectPivot.set(shapeComponent.getX() + shapeComponent.width_f*0.5f, shapeComponent.getY() + shapeComponent.height_f*0.5f);
        }
        // When both components are given, the text component's angle and pivot win, but the
        // envelope and saved bundle below come from the shape.
        if (textComponent != null) {
            textComponent.tempDisableRotations(false, true, true);
            objectAngle = textComponent.angle;
            objectPivot.set(textComponent.getX() + textComponent.textWidth*0.5f, textComponent.getY() + textComponent.textHeight*0.5f);
        }
        currMode = BezierMode.dragP;
        maskMode = true;

        RectF envelopeRect = shapeComponent != null ? shapeComponent.getBoundsRect() : textComponent.getBoundsRect();
        Bundle input = shapeComponent != null ? shapeComponent.bezierMaskBundle : textComponent.bezierMaskBundle;
        boolean bezierMaskParsed = false;
        // A saved mask is used only if it has the BcR2 rectangle plus at least one more entry;
        // every other key not ending in "st" is path data, mapped from that rectangle onto the
        // current bounds, and style bundles are skipped because a null bundle makes each path use
        // the mask style.
        if (input != null)
            if (input.getStringArrayList("BcR2") != null && input.size() >= 2) {
                RectF currRect = commonFuncs.arrToRectF(input.getStringArrayList("BcR2"));
                for(String key : input.keySet()) {
                    if ("BcR2".equals(key))
                        continue;
                    if (key.endsWith("st"))
                        continue;
                    addFromStringArrayList(input.getStringArrayList(key), currRect, envelopeRect, null);
                }
                bezierMaskParsed = true;
            }
        // No usable saved data, so one default mask is fitted inside the bounds.
        if (!bezierMaskParsed)
            startNewDefaultForMask(envelopeRect);

        // Selecting the first path gives touches and tool actions a target straight away.
        if (!customBeziers.isEmpty())
            selectBezier(customBeziers.get(0));
    }

    /**
     * Starts free-shape editing with no rotation; the default bezier is created in a posted
     * runnable so startNewDefault reads getWidth and getHeight after the visibility change has
     * been processed.
     */
    public void initiate()
    {
        objectAngle = 0;
        objectPivot.set(0,0);
        setVisibility(View.VISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                startNewDefault(true);
            }
        });
    }

    float zoomF = 1;
    private boolean renderMode = false;
    /**
     * While enabled, onDraw paints only the paths and leaves out the control points.
     */
    public void toggleRenderMode(boolean enable)
    {
        renderMode = enable;
    }

    @Override
    public void zoomChanged(float zoomFactor) {
        this.zoomF = zoomFactor;
        invalidate();
    }

    public void prepareEdit(ShapeComponent shapeComponent)
    {
        editShapeReference = shapeComponent;
    }

    /**
     * Resets the panel to an empty add-points state, restores the referenced components and drops
     * the listener, so a caller must call setListener again before the next session.
     */
    public void clearMe()
    {
        customBeziers.clear();
        maskOffsetCounter = 0;
        currMode = BezierMode.addP;
        listener = null;
        if (textReference != null)
            textReference.restoreRotations();
        if (shapeReference != null)
            shapeReference.restoreRotations();
        shapeReference  = null;
        textReference   = null;
        if (editShapeReference != null)
            editShapeReference.unhideTemp();
        editShapeReference = null;
        objectAngle = 0;
        objectPivot.set(0,0);

    }

    public void restoreOptions()
    {
        clearMe();
    }

    public void setListener(BezierPanel.OnBezierPanelAction listener) {
        this.listener = listener;
    }

    private customBezier getSelectedBezier()
    {
        return getSelectedBezierAndDo(null);
    }
    /**
     * Scans the list in order and takes the first bezier with a non-null selected field; the
     * action runs only when one is found, and null is returned when none is.
     */
    private customBezier getSelectedBezierAndDo(SelectedBezierAction action)
    {
        customBezier selBezier = null;
        for (com.ixritec.imageartlab.ShapeObject.customBezier customBezier : customBeziers)
            if (customBezier.selected != null) {
                selBezier = customBezier;
                break;
            }
        if (selBezier != null && action != null)
            action.doOnBezier(selBezier);
        return selBezier;
    }
    interface SelectedBezierAction { void doOnBezier(customBezier bez); }
    /**
     * Removes the selected point only if mask mode is off or the bezier has more than 3 points,
     * and there is another bezier or this one has at least 2 actions; e.g. a mask bezier of
     * exactly 3 points is left unchanged.
     */
    public void removeSelected() {
        customBezier currCustomBezier = getSelectedBezier();
        if (currCustomBezier == null)
            return;
        final int MIN_COUNT = 3;
        if ((!maskMode || currCustomBezier.getCount() > MIN_COUNT)
                && (customBeziers.size() >= 2 || currCustomBezier.actions.count() >= 2)) {
            // A false result from the bezier makes the whole bezier leave the list, and the last
            // remaining one becomes selected.
            if (!currCustomBezier.removeSelected())
            {
                customBeziers.remove(currCustomBezier);
                if (!customBeziers.isEmpty())
                    selectBezier(customBeziers.get(customBeziers.size()-1));
                notifySelectionChanged();
                invalidate();
            }
        }
    }

    public void addAfterSelected()
    {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                currCustomBezier.addPointAfterSelected();
            }});

    }

    public boolean isCurrBezierClosed()
    {
        customBezier currCustomBezier = getSelectedBezier();
        // False when nothing is selected.
        return (currCustomBezier != null) ? currCustomBezier.closedContour : false;
    }
    /**
     * Resets the selected bezier to the default preset centred in the view, sized from the view
     * width.
     */
    public void defaultOnSelected()
    {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                currCustomBezier.doDefaultPreset(new PointF(getWidth()*0.5f, getHeight()*0.5f), getWidth());
            }});
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore are guarded by the same condition, so the canvas stack stays balanced.
        if (objectAngle != 0) {
            canvas.save();
            canvas.rotate(objectAngle, objectPivot.x, objectPivot.y);
        }
        for (com.ixritec.imageartlab.ShapeObject.customBezier customBezier : customBeziers)
        {
            customBezier.drawPath(canvas);
            // Point markers are drawn twice per bezier, once with the third argument false and
            // once true; the first argument tells the bezier whether point-drag mode is active.
            if (!renderMode)
                customBezier.drawPathPoints(canvas, currMode == BezierMode.dragP, false, zoomF);
            if (!renderMode)
                customBezier.drawPathPoints(canvas, currMode == BezierMode.dragP, true, zoomF);
        }
        if (objectAngle != 0)
            canvas.restore();
    }

    /**
     * Deselects every other bezier and calls selectMe on the given one; a bezier not in the list
     * leaves nothing selected.
     */
    public void selectBezier(customBezier selectedBezier) {
        for (com.ixritec.imageartlab.ShapeObject.customBezier customBezier : customBeziers) {
            if (customBezier != selectedBezier)
                customBezier.selected = null;
            else
                customBezier.selectMe();
        }
    }
    float prevX = 0;
    float prevY = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recorded before dragCurrent runs, so pathChanged fired by that drag sees a move in
        // progress.
        isMotionMove = event.getActionMasked() == MotionEvent.ACTION_MOVE;
        fingerPos.set(event.getX(), event.getY());
        // Rotates the touch by the negative object angle around the pivot, e.g. with angle 30 the
        // point is turned by -30 degrees so it matches the unrotated bezier coordinates.
        if (objectAngle != 0)
            fingerPos = commonFuncs.rotateAroundDegrees(fingerPos, objectPivot, objectAngle*-1);

        float currX = fingerPos.x;
        float currY = fingerPos.y;

        // A touch on an empty panel starts a bezier at the touch point, which ACTION_DOWN below
        // then handles.
        if (customBeziers.isEmpty()) {
            startNew(currX, currY);
        }
        customBezier currCustomBezier = getSelectedBezier();
        if (currCustomBezier == null)
            return true;

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Every bezier is hit-tested; a hit on one other than the current one moves the
                // selection there and reports its index, and a later hit in list order overrides
                // an earlier one.
                if (currMode == BezierMode.moveB)
                {
                    for(customBezier customBezier : customBeziers)
                    {
                        if (customBezier.selectPoint(currX, currY, zoomF) && customBezier != currCustomBezier)
                        {
                            currCustomBezier.selected = null;
                            currCustomBezier = customBezier;
                            if (listener != null)
                                listener.selectionChanged(customBeziers.indexOf(currCustomBezier));
                        }
                    }
                    currCustomBezier.setDragWhole();
                }
                else {
                    // Point-drag mode picks the point under the finger and sets it as the drag
                    // target.
                    if (currMode == BezierMode.dragP) {
                        currCustomBezier.selectPoint(currX, currY, zoomF);
                        currCustomBezier.setDragTarget(currX, currY, zoomF);
                        reportActionability();
                    } else {
                        // When the current bezier refuses the new point, a fresh bezier is started
                        // at the touch and the selection is looked up again so the drag target is
                        // set on it.
                        if (!currCustomBezier.addPointLast(new PointF(currX, currY))) {
                            startNew(currX, currY);
                            currCustomBezier = getSelectedBezier();
                        } else {
                            reportActionability();
                        }
                        // The point just added follows the finger until it lifts.
                        currCustomBezier.setDragTarget(customBezier.DragTarget.currP);
                    }
                }
                // Resetting the previous position makes the first move delta measured from the
                // down point.
                prevX = currX;
                prevY = currY;
                dx = 0;
                dy = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are incremental, e.g. previous (100,50) and now (104,47) give dx 4 and dy
                // -3.
                dx = currX - prevX;
                dy = currY - prevY;
                prevX = currX;
                prevY = currY;
                currCustomBezier.dragCurrent(dx,dy);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                // Clears any view translation when the gesture ends.
                setX(0);
                setY(0);
                currCustomBezier.resetDragTarget();
                MainActivity.helperClass.motionActionUp();
                // Pushes paths held back during the move to the masked object.
                if (needNotifyMaskedObject)
                    notifyMaskedObject();
                break;
            }
        }
        return true;
    }

    /**
     * Writes each bezier's point data under its index ("0", "1", ...) and, with saveProperties,
     * its style under the same index plus "st"; returns null when there are no beziers.
     */
    public Bundle pathsToBundle(boolean saveProperties)
    {
        if (customBeziers == null || customBeziers.isEmpty())
            return null;
        Bundle result = new Bundle(customBeziers.size());
        int index = 0;
        for (customBezier customBezier : customBeziers) {
            ArrayList<String> currData = new ArrayList<String>();
            customBezier.addToArrayList(currData, saveProperties);
            if (saveProperties)
                result.putBundle(String.valueOf(index)+"st", customBezier.styleToBundle());
            result.putStringArrayList(String.valueOf(index), currData);
            index++;
        }
        return result;
    }

    /**
     * Clears every selection and appends a new bezier bound to this panel; the caller fills it in.
     */
    private customBezier startEmpty()
    {
        for (com.ixritec.imageartlab.ShapeObject.customBezier customBezier : customBeziers)
            customBezier.selected = null;
        customBezier currCustomBezier = new customBezier(this);
        customBeziers.add(currCustomBezier);
        return currCustomBezier;
    }
    private void startNew(float x, float y)
    {
        startEmpty().addPointLast(new PointF(x, y));
        notifySelectionChanged();
    }
    /**
     * With tryNewStyle and an edit shape holding saved data, reloads those paths with their
     * styles, scaled from the saved rectangle onto the full container, and switches the listener
     * to point-drag mode; otherwise adds one default bezier.
     */
    public void startNewDefault(boolean tryNewStyle)
    {
        if (tryNewStyle && editShapeReference != null && editShapeReference.bezierShapeBundle != null) {
            RectF envelopeRect = new RectF(0,0, MainActivity.helperClass.getContainerWidth(), MainActivity.helperClass.getContainerHeight());
            boolean bezierShapeParsed = false;
            Bundle input = editShapeReference.bezierShapeBundle;
            if (input != null)
                if (input.getStringArrayList("BcR2") != null && input.size() >= 2) {
                    RectF currRect = commonFuncs.arrToRectF(input.getStringArrayList("BcR2"));
                    for(String key : input.keySet()) {
                        if ("BcR2".equals(key))
                            continue;
                        if (key.endsWith("st"))
                            continue;
                        addFromStringArrayList(input.getStringArrayList(key), currRect, envelopeRect, input.getBundle(key+"st"));
                    }
                    bezierShapeParsed = true;
                }
            if (bezierShapeParsed) {
                if (!customBeziers.isEmpty())
                    selectBezier(customBeziers.get(0));
                if (listener != null)
                    listener.updateMode(BezierMode.dragP);
                notifySelectionChanged();
                return;
            }
        }
        // Looks for a spot where no bezier still holds its default form: each clash shifts the
        // centre by defaultOffset right and three times that down, wrapping by width and height;
        // e.g. with a 10 px offset, (540,960) becomes (550,990).
        float width = getWidth();
        PointF englobingPoint = new PointF(width*0.5f, getHeight()*0.5f);
        boolean foundPosition = false;
        int tries = 0;
        final int MAX_TRIES = 100;
        while (tries < MAX_TRIES && !foundPosition)
        {
            foundPosition = true;
            for (com.ixritec.imageartlab.ShapeObject.customBezier customBezier : customBeziers) {
                if (customBezier.isStillDefault(englobingPoint, width)) {
                    englobingPoint.set((englobingPoint.x + defaultOffset) % getWidth(),
                            (englobingPoint.y + defaultOffset*3) % getHeight());
                    foundPosition = false;
                    break;
                }
            }
            tries++;
        }
        // After 100 tries the default is placed at the last position even if it still clashes.
        startEmpty().doDefaultPreset(englobingPoint, width);
        notifySelectionChanged();
    }

    /**
     * Adds one bezier built from saved point data, passing the source rectangle's negated origin,
     * the target origin and the width and height ratios; e.g. a 200 wide source and 400 wide
     * target give a width ratio of 2.
     */
    public void addFromStringArrayList(ArrayList<String> input, RectF srcEnvelope, RectF dstEnvelope, Bundle bundle)
    {
        if (input == null || srcEnvelope == null || dstEnvelope == null) return;
        // A null or invalid rectangle on either side adds nothing.
        if (!commonFuncs.isValidRect(srcEnvelope) || !commonFuncs.isValidRect(dstEnvelope))
            return;
        customBezier currentPath = startEmpty();
        // A style bundle gives the saved look; without one the path gets the mask style.
        if (bundle != null)
            currentPath.setStyleFromBundle(bundle);
        else
            currentPath.setStyleForMask();
        currentPath.dataFromStringArrayList(input,
                srcEnvelope.left * -1, srcEnvelope.top * -1,
                dstEnvelope.left, dstEnvelope.top,
                dstEnvelope.width() / srcEnvelope.width(),
                dstEnvelope.height() / srcEnvelope.height());
        notifySelectionChanged();

    }

    /**
     * Each call insets the default mask by one more defaultOffset than the last: 0, then 5dp, then
     * 10dp; a null rectangle does nothing.
     */
    public void startNewDefaultForMask(RectF environment)
    {
        if (environment != null) {
            startEmpty().setStyleForMask().doDefaultPresetMask(environment, defaultOffset*maskOffsetCounter++);
            notifySelectionChanged();
        }
    }

    /**
     * One Path per bezier, in list order.
     */
    public ArrayList<Path> getAllPaths()
    {
        ArrayList<Path> result = new ArrayList<>(customBeziers.size());
        for (customBezier customBezier : customBeziers) {
            result.add(customBezier.getPath());
        }
        return result;
    }

    /**
     * Sends the current paths to whichever masked component is set and clears the pending flag.
     */
    private void notifyMaskedObject()
    {
        if (shapeReference != null)
            shapeReference.setBezierMaskPath(getAllPaths());
        if (textReference != null)
            textReference.setBezierMaskPath(getAllPaths());
        needNotifyMaskedObject = false;
    }


    //////////////////// OnBezierListener ////////////////////////////////////
    @Override
    public void pathChanged(customBezier bezier) {
        invalidate();
        // During a finger move the push to the masked object is deferred until ACTION_UP; any
        // other change pushes it at once.
        if (isMotionMove)
            needNotifyMaskedObject = true;
        else
            notifyMaskedObject();
    }

    /**
     * Reports the index of the selected bezier, if any, and redraws.
     */
    public void notifySelectionChanged()
    {
        customBezier currBezier = getSelectedBezier();
        if (listener != null && currBezier != null) {
            listener.selectionChanged(customBeziers.indexOf(currBezier));
        }
        invalidate();
    }
    @Override
    public void addNew() {
        // In mask mode with a component set, the new bezier is a mask default inside its bounds,
        // preferring the shape; otherwise a free default without reloading saved shape data.
        if (maskMode && (shapeReference != null || textReference != null))
            startNewDefaultForMask(shapeReference != null ? shapeReference.getBoundsRect() : textReference.getBoundsRect());
        else
            startNewDefault(false);
    }

    @Override
    public void copySelected() {
        customBezier currentBezier = getSelectedBezier();
        if (currentBezier == null)
            return;
        // The copy is offset by twice defaultOffset, appended at the end and made the only
        // selected bezier.
        customBezier newBezier = currentBezier.copy(this, defaultOffset*2);
        getSelectedBezier().selected = null;    // deselect
        newBezier.selectMe();
        customBeziers.add(newBezier);
        newBezier.updatePath();

        notifySelectionChanged();
    }

    /**
     * Moves the selection one step back; the loop stops at index 1, so nothing happens when the
     * first bezier is selected, and there is no wrap.
     */
    @Override
    public void selectPrevBezier() {
        boolean performAction = false;
        for (int iCounter=customBeziers.size()-1; iCounter > 0; iCounter--) {
            if (customBeziers.get(iCounter).selected != null) {
                customBeziers.get(iCounter).selected = null; // deselect
                customBeziers.get(iCounter - 1).selectMe();
                performAction = true;
                break;
            }
        }
        if (performAction)
            notifySelectionChanged();
    }

    /**
     * Moves the selection one step forward without wrapping; nothing happens when the last bezier
     * is selected.
     */
    @Override
    public void selectNextBezier() {
        boolean performAction = false;
        for (int iCounter=0; iCounter < customBeziers.size()-1; iCounter++)
            if (customBeziers.get(iCounter).selected != null)
            {
                customBeziers.get(iCounter).selected = null;    // deselect
                customBeziers.get(iCounter+1).selectMe();
                performAction = true;
                break;
            }
        if (performAction)
            notifySelectionChanged();
    }

    /**
     * Always keeps at least one bezier. The neighbour is selected before removal so indexes stay
     * valid: the previous one, or the next when index 0 is removed, e.g. removing 0 of 3 selects
     * the old index 1, which then becomes index 0.
     */
    @Override
    public void removeSelectedBezier() {
        if (customBeziers.size() < 2)
            return;
        int index = customBeziers.indexOf(getSelectedBezier());
        if (index != -1) {
            int newSelection = index - 1;
            if (newSelection < 0)
                newSelection = Math.min(this.customBeziers.size() - 1, index + 1);
            customBeziers.get(newSelection).selectMe();
            this.customBeziers.remove(index);
            notifySelectionChanged();
            notifyMaskedObject();
        }
    }

    @Override
    public void setCurrMode(BezierMode bezierMode) {
        // Reports the new mode so the tool bar can update, and redraws since point markers depend
        // on the mode.
        currMode = bezierMode;
        reportActionability();
        invalidate();
    }

    @Override
    public void removeSelectedPoint() {
        removeSelected();
        reportActionability();
    }

    @Override
    public void divideNext() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                currCustomBezier.addPointAfterSelected();
            }});
    }

    /**
     * Tells the listener the point count, whether the selected point is the tail so a point may be
     * added after it, whether the path is closed, and whether whole-bezier drag is on.
     */
    public void reportActionability()
    {
        customBezier sel = getSelectedBezier();
        if (listener != null && sel != null)
            listener.pathChanged(sel.getCount(), sel.selected == sel.actions.tail ? true : false, sel.closedContour, currMode == BezierMode.moveB);
    }

    public interface OnBezierPanelAction {
        void selectionChanged(int position);
        void pathChanged(int count, boolean allowAddPoint, boolean currPathClosed, boolean dragWhole);
        void updateMode(BezierMode bezierMode);
    }

    @Override
    public void closeSelected() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                currCustomBezier.close(true);
            }});
        reportActionability();
        notifySelectionChanged();
    }

    @Override
    public void openSelected() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                currCustomBezier.close(false);
            }});
        reportActionability();
        notifySelectionChanged();
    }

    @Override
    public void setFillOpacity(final int alpha) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                currCustomBezier.fillAlpha = alpha;
                invalidate();
            }});
    }

    @Override
    public void setFill(final int type, final int color, final GradientMaker.GradientFill gradient) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                if (type == unifiedColor_selector.TYPE_COLOR)
                    currCustomBezier.fillAlpha = Color.alpha(color);
                else
                    currCustomBezier.fillAlpha = 255;
                currCustomBezier.getFillOptions().setFill_color(color);
                currCustomBezier.getFillOptions().setFill_gradient(gradient);
                currCustomBezier.getFillOptions().setFill_type(type);
                invalidate();
            }});
    }

    @Override
    public void setStrokeWidth(final int width) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                // Only stroke width marks updatedGeometry; colour, opacity and cap changes just
                // redraw.
                currCustomBezier.getFillOptions().setStroke_width(width);
                currCustomBezier.updatedGeometry = true;
                invalidate();
            }});
    }

    @Override
    public void setStrokeOpacity(final int alpha) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                currCustomBezier.strokeAlpha = alpha;
                invalidate();
            }});
    }

    @Override
    public void setStroke(final int type, final int color, final GradientMaker.GradientFill gradient) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                if (type == unifiedColor_selector.TYPE_COLOR)
                    currCustomBezier.strokeAlpha = Color.alpha(color);
                else
                    currCustomBezier.strokeAlpha = 255;
                currCustomBezier.getFillOptions().setStroke_color(color);
                currCustomBezier.getFillOptions().setStroke_gradient(gradient);
                currCustomBezier.getFillOptions().setStroke_type(type);
                invalidate();
            }});
    }

    @Override
    public void setStrokeCap(final Paint.Cap cap) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                currCustomBezier.getFillOptions().setStroke_cap(cap);
                invalidate();
            }});
    }

    /**
     * Scale and rotate take offsets from the tool bar and stay pending on the bezier until
     * commitTransform.
     */
    @Override
    public void scaleBezier(final int offset) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                currCustomBezier.scale(offset);
            }});
    }

    @Override
    public void rotateBezier(final int offset) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override public void doOnBezier(customBezier currCustomBezier) {
                currCustomBezier.rotate(offset);
            }});
    }

    /**
     * Commits or discards pending transforms on every bezier, not only the selected one.
     */
    @Override
    public void commitTransform(boolean acceptedChange) {
        for (com.ixritec.imageartlab.ShapeObject.customBezier customBezier : customBeziers)
            customBezier.commitTransforms(acceptedChange);
    }
}

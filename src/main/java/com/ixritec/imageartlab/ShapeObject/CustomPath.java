/*
 * Keeps a shape as a list of drawing actions (lines, quadratic segments, rectangles, circles,
 * ovals) and rebuilds one Android Path from that list. The builder methods each append an action
 * and then call syncPath, which extends the cached Path incrementally, while removal, copying and
 * restore rebuild it from the whole list. freezeSync and unfreezeSync bracket batch changes so the
 * rebuild runs once at the end. toBundle flattens the fill type and every action into a string
 * list, and the Bundle constructor parses that list back through applyArrayData.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.ixritec.imageartlab.commonFuncs;

import java.util.ArrayList;
import java.util.Arrays;

public class CustomPath {

    /**
     * Single-letter tokens that open each record in the flat string list; toBundle writes them and
     * applyArrayData switches on them, so each must stay distinct and be matched in both places.
     */
    private static final String ACTION_TYPE_FILL_TYPE = "f";
    private static final String ACTION_TYPE_LINETO = "l";
    private static final String ACTION_TYPE_QUADTO = "q";
    private static final String ACTION_TYPE_RECT = "r";
    private static final String ACTION_TYPE_CIRCLE = "c";
    private static final String ACTION_TYPE_OVAL = "o";

    /**
     * Given the action count by reset and syncPath; see syncPath for when it is called.
     */
    OnPathChange listener;

    public interface OnPathChange {
        void countChanged(int size);
    }

    public void setOnPathChangeListener(OnPathChange onPathChangeListener) {
        listener = onPathChangeListener;
    }

    public CustomPath() {

    }

    /**
     * Restores from the "PtD" list written by toBundle. Parsing only appends to actions, and
     * unfreezeSync then rebuilds the Path in one pass. If a token fails to parse, the exception is
     * printed and the actions read before it are kept.
     */
    public CustomPath(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            freezeSync();
            ArrayList<String> list = savedInstanceState.getStringArrayList("PtD");
            if (list !=null) {
                try {
                    applyArrayData(list);
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            unfreezeSync();
        }
    }

    /**
     * Built Path mirroring actions; getPath hands out this same object, so holders see later
     * edits.
     */
    Path cache = new Path();
    /**
     * Source of truth for the shape: cache can always be regenerated from it, which is how single
     * actions get removed, since a Path has no way to drop one segment.
     */
    public ArrayList<PathAction> actions = new ArrayList<>();

    Path.Direction defaultDirection = Path.Direction.CW;

    /**
     * Applied to cache on every syncPath and written first by toBundle.
     */
    int fillType = 0;
    /*
        0 - WINDING
        1 - EVEN_ODD
     */

    public void reset() {
        cache.reset();
        actions.clear();
        if (listener != null) {
            listener.countChanged(0);
        }
    }

    /**
     * While true, syncPath returns at once, so several changes can be batched and applied by the
     * full rebuild in unfreezeSync.
     */
    boolean syncFrozen = false;
    public void freezeSync() {
        syncFrozen = true;
    }
    public void unfreezeSync() {
        syncFrozen = false;
        syncPath(false);
    }

    /**
     * With lastOnly, only the newest action is appended, which is correct because every earlier
     * action is already in cache. Otherwise the cache is cleared and all actions are replayed in
     * list order. The listener hears only counts 0, 1 and 2 from here; once three or more actions
     * exist it is not called.
     */
    private void syncPath(boolean lastOnly) {

        if (syncFrozen) {
            return;
        }

        if (listener != null && actions.size() < 3) {
            listener.countChanged(actions.size());
        }

        if (!lastOnly) {
            cache.reset();
        }

        // Path.reset keeps the fill type, so winding is set again as well.
        cache.setFillType(fillType == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);

        if (!lastOnly) {
            for (CustomPath.PathAction action : actions) {
                addActionToPath(action);
            }
        }
        else {
            if (!actions.isEmpty()) {
                addActionToPath(actions.get(actions.size() - 1));
            }
        }
    }

    /**
     * An action of a type not listed here adds nothing to the Path.
     */
    private void addActionToPath(CustomPath.PathAction action) {
        if (action instanceof CustomPath.ActionLineTo) {
            CustomPath.ActionLineTo lineTo = (CustomPath.ActionLineTo) action;
            // A move starts a new contour instead of joining the previous point.
            if (lineTo.isMoveTo) {
                cache.moveTo(lineTo.x, lineTo.y);
            }
            else {
                cache.lineTo(lineTo.x, lineTo.y);
            }
        }
        else if (action instanceof CustomPath.ActionQuadTo) {
            CustomPath.ActionQuadTo quadTo = (CustomPath.ActionQuadTo) action;
            cache.quadTo(quadTo.x1, quadTo.y1, quadTo.x2, quadTo.y2);
        }
        else if (action instanceof CustomPath.ActionCircle) {
            CustomPath.ActionCircle circle = (CustomPath.ActionCircle) action;
            cache.addCircle(circle.x, circle.y, circle.rad, defaultDirection);
        }
        else if (action instanceof CustomPath.ActionRect) {
            CustomPath.ActionRect rect = (CustomPath.ActionRect) action;
            cache.addRect(rect.left, rect.top, rect.right, rect.bottom, rect.direction);
        }
        else if (action instanceof CustomPath.ActionOval) {
            CustomPath.ActionOval oval = (CustomPath.ActionOval) action;
            cache.addOval(oval.rectF, defaultDirection);
        }
    }

    public void lineTo(float x, float y, boolean isMoveTo) {
        actions.add(new CustomPath.ActionLineTo(x, y, isMoveTo));
        syncPath(true);
    }

    /**
     * first marks the segment that opens a run of quadratic segments; removeLast relies on it to
     * drop the whole run at once.
     */
    public void quadTo(float x1, float y1, float x2, float y2, boolean first) {
        actions.add(new CustomPath.ActionQuadTo(x1, y1, x2, y2, first));
        syncPath(true);
    }

    public boolean isEmpty() {
        return actions.isEmpty();
    }

    public void addRect(RectF rectF) {
        addRect(rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    public void addRect(float l, float t, float r, float b) {
        addRect(l, t, r, b, defaultDirection);
    }

    /**
     * Direction matters under even-odd fill: getInverted adds its frame as CCW while other shapes
     * default to CW.
     */
    public void addRect(float l, float t, float r, float b, Path.Direction dir) {
        actions.add(new CustomPath.ActionRect(l, t, r, b, dir));
        syncPath(true);
    }

    public void addCircle(float x, float y, float radius) {
        actions.add(new CustomPath.ActionCircle(x, y, radius));
        syncPath(true);
    }

    public void addOval(RectF oval) {
        actions.add( new CustomPath.ActionOval(oval));
        syncPath(true);
    }

    /**
     * Returns the live cache, not a copy.
     */
    public Path getPath() {
        return cache;
    }

    /**
     * Deep-copies the source's actions so later edits to either path leave the other alone; this
     * path's listener is kept.
     */
    public void set(CustomPath source) {
        fillType = source.fillType;
        actions = source.copyActions();
        syncPath(false);
    }

    /**
     * Sets EVEN_ODD on the cache directly only for 1; the WINDING case takes effect at the next
     * syncPath.
     */
    private void setFillType (int value) {
        fillType = value;
        if (value == 1) {
            cache.setFillType(Path.FillType.EVEN_ODD);
        }
    }

    /**
     * Uses the end point of a trailing line or quadratic segment. For an empty list, or when the
     * last action is a rectangle, circle or oval, the point stays (0,0).
     */
    public PointF getLastPoint() {
        PointF pointF = new PointF();
        if (actions.size() > 0) {
            if (actions.get(actions.size()-1) instanceof CustomPath.ActionLineTo) {
                CustomPath.ActionLineTo lineTo = (CustomPath.ActionLineTo) actions.get(actions.size() - 1);
                pointF.set(lineTo.x, lineTo.y);
            }
            else if (actions.get(actions.size()-1) instanceof CustomPath.ActionQuadTo) {
                CustomPath.ActionQuadTo quadTo = (CustomPath.ActionQuadTo) actions.get(actions.size() - 1);
                pointF.set(quadTo.x2, quadTo.y2);
            }
        }
        return pointF;
    }

    /**
     * Removes trailing quadratic segments whose first flag is false, then one more action, then
     * rebuilds fully. Example: [move, quad(first), quad, quad] becomes [move] in one call. An
     * empty list is left unchanged.
     */
    public void removeLast() {
        if (actions.size() >= 1) {
            CustomPath.PathAction action = actions.get(actions.size()-1);
            if (action instanceof CustomPath.ActionQuadTo && !((ActionQuadTo) action).first) {
                actions.remove(actions.size()-1);
                removeLast();
            }
            else {
                actions.remove(actions.size() - 1);
                syncPath(false);
            }
        }
    }

    /**
     * Copies the actions under even-odd fill and adds a frame enlarged by space on every side, so
     * filling the copy paints the frame area outside the original shapes. Example: bounds
     * (0,0,100,100) with space 10 add the rectangle (-10,-10,110,110).
     */
    public CustomPath getInverted(RectF mDrawingBoxBounds, int space) {
        CustomPath copy = new CustomPath();
        copy.setFillType(1);
        copy.actions = copyActions();
        // A full rebuild first puts the copied actions into the new cache, so addRect's
        // incremental append lands after them.
        copy.syncPath(false);
        copy.addRect(mDrawingBoxBounds.left - space, mDrawingBoxBounds.top - space, mDrawingBoxBounds.right + space, mDrawingBoxBounds.bottom + space, Path.Direction.CCW);
        return copy;
    }

    /**
     * Each action is copied on its own, so the result shares no action objects with this path.
     */
    private ArrayList<CustomPath.PathAction> copyActions() {
        ArrayList<PathAction> copy = new ArrayList<>(actions.size());
        for (CustomPath.PathAction action : actions) {
            copy.add(action.copy());
        }
        return copy;
    }

    /**
     * Each subclass writes its type token and then its fields; applyArrayData must read the same
     * order and count.
     */
    abstract class PathAction {
        public abstract CustomPath.PathAction copy();
        public abstract void addToArrayList(ArrayList<String> list);
    }

    class ActionLineTo extends CustomPath.PathAction {
        public ActionLineTo(float x, float y, boolean isMoveTo) {
            this.x = x;
            this.y = y;
            this.isMoveTo = isMoveTo;
        }

        public float x;
        public float y;
        public boolean isMoveTo;

        public CustomPath.PathAction copy() {
            return new CustomPath.ActionLineTo(x, y, isMoveTo);
        }

        @Override
        public void addToArrayList(ArrayList<String> list) {
            // Four tokens: type, move flag, x, y.
            list.addAll(Arrays.asList(ACTION_TYPE_LINETO, commonFuncs.boolToString(isMoveTo), String.valueOf(x), String.valueOf(y)));
        }
    }

    class ActionQuadTo extends CustomPath.PathAction {
        public ActionQuadTo(float x1, float y1, float x2, float y2, boolean first) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.first = first;
        }

        public float x1;
        public float y1;
        public float x2;
        public float y2;
        public boolean first;

        public CustomPath.PathAction copy() {
            return new CustomPath.ActionQuadTo(x1, y1, x2, y2, first);
        }

        @Override
        public void addToArrayList(ArrayList<String> list) {
            // Six tokens: type, first flag, x1, y1, x2, y2.
            list.addAll(Arrays.asList(ACTION_TYPE_QUADTO, commonFuncs.boolToString(first) , String.valueOf(x1), String.valueOf(y1), String.valueOf(x2), String.valueOf(y2)));
        }
    }

    class ActionRect extends CustomPath.PathAction {
        public ActionRect(float left, float top, float right, float bottom, Path.Direction direction) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.direction = direction;
        }

        public float left;
        public float top;
        public float right;
        public float bottom;
        public Path.Direction direction;

        public CustomPath.PathAction copy() {
            return new CustomPath.ActionRect(left, top, right, bottom, direction);
        }

        @Override
        public void addToArrayList(ArrayList<String> list) {
            // Six tokens: type, direction, left, top, right, bottom.
            list.addAll(Arrays.asList(ACTION_TYPE_RECT, commonFuncs.directionToString(direction), String.valueOf(left), String.valueOf(top), String.valueOf(right), String.valueOf(bottom)));
        }
    }

    class ActionCircle extends CustomPath.PathAction {
        public ActionCircle(float x, float y, float radius) {
            this.x = x;
            this.y = y;
            this.rad = radius;
        }

        public float x;
        public float y;
        public float rad;

        public CustomPath.PathAction copy() {
            return new CustomPath.ActionCircle(x, y, rad);
        }

        @Override
        public void addToArrayList(ArrayList<String> list) {
            // Four tokens: type, x, y, radius; there is no flag.
            list.addAll(Arrays.asList(ACTION_TYPE_CIRCLE, String.valueOf(x), String.valueOf(y), String.valueOf(rad)));
        }
    }

    class ActionOval extends CustomPath.PathAction {
        public ActionOval(RectF oval) {
            // Keeps the caller's RectF object itself; copy() is what makes a separate RectF.
            this.rectF = oval;
        }

        public RectF rectF;

        public CustomPath.PathAction copy() {
            return new CustomPath.ActionOval(new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom));
        }

        @Override
        public void addToArrayList(ArrayList<String> list) {
            list.addAll(Arrays.asList(ACTION_TYPE_OVAL, String.valueOf(rectF.left), String.valueOf(rectF.top), String.valueOf(rectF.right), String.valueOf(rectF.bottom)));
        }
    }

    /**
     * The fill type always comes first. Example: fill type 0 with one move to (1.5, 2) gives "f",
     * "0", "l", the move-flag string, "1.5", "2.0".
     */
    public Bundle toBundle() {
        Bundle drawingDataBundle = new Bundle(actions.size());

        ArrayList<String> arrayList = new ArrayList<>();
        //store fillType first!
        arrayList.addAll(Arrays.asList(ACTION_TYPE_FILL_TYPE, String.valueOf(fillType)));

        for (PathAction action: actions) {
            action.addToArrayList(arrayList);
        }

        drawingDataBundle.putStringArrayList("PtD", arrayList);

        return drawingDataBundle;
    }

    /**
     * Walks the list as consecutive records and advances i by each record's token count: 2 for
     * fill type, 4 for circle and line, 5 for oval, 6 for quad and rectangle. An index past the
     * end throws, and the Bundle constructor catches that.
     */
    private void applyArrayData(ArrayList<String> arrayList) {
        int i = 0;

        while (i < arrayList.size()) {
            switch (arrayList.get(i)) {
                case ACTION_TYPE_FILL_TYPE:
                    setFillType(Integer.parseInt(arrayList.get(i + 1)));
                    i+=2;
                    break;
                case ACTION_TYPE_CIRCLE:
                    actions.add(new CustomPath.ActionCircle(Float.parseFloat(arrayList.get(i + 1)), Float.parseFloat(arrayList.get(i + 2)), Float.parseFloat(arrayList.get(i + 3))));
                    i+=4;
                    break;
                case ACTION_TYPE_LINETO:
                    actions.add(new CustomPath.ActionLineTo(Float.parseFloat(arrayList.get(i + 2)), Float.parseFloat(arrayList.get(i + 3)), commonFuncs.stringToBool(arrayList.get(i + 1))));
                    i+=4;
                    break;
                case ACTION_TYPE_OVAL:
                    actions.add(new CustomPath.ActionOval(new RectF(Float.parseFloat(arrayList.get(i + 1)), Float.parseFloat(arrayList.get(i + 2)), Float.parseFloat(arrayList.get(i + 3)), Float.parseFloat(arrayList.get(i + 4)))));
                    i+=5;
                    break;
                case ACTION_TYPE_QUADTO:
                    actions.add(new CustomPath.ActionQuadTo(Float.parseFloat(arrayList.get(i + 2)), Float.parseFloat(arrayList.get(i + 3)), Float.parseFloat(arrayList.get(i + 4)), Float.parseFloat(arrayList.get(i + 5)), commonFuncs.stringToBool(arrayList.get(i + 1))));
                    i+=6;
                    break;
                case ACTION_TYPE_RECT:
                    actions.add(new CustomPath.ActionRect(Float.parseFloat(arrayList.get(i + 2)), Float.parseFloat(arrayList.get(i + 3)), Float.parseFloat(arrayList.get(i + 4)), Float.parseFloat(arrayList.get(i + 5)), commonFuncs.stringToDirection(arrayList.get(i + 1))));
                    i+=6;
                    break;
                default:
                    i++;
                    i+=10;
            }
        }
    }
}

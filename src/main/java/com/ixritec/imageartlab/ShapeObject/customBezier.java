/*
 * Edits and draws a chain of cubic Bézier segments kept in a doubly linked list of elements. Each
 * element holds a first control point, a second control point and an end point. A segment starts
 * at the previous element's end point, and the root's control points are used only for the closing
 * segment back to the root when the contour is closed. Editing calls change the elements, then
 * updatePath either appends the tail segment or, when needRecreate is set, rebuilds the whole
 * Path. drawPath paints that Path with paints refreshed from fillOptions, drawPathPoints draws the
 * editing markers, and most changes notify the optional listener.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;
import java.util.Arrays;

public class customBezier {
    /**
     * Cached bounds used only to size gradient shaders. updatePaint refreshes them only while
     * updatedGeometry is set and a gradient is in use, so for solid colours they can lag behind
     * the geometry.
     */
    RectF PathBounds = new RectF(0,0,1,1);
    public cubicToList actions = new cubicToList();

    public Paint controlPnt;
    public Paint controlPntInverted;
    private Paint pntIndicator;
    public static final int defaultStrokeWidth = commonFuncs.dpToPxInt(2);
    public FillInfo fillOptions;
    public Paint controlPntLast;
    private Paint controlPntRest;
    private Paint handlePnt;
    private Paint handlePntInverted;

    /**
     * Rotation in degrees and scale in percent applied since the last commitTransforms. rotate and
     * scale use them to turn a new absolute value into a relative step.
     */
    int currRot = 0;
    int currScale = 100;

    public Paint pathStrokePnt = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint pathFillPnt = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Alphas from 0 to 255. updatePaint applies them after setting colour or shader, so they
     * override the colour's own alpha. fillAlpha starts at 0, so a new shape shows no fill.
     */
    public int strokeAlpha = 255;
    public int fillAlpha = 0;
    public boolean closedContour = false;

    /**
     * Pivot for scale and rotate. It is kept across repeated transform calls because they rebuild
     * through updatePathRecreate, and only updatePath clears it. This keeps successive steps
     * turning about the same point.
     */
    PointF center = null;

    enum DragTarget {
        prevP, currP, nextP, whole, none
    }

    public DragTarget currDrag = DragTarget.none;

    /**
     * Compares by value against freshly built default elements, so it still reports true if point
     * edits were later undone to exactly the same coordinates. Other elements may be added without
     * changing the result.
     */
    public boolean isStillDefault(PointF mousePos, float wrappedWidth)
    {
        cubicToElement[] checked = getDefaultElements(mousePos, wrappedWidth);
        return (actions.contains(checked[0]) && actions.contains(checked[1]));
    }

    /**
     * Matches by identity from the root and returns -1 when nothing is selected or the selection
     * is no longer linked into the list.
     */
    public int getSelectedIndex()
    {
        cubicToElement ptr = actions.root;
        int i = 0;
        while (ptr != null)
        {
            if (ptr == selected)
                return i;
            ptr = ptr.next;
            i++;
        }
        return -1;
    }

    public static Path getPathFromStringArrayList(ArrayList<String> dat)
    {
        // A throwaway instance with no listener. Closing it makes the returned Path include the
        // closing segment, as long as at least two elements are loaded, because updatePath reopens
        // shorter lists.
        customBezier cb = new customBezier(null);
        cb.closedContour = true;
        cb.dataFromStringArrayList(dat);
        return cb.getPath();
    }

    public void dataFromStringArrayList(ArrayList<String> data)
    {
        dataFromStringArrayList(data, 0, 0, 0, 0, 1, 1);
    }

    public void dataFromStringArrayList(ArrayList<String> data, float preOffsetX, float preOffsetY, float transX, float transY, float scaleX, float scaleY)
    {
        if (data == null || data.isEmpty())
            return;
        actions.clear();
        // Each element takes six strings, x1, y1, x2, y2, x3, y3, as addToArrayList writes them. A
        // size not divisible by six, or a non-numeric entry, throws. Each value v maps to (v +
        // preOffset) * scale + trans, so x 10, preOffsetX 2, scaleX 3 and transX 5 give
        // 41.
        for (int i = 0; i < data.size(); i += 6)
        {
            float x1 = (Float.parseFloat(data.get(i)) + preOffsetX) * scaleX + transX;
            float y1 = (Float.parseFloat(data.get(i + 1)) + preOffsetY) * scaleY + transY;
            float x2 = (Float.parseFloat(data.get(i + 2)) + preOffsetX) * scaleX + transX;
            float y2 = (Float.parseFloat(data.get(i + 3)) + preOffsetY) * scaleY + transY;
            float x3 = (Float.parseFloat(data.get(i + 4)) + preOffsetX) * scaleX + transX;
            float y3 = (Float.parseFloat(data.get(i + 5)) + preOffsetY) * scaleY + transY;
            actions.add(new cubicToElement(x1, y1, x2, y2, x3, y3));
        }

        // Loading replaces every element, so the whole Path must be rebuilt rather than only the
        // tail segment appended.
        needRecreate = true;
        updatePath();
    }

    /**
     * Writes six strings per element in list order, the layout dataFromStringArrayList reads back.
     * forSaving does not change the output.
     */
    public void addToArrayList(final ArrayList<String> stringList, boolean forSaving)
    {
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement a) {
                String[] segString = new String[]
                        {
                                String.valueOf(a.x1), String.valueOf(a.y1),
                                String.valueOf(a.x2), String.valueOf(a.y2),
                                String.valueOf(a.x3), String.valueOf(a.y3)
                        };
                stringList.addAll(Arrays.asList(segString));
            }
        });
    }

    public Bundle styleToBundle()
    {
        // Starts from the fill options' own bundle and adds the contour and alpha entries.
        // setStyleFromBundle reads back these same keys.
        Bundle toRet = fillOptions.toBundle();
        toRet.putString("lAc1", commonFuncs.boolToString(closedContour));
        toRet.putInt("Kzd2", fillAlpha);
        toRet.putInt("Qs16", strokeAlpha);
        return toRet;
    }

    public customBezier setStyleFromBundle(Bundle bun)
    {
        fillOptions.fromBundle(bun);
        fillAlpha = bun.getInt("Kzd2");
        strokeAlpha = bun.getInt("Qs16");
        closedContour = commonFuncs.stringToBool(bun.getString("lAc1"));
        return this;
    }

    public customBezier setStyleForMask()
    {
        // One dp, rounded up to a whole pixel, so the outline is never thinner than one pixel.
        fillOptions.setStroke_width((int) Math.ceil(commonFuncs.dpToPx(1)));
        fillOptions.setStroke_color(Color.DKGRAY);
        fillOptions.setFill_color(Color.WHITE);
        fillAlpha = 0;
        strokeAlpha = 255;
        closedContour = true;
        return this;
    }

    /**
     * One node of the list. (x1,y1) and (x2,y2) are the control points of the segment arriving at
     * the end point (x3,y3). The segment's start is the end point of prev, or, for the root on a
     * closed contour, of the list's tail.
     */
    public class cubicToElement {
        public float x1;
        public float y1;
        public float x2;
        public float y2;
        public float x3;
        public float y3;

        public void set(float x1, float y1, float x2, float y2, float x3, float y3) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
        }

        public cubicToElement next = null;
        public cubicToElement prev = null;

        /**
         * Adds the same offset to every x and y, so a copy with offset 10 sits 10 units right of
         * and 10 units below its source. The cb argument is not read.
         */
        public cubicToElement(customBezier cb, cubicToElement dat, float offset)
        {
            this(dat.x1 + offset, dat.y1 + offset, dat.x2 + offset, dat.y2 + offset, dat.x3 + offset, dat.y3 + offset);
        }

        public cubicToElement(customBezier cb, PointF add_control_1, PointF add_control_2, PointF point)
        {
            this(add_control_1.x, add_control_1.y, add_control_2.x, add_control_2.y, point.x, point.y);
        }

        public cubicToElement(float x1, float y1, float x2, float y2, float x3, float y3) {
            set(x1, y1, x2, y2, x3, y3);
        }

        public PointF getControlP1()
        {
            return new PointF(x1, y1);
        }

        public PointF getPoint()
        {
            return new PointF(x3,y3);
        }

        public PointF getControlP2()
        {
            return new PointF(x2, y2);
        }

        public void setPoint(PointF point)
        {
            setPoint(point.x, point.y);
        }

        public void setControlPoint1(PointF point)
        {
            setControlPoint1(point.x, point.y);
        }

        public void setControlPoint2(PointF point)
        {
            setControlPoint2(point.x, point.y);
        }

        public void setPoint(float x, float y)
        {
            this.x3 = x;
            this.y3 = y;
        }

        public void setControlPoint1(float x, float y)
        {
            this.x1 = x;
            this.y1 = y;
        }

        public void setControlPoint2(float x, float y)
        {
            this.x2 = x;
            this.y2 = y;
        }

        /**
         * Exact float equality on all six coordinates, ignoring the links, so two separate nodes
         * can compare equal.
         */
        public boolean compare(cubicToElement el)
        {
            return (el != null && this.x1 == el.x1 && this.x2 == el.x2
                    && this.x3 == el.x3 && this.y1 == el.y1 && this.y2 == el.y2
                    && this.y3 == el.y3);
        }
    }

    public customBezier.cubicToElement selected = null;
    public float pointRad = commonFuncs.dpToPx(6);
    private float controlRad = commonFuncs.dpToPx(3);
    Path path = new Path();
    public Path directionPath = new Path();
    public boolean updatedGeometry = true;

    boolean needRecreate = false;

    public FillInfo getFillOptions()
    {
        return fillOptions;
    }

    /**
     * Closing always recomputes the root's control points so the closing segment continues the
     * tangents at both ends. Opening zeroes fillAlpha because an open contour is not meant to show
     * a fill.
     */
    public void close(boolean toClose)
    {
        closedContour = toClose;
        if(toClose)
            actions.fixLastPoint(true);
        else
            fillAlpha = 0;
        needRecreate = true;
        updatePath();
    }

    public customBezier copy(OnBezierListener listener, float offset)
    {
        customBezier cb = new customBezier(listener);
        // The list is created through cb, so its methods read cb's closedContour. The copy does
        // not keep the selection, rotation or scale of the source.
        cb.actions = cb.new cubicToList();
        cb.actions.copyFrom(actions, offset);
        cb.needRecreate = true;
        cb.closedContour = closedContour;
        cb.fillOptions = fillOptions.copy();
        cb.fillAlpha = fillAlpha;
        cb.strokeAlpha = strokeAlpha;
        return cb;
    }

    public int getCurrScale()
    {
        return currScale;
    }

    public int getCurrRot()
    {
        return currRot;
    }

    /**
     * Scales relative to the last call. Going from 100 to 150 gives ratio 1.5, and going back to
     * 100 gives 100/150. Every control point and end point is moved through pointAlongSegment from
     * the cached centre.
     */
    public void scale(int newScale)
    {
        final float ratio = (float) newScale / currScale;
        currScale = newScale;
        if (center == null)
            center = actions.getCenteroid();
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement a) {
                a.setControlPoint1(commonFuncs.pointAlongSegment(center, a.getControlP1(), ratio));
                a.setControlPoint2(commonFuncs.pointAlongSegment(center, a.getControlP2(), ratio));
                a.setPoint(commonFuncs.pointAlongSegment(center, a.getPoint(), ratio));
            }
        });
        updatePathRecreate();
        if(listener != null)
            listener.pathChanged(this);
    }

    /**
     * Rotates only by the change from the last call: moving from 30 to 45 turns every point 15
     * degrees about the cached centre.
     */
    public void rotate(int newRot)
    {
        final int diff = newRot - currRot;
        currRot = newRot;
        if (center == null)
            center = actions.getCenteroid();
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement a) {
                a.setControlPoint1(commonFuncs.rotateAroundDegrees(a.getControlP1(), center, diff));
                a.setControlPoint2(commonFuncs.rotateAroundDegrees(a.getControlP2(), center, diff));
                a.setPoint(commonFuncs.rotateAroundDegrees(a.getPoint(), center, diff));
            }
        });
        updatePathRecreate();
        if(listener != null)
            listener.pathChanged(this);
    }

    /**
     * keep accepts the moved coordinates and restarts the counters at 100 and 0. Otherwise scale
     * and rotate are driven back to those values, which undoes the steps about the same pivot.
     * updatedGeometry forces the gradient bounds to be recomputed.
     */
    public void commitTransforms(boolean keep)
    {
        if (keep) {
            currScale = 100;
            currRot = 0;
        } else {
            // undo the pending transforms
            scale(100);
            rotate(0);
        }
        updatedGeometry = true;
        if(listener != null)
            listener.pathChanged(this);
    }

    interface CubicAction
    {
        void doOn(cubicToElement a);
    }

    /**
     * root and tail are both null when empty and both set otherwise. Code outside this class, for
     * example addPointAfterSelected, also relinks nodes and moves tail directly.
     */
    public class cubicToList {

        cubicToElement root = null;
        cubicToElement tail = null;

        cubicToList() {}

        /**
         * Appends offset copies and does not clear this list first, so callers start from an empty
         * list.
         */
        public void copyFrom(cubicToList list, float offset)
        {
            if (list.isEmpty())
                return;
            cubicToElement ptr = list.root;
            while (ptr != null)
            {
                add(new cubicToElement(customBezier.this, ptr, offset));
                ptr = ptr.next;
            }
        }

        /**
         * Recursion depth equals the list length, and it walks the whole list on every count call.
         */
        private int recCount(cubicToElement ptr) {
            return ptr == null ? 0 : recCount(ptr.next) + 1;
        }

        public int count() {
            return recCount(root);
        }

        /**
         * The zero control points mark a start point. fixLastPoint(false) treats zeroed root
         * control points as still needing values.
         */
        public void add(float x1, float y1) {
            add(new cubicToElement(0, 0, 0, 0, x1, y1));
        }

        /**
         * Links to the current tail without touching the new node's prev when the list is empty. A
         * node must not already belong to another list.
         */
        public void add(cubicToElement element) {

            if (isEmpty()) {
                root = element;
                tail = root;
            } else {
                tail.next = element;
                element.prev = tail;
                element.next = null;
                tail = tail.next;
            }
        }

        public boolean isEmpty() {
            return (tail == null || root == null);
        }

        public cubicToElement getFirst()
        {
            return root;
        }

        public cubicToElement getLast()
        {
            return tail;
        }

        public void clear()
        {
            root = null;
            tail = null;
        }

        public void iterateAndDo(CubicAction act)
        {
            iterateAndDo(null, act);
        }

        /**
         * With a null base, the action runs on the root and every later node. With a given base,
         * that base is skipped and only the nodes after it are visited. updatePathRecreate relies
         * on this to leave out the root, which supplies only the moveTo.
         */
        public void iterateAndDo(cubicToElement base, CubicAction act)
        {
            if (base == null)
            {
                base = root;
                if (base == null)
                    return;
                act.doOn(base);
            }

            base = base.next;
            while (base != null)
            {
                act.doOn(base);
                base = base.next;
            }
        }

        /**
         * Averages end points only, ignoring control points. End points (0,0), (4,0) and (2,6)
         * give (2,2). An empty list gives (0,0).
         */
        public PointF getCenteroid()
        {
            PointF sum = new PointF();
            float count = 0;
            cubicToElement ptr = this.root;
            if (ptr == null)
                return sum;
            while (ptr != null)
            {
                sum.set(sum.x + ptr.x3, sum.y + ptr.y3);
                ptr = ptr.next;
                count++;
            }
            sum.set(sum.x / count, sum.y / count);
            return sum;
        }

        /**
         * The node after the removed one takes its first control point, so the merged segment runs
         * from the previous end point with the removed node's first handle and the next node's
         * second handle. The return value prefers the next node, then the previous one, and
         * becomes the new selection in removeSelected.
         */
        public cubicToElement remove(cubicToElement element)
        {
            if (element == null || isEmpty())
                return null;
            cubicToElement ret = element.next == null ? element.prev : element.next;
            if (element.next != null) {
                element.next.setControlPoint1(element.x1, element.y1);
                element.next.prev = element.prev;
            } else
                tail = element.prev;

            if (element.prev != null)
                element.prev.next = element.next;
            else
                root = element.next;

            element.prev = null;
            element.next = null;
            return ret;
        }

        /**
         * Sets the root's two control points, which shape the closing segment. The first is
         * derived from the tail's second control point and end point, and the second from the next
         * node's first control point and the root's end point, both with factor 2 in
         * pointAlongSegment. Without mandatory, it acts only when checkEquality matches the root's
         * four control coordinates against 0, as add(x, y) leaves them. A single node is left
         * alone because root.next would be null.
         */
        public void fixLastPoint(boolean mandatory)
        {
            if (isEmpty())
                return;
            else if(root == tail)
                return;
            else if (mandatory || commonFuncs.checkEquality(0.0f, root.x1, root.x2, root.y1, root.y2))
            {
                PointF last_to_first = commonFuncs.pointAlongSegment(
                        new PointF(tail.x2, tail.y2),
                        new PointF(tail.x3, tail.y3),
                        2);
                PointF first_to_last = commonFuncs.pointAlongSegment(
                        new PointF(root.next.x1, root.next.y1),
                        new PointF(root.x3, root.y3),
                        2);

                root.setControlPoint1(last_to_first.x, last_to_first.y);
                root.setControlPoint2(first_to_last.x, first_to_last.y);
            }
        }

        /**
         * Uses value comparison through compare, so el must be non-null.
         */
        public boolean contains(cubicToElement el)
        {
            cubicToElement ptr = root;
            while (ptr != null)
            {
                if (el.compare(ptr))
                    return true;
                ptr = ptr.next;
            }
            return  false;
        }

        /**
         * Grows a box from a 2 by 2 square at the root's end point, first over all end points,
         * then over the extrema that findExtremaCubicCurve reports for each segment, including the
         * closing one when closed. Finally it grows by strokeWidth on every side. An empty list
         * yields (0,0,1,1).
         */
        public void getBounds(RectF bounds, float strokeWidth)
        {
            cubicToElement ptr = root;
            if (ptr == null)
            {
                bounds.set(0,0,1,1);
                return;
            }

            bounds.set(ptr.x3 - 1, ptr.y3 - 1,ptr.x3 + 1, ptr.y3 + 1);
            ptr = root;
            while (ptr != null)
            {
                bounds.set(Math.min(ptr.x3, bounds.left), Math.min(ptr.y3, bounds.top), Math.max(ptr.x3, bounds.right), Math.max(ptr.y3, bounds.bottom));
                ptr = ptr.next;
            }

            ptr = root.next;
            while (ptr != null)
            {
                PointF[] params = new PointF[]{
                        new PointF(ptr.prev.x3, ptr.prev.y3),
                        new PointF(ptr.x1, ptr.y1),
                        new PointF(ptr.x2, ptr.y2),
                        new PointF(ptr.x3, ptr.y3)
                };

                PointF[] toAdd = commonFuncs.findExtremaCubicCurve(params);
                for (PointF add : toAdd)
                    bounds.set(Math.min(add.x, bounds.left), Math.min(add.y, bounds.top), Math.max(add.x, bounds.right), Math.max(add.y, bounds.bottom));
                ptr = ptr.next;
            }

            if (closedContour && count() > 1)
            {
                PointF[] params = new PointF[]{
                         new PointF(tail.x3, tail.y3),
                        new PointF(root.x1, root.y1),
                        new PointF(root.x2, root.y2),
                        new PointF(root.x3, root.y3)
                };

                PointF[] toAdd = commonFuncs.findExtremaCubicCurve(params);
                for (PointF add : toAdd)
                    bounds.set(Math.min(add.x, bounds.left), Math.min(add.y, bounds.top), Math.max(add.x, bounds.right), Math.max(add.y, bounds.bottom));
            }

            // A negative inset enlarges the box. updatePaint passes half the stroke width, so a
            // 4px stroke adds 2px on each side.
            bounds.inset(-strokeWidth, -strokeWidth);
        }
    }


    interface OnBezierListener {
        void pathChanged(customBezier cb);
    }

    private OnBezierListener listener = null;

    /**
     * Package-private, so instances come from this package. The listener may be null, and every
     * notification checks for that.
     */
    customBezier(OnBezierListener listener) {
        this.listener = listener;
        controlPnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        controlPnt.setColor(Color.argb(100, 0, 0, 0));
        controlPnt.setStrokeWidth(commonFuncs.dpToPx(2));
        controlPnt.setStyle(Paint.Style.FILL);

        controlPntInverted = new Paint(controlPnt);
        pntIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntIndicator.setStyle(Paint.Style.STROKE);
        pntIndicator.setStrokeWidth(commonFuncs.dpToPx(4));
        pntIndicator.setColor(Color.argb(120, 0, 0, 0));
        controlPntInverted.setStyle(Paint.Style.FILL);
        controlPntInverted.setColor(Color.argb(255, 255, 255, 255));
        controlPnt.setStrokeWidth(commonFuncs.dpToPx(2));
        controlPntInverted.setStrokeWidth(commonFuncs.dpToPx(2));

        controlPntLast = new Paint(Paint.ANTI_ALIAS_FLAG);
        controlPntLast.setColor(Color.argb(200, 0, 0, 0));

        controlPntRest = new Paint(Paint.ANTI_ALIAS_FLAG);
        controlPntRest.setColor(Color.parseColor("#00bcd4"));

        handlePnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePnt.setColor(Color.WHITE);
        handlePnt.setStrokeWidth(commonFuncs.dpToPx(1) * 1.5f);

        handlePntInverted = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePntInverted.setColor(Color.argb(80, 0, 0, 0));
        handlePntInverted.setStrokeWidth(commonFuncs.dpToPx(3));

        // Default style: fully transparent white fill and a dark grey stroke, both solid colours,
        // with round caps.
        fillOptions = new FillInfo(unifiedColor_selector.TYPE_COLOR, Color.argb(0, 255, 255,255), new GradientMaker.GradientFill(),
                unifiedColor_selector.TYPE_COLOR, Color.parseColor("#212121"), new GradientMaker.GradientFill(), defaultStrokeWidth, Paint.Cap.ROUND);

        pathStrokePnt.setStyle(Paint.Style.STROKE);
        pathStrokePnt.setStrokeCap(Paint.Cap.ROUND);
        pathStrokePnt.setStrokeJoin(Paint.Join.ROUND);
        pathFillPnt.setStrokeCap(Paint.Cap.ROUND);
        pathFillPnt.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Factor is capped at 3. A point is hit when both axis distances are within 2*pointRad/factor,
     * for example 4dp each way with pointRad 6dp and factor 3. The first match in list order wins,
     * so stacked points pick the earliest.
     */
    public boolean selectPoint(float x, float y, float factor) {
        factor = Math.min(factor, 3);
        for (cubicToElement ptr = actions.getFirst(); ptr != null; ptr = ptr.next) {
            if (Math.abs(ptr.x3 - x) > ((pointRad / factor) * 2)) continue;
            if (Math.abs(ptr.y3 - y) > ((pointRad / factor) * 2)) continue;

            selected = ptr;
            if(listener != null)
                listener.pathChanged(this);
            return true;
        }
        return false;
    }

    /**
     * Returns false once the last node is gone, so the caller can discard the shape. The Path is
     * rebuilt because the neighbours were relinked.
     */
    public boolean removeSelected() {
        selected = actions.remove(selected);
        needRecreate = true;
        updatePath();
        return !actions.isEmpty();
    }

    /**
     * For whole drags with snapping on, the centroid is snapped and the resulting delta is applied
     * to every coordinate, so the shape's centre lands on the snap grid.
     */
    public void dragCurrent(float dx, float dy) {
        if (currDrag == DragTarget.whole) {
            if(MainActivity.helperClass.snapEnabled())
            {
                PointF center = actions.getCenteroid();
                dx = MainActivity.helperClass.snapPosX(center.x + dx, true) - center.x;
                dy = MainActivity.helperClass.snapPosY(center.y + dy, true) - center.y;
            }
            final float finalDx = dx;
            final float finalDy = dy;
            actions.iterateAndDo(new CubicAction() {
                @Override
                public void doOn(cubicToElement a) {
                    a.x1 += finalDx;
                    a.x2 += finalDx;
                    a.x3 += finalDx;
                    a.y1 += finalDy;
                    a.y2 += finalDy;
                    a.y3 += finalDy;
                }
            });
            needRecreate = true;
            updatePath();
            return;
        }
        if (selected == null)
            return;

        switch (currDrag) {
            case currP:
                // The end point moves by the snapped difference, not the raw delta. From x3 10
                // with dx 3 snapping to 15, every attached handle moves by 5 and keeps its offset
                // from the point.
                float diffX = snapX(selected.x3 + dx) - selected.x3;
                float diffY = snapY(selected.y3 + dy) - selected.y3;

                selected.x3 += diffX;
                selected.y3 += diffY;
                // The incoming handle exists only when there is a previous node or the contour
                // wraps to the tail. The outgoing handle is the next node's first control point,
                // or the root's on a closed contour.
                if (selected.prev != null || closedContour) {
                    selected.x2 += diffX;
                    selected.y2 += diffY;
                }
                if (selected.next != null) {
                    selected.next.x1 += diffX;
                    selected.next.y1 += diffY;
                } else if (closedContour) {
                    actions.root.x1 += diffX;
                    actions.root.y1 += diffY;
                }
                break;
            case prevP:
                if (selected.prev != null || closedContour) {
                    // Handles are snapped to absolute positions, unlike the end point, which moves
                    // by a delta.
                    selected.x2 = snapX(selected.x2 + dx);
                    selected.y2 = snapY(selected.y2 + dy);
                    break;
                }
                // no previous handle on an open path: move the next handle instead
            case nextP:
                if (selected.next == null) {
                    if (closedContour) {
                        actions.root.x1 = snapX(actions.root.x1 + dx);
                        actions.root.y1 = snapY(actions.root.y1 + dy);
                    }
                } else {
                    selected.next.x1 = snapX(selected.next.x1 + dx);
                    selected.next.y1 = snapY(selected.next.y1 + dy);
                }
                break;
        }
        needRecreate = true;
        updatePath();
    }

    private float snapX(float x)
    {
        return MainActivity.helperClass.snapPosX(x, true);
    }

    private float snapY(float y)
    {
        return MainActivity.helperClass.snapPosY(y, true);
    }

    public void selectMe(){
        selected = actions.getLast();
    }

    public void resetDragTarget()
    {
        currDrag = DragTarget.none;
    }

    public void setDragWhole()
    {
        setDragTarget(DragTarget.whole);
    }

    public void setDragTarget(customBezier.DragTarget target)
    {
        currDrag = target;
    }

    /**
     * Uses a strict less-than, so a touch exactly on the boundary that selectPoint accepts does
     * not count as a grab here. Away from the end point, the nearest existing handle is chosen. A
     * tie goes to nextP, and with no handles at all the end point is dragged.
     */
    public void setDragTarget(float currX, float currY, float factor) {
        if (selected == null)
            return;

        PointF p = new PointF(selected.x3, selected.y3);

        factor = Math.min(factor, 3);

        if (Math.abs(p.x - currX) < (pointRad / factor) * 2 && Math.abs(p.y - currY) < (pointRad / factor) * 2)
            currDrag = DragTarget.currP;
        else {
            p = null;
            if (selected.prev != null || closedContour)
                p = new PointF(selected.x2, selected.y2);

            PointF next = null;
            if (selected.next != null)
                next = new PointF(selected.next.x1, selected.next.y1);
            else if (closedContour)
                next = new PointF(actions.root.x1, actions.root.y1);

            if (p == null && next == null)
                currDrag = DragTarget.currP;
            else if (p == null)
                currDrag = DragTarget.nextP;
            else if (next == null)
                currDrag = DragTarget.prevP;
            else
            {
                double distPrev = commonFuncs.dist(p.x, p.y, currX, currY);
                double distNext = commonFuncs.dist(next.x, next.y, currX, currY);
                if(distPrev < distNext)
                    currDrag = DragTarget.prevP;
                else
                    currDrag = DragTarget.nextP;
            }
        }
    }

    /**
     * Solid colours clear any previous shader. setAlpha comes after setColor because setColor also
     * replaces the alpha.
     */
    private void updatePaint()
    {
        if(updatedGeometry && ((fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT) ||
                (fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT)))
        {
            actions.getBounds(PathBounds, (getFillOptions().getStroke_width()) * .5f);
            updatedGeometry = false;
        }

        if (fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT) {
            pathFillPnt.setShader(fillOptions.getFill_gradient().getShader(PathBounds));
        } else {
            pathFillPnt.setShader(null);
            pathFillPnt.setColor(fillOptions.getFill_color());
        }
        pathFillPnt.setAlpha(fillAlpha);

        if (fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT) {
            pathStrokePnt.setShader(fillOptions.getStroke_gradient().getShader(PathBounds));
        } else {
            pathStrokePnt.setShader(null);
            pathStrokePnt.setColor(fillOptions.getStroke_color());
        }
        pathStrokePnt.setAlpha(strokeAlpha);

        pathStrokePnt.setStrokeWidth(fillOptions.getStroke_width());


        fillOptions.applyCapOnPaint(pathStrokePnt);
        fillOptions.applyCapOnPaint(pathFillPnt);
    }

    public void drawPath(Canvas canvas) {
        updatePaint();
        // In Android a zero stroke width draws a one-pixel hairline, so zero is skipped to show no
        // outline.
        if (!(pathStrokePnt.getStrokeWidth() == 0))
            canvas.drawPath(path, pathStrokePnt);
        canvas.drawPath(path, pathFillPnt);
    }

    /**
     * Divides marker radii and handle widths by factor, capped at 3, and by a further 1.4 when
     * inverted. For example pointRad 6dp, factor 2 and inverted give about 2.14dp. The fields are
     * restored at the end because selectPoint and setDragTarget read pointRad for hit testing.
     */
    public void drawPathPoints(final Canvas canvas, boolean showHandles, final boolean inverted, float factor) {
        factor = Math.min(factor, 3);
        if (actions.isEmpty())
            return;


        final float buffControlRad = controlRad;
        final float buffPoint = pointRad;
        float handleWidth = this.handlePnt.getStrokeWidth();
        float handleInvertedWidth = this.handlePntInverted.getStrokeWidth();
        this.handlePnt.setStrokeWidth(handleWidth / factor);
        this.handlePntInverted.setStrokeWidth(handleInvertedWidth / factor);
        controlRad = controlRad / ((inverted ? 1.4f : 1f) * factor);
        pointRad = pointRad / (factor * (!inverted ? 1f : 1.4f));
        // Handles are drawn only with a selection and more than one node. Which handles appear
        // follows the same rules dragCurrent uses.
        if (showHandles && selected != null && actions.tail != actions.root) {
            if (selected.prev != null || closedContour) {
                canvas.drawLine(selected.x2, selected.y2, selected.x3, selected.y3,
                        inverted ? handlePnt : handlePntInverted);
                canvas.drawCircle(selected.x2, selected.y2, controlRad, inverted ? controlPntInverted : controlPnt);
            }
            if (selected.next != null) {
                canvas.drawLine(selected.x3, selected.y3, selected.next.x1, selected.next.y1,
                        inverted ? handlePnt : handlePntInverted);
                canvas.drawCircle(selected.next.x1, selected.next.y1, controlRad, inverted ? controlPntInverted : controlPnt);
            }
            else if (closedContour){
                canvas.drawLine(selected.x3, selected.y3, actions.root.x1, actions.root.y1,
                        inverted ? handlePnt : handlePntInverted);
                canvas.drawCircle(actions.root.x1, actions.root.y1, controlRad, inverted ? controlPntInverted : controlPnt);
            }
        }


        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement a) {
                cubicToElement ptr = null;
                // In inverted mode, each point gets a triangle toward its next segment. Its tip
                // lies 2.5 point radii from the point, in the direction of the fifth entry that
                // getPointOnCurve returns at 0.2, the same entry addPointAfterSelected uses as a
                // split point. Its other two corners are that tip rotated by plus and minus 90
                // degrees about the point.
                if(inverted && getCount() > 1 && selected != null)
                {
                    if(a.next != null)
                        ptr = a.next;
                    else if(closedContour)
                        ptr = actions.root;
                }

                if(ptr != null)
                {
                    PointF start = new PointF(a.x3, a.y3);
                    PointF[] curve = commonFuncs.getPointOnCurve(start, new PointF(ptr.x1, ptr.y1), new PointF(ptr.x2, ptr.y2), new PointF(ptr.x3, ptr.y3), .2f);
                    PointF spot = commonFuncs.pointAlongSegment(start, curve[4], 0, pointRad * 2.5f);
                    PointF p1 = commonFuncs.rotateAroundDegrees(spot, start, 90);
                    PointF p2 = commonFuncs.rotateAroundDegrees(spot, start, -90);

                    // On a light stroke the arrow is drawn light, and the shared paint is then
                    // always reset to its constructor colour.
                    if(!commonFuncs.isDarkColor(fillOptions.getStroke_color()))
                        controlPnt.setColor(Color.argb(230, 255, 255, 255));

                    canvas.drawPath(getDirectionPointer(p1, spot, p2, directionPath), controlPnt);
                    controlPnt.setColor(Color.argb(100, 0, 0, 0));
                }
                // End points are drawn at half size while nothing is selected, and the tail gets
                // an extra darker dot to mark where addPointLast will continue.
                canvas.drawCircle(a.x3, a.y3, (pointRad * (selected == null ? .5f : 1f)), inverted ? controlPntInverted : controlPnt);

                if (!inverted && actions.tail == a && selected != null)
                    canvas.drawCircle(a.x3, a.y3, pointRad / 1.5f, controlPntLast);
            }
        });
        this.handlePnt.setStrokeWidth(handleWidth);
        this.handlePntInverted.setStrokeWidth(handleInvertedWidth);
        controlRad = buffControlRad;
        pointRad = buffPoint;
    }

    /**
     * Reuses toget when given, which is why drawPathPoints passes the shared directionPath instead
     * of allocating a Path for every point.
     */
    public Path getDirectionPointer(PointF p1, PointF p2, PointF p3, Path toget)
    {
        if (toget == null)
            toget = new Path();
        toget.reset();
        toget.moveTo(p1.x,p1.y);
        toget.lineTo(p2.x, p2.y);
        toget.lineTo(p3.x,p3.y);
        toget.close();
        return toget;
    }

    public Path getPath()
    {
        return path;
    }

    public int getCount() {
        return actions.count();
    }

    /**
     * Without needRecreate, only the tail node is added to the existing Path: a moveTo if the Path
     * is empty, otherwise a cubicTo. Any change other than appending at the tail must set
     * needRecreate first. Fewer than two nodes cannot be closed. Clearing center makes the next
     * transform take a fresh pivot.
     */
    public void updatePath()
    {
        if(actions.count() < 2)
            closedContour = false;
        if (needRecreate)
        {
            updatePathRecreate();
        } else if (!actions.isEmpty()) {
            cubicToElement poll = actions.getLast();
            if (path.isEmpty())
                path.moveTo(poll.x3, poll.y3);
            else
                path.cubicTo(poll.x1, poll.y1, poll.x2, poll.y2, poll.x3, poll.y3);
        }
        needRecreate = false;
        center = null;
        updatedGeometry = true;
        if(listener != null)
            listener.pathChanged(this);
    }

    /**
     * Also called directly by scale and rotate, which skips updatePath's reset of center and
     * updatedGeometry during transforms.
     */
    private void updatePathRecreate() {
        path.reset();
        if (actions.isEmpty())
            return;

        path.moveTo(actions.getFirst().x3, actions.getFirst().y3);
        actions.iterateAndDo(actions.getFirst(), new CubicAction() {
            @Override
            public void doOn(cubicToElement a) {
                path.cubicTo(a.x1, a.y1, a.x2, a.y2, a.x3, a.y3);
            }
        });

        if (closedContour) {
            // The closing segment uses the root's control points, so zeroed ones are filled in
            // before they are drawn.
            actions.fixLastPoint(false);
            path.cubicTo(actions.root.x1, actions.root.y1, actions.root.x2, actions.root.y2, actions.root.x3, actions.root.y3);
            path.close();
        }

    }

    /**
     * Needs at least two nodes and a non-null selection, since selected is read without a check.
     * The segment after the selection is split at t 0.5. The new node becomes the selection, and
     * when the split segment is the closing one it is appended after the tail and becomes the new
     * tail.
     */
    public void addPointAfterSelected() {
        if (actions.count() < 2)
            return;
        cubicToElement segmentEnd = null;
        if(selected.next == null)
        {
            if(closedContour)
                segmentEnd = actions.root;
            else
                segmentEnd = null;
        }
        else
            segmentEnd = selected.next;
        if (segmentEnd == null)
            return;
        // Splits the segment ending at segmentEnd at its midpoint. The new element takes the first
        // half and segmentEnd keeps the second, with its end point unchanged.
        PointF[] toAdd = commonFuncs.getPointOnCurve(new PointF(selected.x3, selected.y3),
                new PointF(segmentEnd.x1, segmentEnd.y1),
                new PointF(segmentEnd.x2, segmentEnd.y2),
                new PointF(segmentEnd.x3, segmentEnd.y3),
                0.5f);
        // segmentEnd's control points are overwritten with second-half values taken from the
        // split, while its end point stays.
        segmentEnd.setControlPoint1(toAdd[3].x, toAdd[3].y);
        segmentEnd.setControlPoint2(toAdd[1].x, toAdd[1].y);
        cubicToElement element = new cubicToElement(this, new PointF(toAdd[0].x, toAdd[0].y),
                new PointF(toAdd[2].x, toAdd[2].y),
                new PointF(toAdd[4].x, toAdd[4].y));

        if(selected.next != null) {
            element.next = selected.next;
            selected.next.prev = element;
        }
        element.prev = selected;
        selected.next = element;
        selected = element;
        if(element.next == null)
            actions.tail = element;
        needRecreate = true;
        updatePath();
    }

    /**
     * Refused on a closed contour. The first point gets zero control points. The second point gets
     * control points at .15 and .85 along the straight line from the previous point. Later points
     * take a first control point derived from the tail's second handle with factor 2, and a second
     * one at .6 toward the new point. No needRecreate is set, so updatePath appends just this
     * segment.
     */
    public boolean addPointLast(PointF point)
    {
        if(closedContour)
            return false;
        if (actions.tail == null) {
            actions.add(point.x, point.y);
        } else {
            PointF prevPoint = new PointF(actions.tail.x3, actions.tail.y3);
            PointF p1;
            PointF p2;
            if (actions.tail.prev == null) {
                p1 = commonFuncs.pointAlongSegment(prevPoint, point, .15f);
                p2 = commonFuncs.pointAlongSegment(prevPoint, point, .85f);
            } else {
                p1 = commonFuncs.pointAlongSegment(new PointF(actions.tail.x2, actions.tail.y2), prevPoint, 2f);
                p2 = commonFuncs.pointAlongSegment(prevPoint, point, .6f);
            }
            actions.add(new cubicToElement(this, p1, p2, point));
        }
        selected = actions.tail;
        updatePath();
        return true;
    }

    /**
     * A horizontal pair centred on mousePos spanning 0.6 of wrappedWidth. With mousePos (100,50)
     * and width 200: start (40,50), end (160,50), offset 40, and control points (80,90) and
     * (120,10), giving an S curve.
     */
    private cubicToElement[] getDefaultElements(PointF mousePos, float wrappedWidth)
    {
        float div = .3f;
        PointF start = new PointF(mousePos.x - (div * wrappedWidth), mousePos.y);
        PointF end = new PointF(mousePos.x + (div * wrappedWidth), mousePos.y);
        cubicToElement toRet = new cubicToElement(0, 0, 0, 0, start.x, end.y);
        float offset = .2f * wrappedWidth;
        cubicToElement element = new cubicToElement(start.x + offset, start.y + offset, end.x - offset, end.y - offset, end.x ,end.y);
        return new cubicToElement[] { toRet, element };
    }

    public void doDefaultPreset(PointF mousePos, float wrappedWidth)
    {
        cubicToElement[] filled = getDefaultElements(mousePos, wrappedWidth);
        actions.clear();
        actions.add(filled[0]);
        actions.add(filled[1]);
        selected = actions.tail;
        closedContour = false;
        needRecreate = true;
        updatePath();
    }

    /**
     * Builds four nodes: a start at the bottom left, an arch to the centre, down to the bottom
     * right, and a dip to below the bottom centre. (11*y2 - y1)*0.1 equals y2 plus a tenth of the
     * height, so with y1 0 and y2 100 the final point sits at 110. The root's zero control points
     * are filled by fixLastPoint if the shape is drawn closed.
     */
    public void doDefaultPresetMask(RectF mask_bounds, float circle_y_offset)
    {
        actions.clear();
        float y_off = circle_y_offset;
        float x1 = mask_bounds.left, y1 = mask_bounds.top - y_off, x2 = mask_bounds.right, y2 = mask_bounds.bottom - y_off,
                w = x2 - x1, h = y2 - y1;
        actions.add(x1, y2); // bottom left
        actions.add(new cubicToElement(x1, y1 + h * 0.7f, x1 + w * 0.2f, y1 + h * 0.5f, x1 + (x2 - x1) * 0.5f, y1+(y2 - y1) * 0.5f)); // centre
        actions.add(new cubicToElement(x1 + (w * 0.8f), y1 + h * .5f , x2, y1 + h * 0.7f, x2, y2)); // bottom right
        actions.add(new cubicToElement(x2, y1 + h * 1.3f, x1 + (x2 - x1) * 0.8f, (11f * y2 - y1) * 0.1f, x1 + (x2 - x1) * 0.5f, (11f * y2 - y1) * 0.1f)); // below the bottom centre
        selected = actions.root;
        needRecreate = true;
        updatePath();
    }


}

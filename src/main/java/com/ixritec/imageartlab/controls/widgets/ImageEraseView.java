/*
 * Shows a bitmap fitted into the view and lets the user erase parts of it with finger strokes, or
 * outline a free, square or circular selection and turn it into an erase mask. onSizeChanged sets
 * the usable bounds, and onDraw computes the image rectangle (imgArea) from them before drawing
 * the image, the recorded masks and the eraser or selection overlay. onTouchEvent and
 * setSelectionType read imgArea, so the view must have been sized and drawn once before touches
 * arrive or a selection type is chosen. Each mask is stored with the image rectangle current when
 * it was recorded, and drawMasks rescales it to the rectangle in use at draw time. The listener is
 * told when the mask count, the free selection's point count, the selection type or the image
 * rectangle changes.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.BmpPathMasks;
import com.ixritec.imageartlab.ShapeObject.CustomPath;
import com.ixritec.imageartlab.ShapeObject.EraserMask;
import com.ixritec.imageartlab.commonFuncs;

public class ImageEraseView extends View {
    /**
     * Radius in pixels of the secondary handle circle, set to 10dp in the initializer below; its
     * touch target is 1.5 times this radius.
     */
    private final float secondaryHandleRad;
    /**
     * Gap in pixels between the eraser circle's edge and the secondary handle; 0 disables the
     * handle so strokes follow the finger directly.
     */
    public float sizeUnder;
    public static final float defaultStrokeWidth = commonFuncs.dpToPx(7);
    Bitmap image;
    Paint pntImg;
    Paint pntBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntBackgroundCheckers;
    Paint pntMask;
    Paint pntEraserInd;
    Paint pntSelection;
    Paint pntSelectionFill;
    Paint pntSelectionHandle;
    Paint pntSelectionInv;
    BitmapShader backgroundCheckersShader;

    /**
     * True from the start of a stroke until its first quadTo, and passed to that call.
     */
    boolean firstQuadTo = false;
    Rect bounds;
    /**
     * Image rectangle in view coordinates; it stays null until the first onDraw after a size
     * change.
     */
    RectF imgArea;
    boolean needUpdateArea = false;
    /**
     * Finger movement since the previous move event, used to drag the selection rectangle and its
     * edges.
     */
    float dX = 0, dY = 0;
    float oldX = 0, oldY = 0;

    private final boolean enableStripes = false;
    private float TOUCH_TOLERANCE = 1;
    /**
     * Current eraser or selection point; the start value keeps the eraser indicator out of view
     * before the first touch.
     */
    private float mX = -10000, mY = -10000;
    /**
     * Grabbed part of the selection rectangle, as returned by touchedRectSide: -2 none, -1 the
     * inside (move), 0 left edge, 1 top edge, 2 bottom-right corner.
     */
    int handlesDrag = -2;
    Paint secondaryHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float selectionHandleRad = 2 * commonFuncs.dpToPx(3);
    float selectionHandleRad2 = 2 * commonFuncs.dpToPx(5);
    boolean draggingSecondaryHandle;
    /**
     * Offset from the secondary handle's center to the finger, kept so the eraser point does not
     * jump when the handle is grabbed off-center.
     */
    PointF touchCenterDist = new PointF();
    {
        secondaryHandleRad=commonFuncs.dpToPx(10);
        secondaryHandlePaint.setStrokeWidth(commonFuncs.dpToPx(1));
    }
    /**
     * Receives the image, its rectangle, the current point and radius on every move of an erase or
     * free-selection touch, and disable when the touch ends.
     */
    public interface OnNeedUpdatePreview {
        void update(Bitmap img, RectF imgArea, PointF point, float erRadius, float totalAngle);
        void disable();
    }
    public interface OnMaskChange {
        void masksCountChanged(int count);
        void freeSelCountChanged(int count);
        void selTypeChanged(SelectionShape type);
        void imgAreaUpdated(Rect rect);
    }

    OnMaskChange listener;
    OnNeedUpdatePreview previewListener;
    enum TouchMode {
        drag,
        none
    }
    TouchMode currTouchMode = TouchMode.none;
    enum EraserMode {
        erase,
        select;
    }
    enum SelectionShape {
        free, square, circle
    }

    EraserMode currEraserMode = EraserMode.erase;
    SelectionShape currSelectionShape = SelectionShape.free;
    CustomPath currSelectionPath = new CustomPath();
    RectF currSelectionRect = new RectF();
    float currStrokeWidth = defaultStrokeWidth;
    int currStrokeBlur = 0;
    public BmpPathMasks masks = new BmpPathMasks();

    Paint pntGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
    int gridSize = commonFuncs.dpToPxInt(10);

    /**
     * Converts the gap from dp to pixels and redraws the handle.
     */
    public void setSizeUnder(int sizeUnderDp) {
        this.sizeUnder = commonFuncs.dpToPx(sizeUnderDp);
        invalidate();
    }
    public void setPreviewListener(OnNeedUpdatePreview previewListener) {
        this.previewListener = previewListener;
    }
    /**
     * A null argument keeps the current masks.
     */
    public void setMasks(BmpPathMasks masks) {
        this.masks = masks==null?this.masks:masks;
        invalidate();
    }

    /**
     * Switching mode drops any selection and goes back to the free shape; setting the same mode
     * changes nothing.
     */
    public void setMode(EraserMode newMode) {
        if (newMode!=currEraserMode) {
            currSelectionShape = SelectionShape.free;
            currSelectionPath.reset();
            currEraserMode = newMode;
            invalidate();
        }
    }
    public float getCurrentEraserRadius() {
        return currStrokeWidth;
    }
    /**
     * Stored as the stroke width of new masks; the indicator circle is drawn with half of this
     * value as its radius.
     */
    public void setCurrentEraserRadius(int radius) {
        currStrokeWidth = radius;
        invalidate();
    }
    /**
     * Applies only to masks started after this call; no redraw is needed.
     */
    public void setCurrStrokeBlur(int blur) {
        this.currStrokeBlur = blur;
    }

    /**
     * The listener is told even when the type is unchanged. For square and circle a square 85% of
     * imgArea's shorter side is centered on it, e.g. an 800x600 area gives a 510x510 square; the
     * free shape just starts from an empty path.
     */
    public void setSelectionType(SelectionShape selType) {
        if (listener!=null) listener.selTypeChanged(selType);
        if (currSelectionShape!=selType) {
            currSelectionShape = selType;
            if (currSelectionShape==SelectionShape.square || currSelectionShape==SelectionShape.circle) {
                float size = Math.min(imgArea.width(), imgArea.height())*0.85f;
                currSelectionRect = new RectF(0, 0, size, size);
                currSelectionRect.offset(imgArea.centerX()-currSelectionRect.centerX(), imgArea.centerY()-currSelectionRect.centerY());
            }
            currSelectionPath.reset();
            updateSelectionPathFromRect();
            invalidate();
        }
    }
    /**
     * Rebuilds the selection path from the rectangle for square and circle; a free path is left
     * unchanged.
     */
    private void updateSelectionPathFromRect() {
        if (currSelectionShape == SelectionShape.circle) {
            currSelectionPath.reset();
            currSelectionPath.addOval(currSelectionRect);
        }
        else if (currSelectionShape == SelectionShape.square) {
            currSelectionPath.reset();
            currSelectionPath.addRect(currSelectionRect);
        }
    }

    public ImageEraseView(Context context, Bitmap bmp, final OnMaskChange listener) {
        super(context);
        image = bmp;
        this.listener = listener;

        pntImg = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntImg.setFilterBitmap(true);
        pntMask = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntMask.setStrokeWidth(5);
        pntMask.setStyle(Paint.Style.STROKE);
        pntEraserInd = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntEraserInd.setStyle(Paint.Style.FILL);
        pntSelection = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelection.setColor(Color.argb(200, 255, 255, 255));
        pntSelection.setStrokeWidth(commonFuncs.dpToPx(1));
        pntSelection.setPathEffect(new DashPathEffect(new float[] {commonFuncs.dpToPx(5), commonFuncs.dpToPx(2)}, 0));
        pntSelection.setStyle(Paint.Style.STROKE);
        pntSelectionFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectionInv = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectionFill.setColor(Color.argb(80, 233, 30, 99));
        pntSelectionInv.setColor(Color.argb(80, 0, 0, 0));
        pntSelectionInv.setStyle(Paint.Style.STROKE);
        pntSelectionInv.setStrokeWidth(commonFuncs.dpToPx(1));
        pntSelectionHandle = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectionHandle.setColor(Color.argb(180, 255, 255, 255));
        pntSelectionHandle.setStyle(Paint.Style.FILL);
        pntSelectionHandleInv = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectionHandleInv.setStrokeWidth(commonFuncs.dpToPx(1));
        pntSelectionHandleInv.setStyle(Paint.Style.STROKE);
        pntSelectionHandleInv.setColor(Color.argb(80, 0, 0, 0));

        // Forwards the free selection's point count to the listener passed to the constructor.
        currSelectionPath.setOnPathChangeListener(new CustomPath.OnPathChange() {
            @Override
            public void countChanged(int count) {
                listener.freeSelCountChanged(count);
            }
        });

        // If the checkered drawable cannot be decoded, neither the background paint nor the shader
        // exists, and masks are drawn with CLEAR instead of the checkered pattern.
        Bitmap backgroundCheckers = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkered);
        backgroundCheckersShader = backgroundCheckers==null?null:new BitmapShader(backgroundCheckers, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        if (backgroundCheckers!=null) {
            pntBackgroundCheckers = new Paint(Paint.ANTI_ALIAS_FLAG);
            pntBackgroundCheckers.setShader(backgroundCheckersShader);
        }
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * roundOut gives the smallest integer rectangle that fully contains the float one.
     */
    public Rect rectFToRect(RectF rect) {
        Rect r = new Rect();
        rect.roundOut(r);
        return r;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until both an image and laid-out bounds exist.
        if (image!=null && bounds!=null) {
            updateArea();
            //background
            if (pntBackgroundCheckers!=null) canvas.drawRect(imgArea, pntBackgroundCheckers);
            //image
            canvas.drawBitmap(image, null, imgArea, pntImg);
            //mask
            canvas.save();
            // Clipping keeps mask strokes from spilling outside the image.
            canvas.clipRect(imgArea);
            // With this translation, drawMasks maps a mask point p to imgArea.left + (p -
            // recordedArea.left) * scale, so masks recorded at one image size line up after a
            // resize.
            canvas.translate(imgArea.left, imgArea.top);
            drawMasks(canvas, pntMask, masks, imgArea, backgroundCheckersShader);
            canvas.translate(-1*imgArea.left, -1*imgArea.top);
            canvas.restore();
            //draw eraser circle
            if (currEraserMode==EraserMode.erase) {
                // The secondary handle sits straight below the eraser, joined by a line, and is
                // drawn as a dark outline and then a white fill.
                if (sizeUnder > 0) {
                    secondaryHandlePaint.setStyle(Paint.Style.STROKE);
                    secondaryHandlePaint.setColor(0x75000000);
                    canvas.drawLine(mX, mY, mX, mY + getSecondaryHandleOffset(), secondaryHandlePaint);
                    canvas.drawCircle(mX, mY + getSecondaryHandleOffset(), secondaryHandleRad, secondaryHandlePaint);
                    secondaryHandlePaint.setStyle(Paint.Style.FILL);
                    secondaryHandlePaint.setColor(Color.WHITE);
                    canvas.drawLine(mX, mY, mX, mY + getSecondaryHandleOffset(), secondaryHandlePaint);
                    canvas.drawCircle(mX, mY + getSecondaryHandleOffset(), secondaryHandleRad, secondaryHandlePaint);
                }
                // The indicator disc is painted twice at the same alpha, first black and then
                // white.
                pntEraserInd.setColor(0x96000000);
                canvas.drawCircle(mX, mY, currStrokeWidth*0.5f, pntEraserInd);
                pntEraserInd.setColor(0x96ffffff);
                canvas.drawCircle(mX, mY, currStrokeWidth*0.5f, pntEraserInd);
                canvas.drawCircle(mX, mY, 1, pntBlack);
            }
            //draw selection lines
            else if (currEraserMode==EraserMode.select) {
                // Free and square selections are outlined along the path; a circle is outlined by
                // its bounding square.
                canvas.drawPath(currSelectionPath.getPath(), pntSelectionFill);
                if (currSelectionShape == SelectionShape.free || currSelectionShape == SelectionShape.square) {
                    canvas.drawPath(currSelectionPath.getPath(), pntSelectionInv);
                    canvas.drawPath(currSelectionPath.getPath(), pntSelection);
                }
                else if (currSelectionShape == SelectionShape.circle) {
                    canvas.drawRect(currSelectionRect, pntSelectionInv);
                    canvas.drawRect(currSelectionRect, pntSelection);
                }

                //draw draggable handles
                if (currSelectionPath.isEmpty()) return;

                // A free selection shows a handle at its last point only while no finger is down.
                if (currSelectionShape==SelectionShape.free && currTouchMode==TouchMode.none) {
                    lastSelectionPoint = currSelectionPath.getLastPoint();
                    canvas.drawCircle(lastSelectionPoint.x, lastSelectionPoint.y, selectionHandleRad / 1.4f, pntSelectionHandleInv);
                    canvas.drawCircle(lastSelectionPoint.x, lastSelectionPoint.y, selectionHandleRad / 1.4f, pntSelectionHandle);
                }
                else if (currSelectionShape==SelectionShape.circle || currSelectionShape==SelectionShape.square) {
                    canvas.drawCircle(currSelectionRect.centerX(), currSelectionRect.top, selectionHandleRad2, pntSelectionHandleInv);
                    canvas.drawCircle(currSelectionRect.left, currSelectionRect.centerY(), selectionHandleRad2, pntSelectionHandleInv);
                    canvas.drawCircle(currSelectionRect.right, currSelectionRect.bottom, selectionHandleRad2, pntSelectionHandleInv);
                    canvas.drawCircle(currSelectionRect.centerX(), currSelectionRect.top, selectionHandleRad2, pntSelectionHandle);
                    canvas.drawCircle(currSelectionRect.left, currSelectionRect.centerY(), selectionHandleRad2, pntSelectionHandle);
                    canvas.drawCircle(currSelectionRect.right, currSelectionRect.bottom, selectionHandleRad2, pntSelectionHandle);
                }
            }
        }
    }

    /**
     * Eraser radius plus handle radius plus gap; e.g. a 20px stroke, a 30px handle and a 60px gap
     * put the handle center 10 + 30 + 60 = 100px below the eraser point.
     */
    private float getSecondaryHandleOffset() {
        return sizeUnder <= 0 ? 0 : currStrokeWidth * 0.5f + secondaryHandleRad + sizeUnder;
    }

    PointF lastSelectionPoint = new PointF();
    Paint pntSelectionHandleInv;
    /**
     * Draws every mask with a shared paint: round caps, fill or stroke, the mask's width and blur,
     * and either the checkered shader (so erased parts show the background) or CLEAR. The canvas
     * transform is rebuilt only when a mask's recorded area differs from the previous one; the
     * restore/save pair keeps one saved level at a time, and the starting empty rectangle makes
     * the first mask with a non-empty area set the transform.
     */
    static public void drawMasks(Canvas c, Paint mPaint, BmpPathMasks masks, RectF drawBounds, BitmapShader backgroundCheckersShader) {
        RectF lastRect = new RectF();
        c.save();
        for (EraserMask m : masks.getMasks()) {
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStyle(m.isStrokeFill() ? Paint.Style.FILL : Paint.Style.STROKE);
            mPaint.setStrokeWidth(m.getStrokeWidth());
            if (backgroundCheckersShader!=null)
                mPaint.setShader(backgroundCheckersShader);
            else
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mPaint.setMaskFilter(m.blur==0?null:new BlurMaskFilter(m.blur, BlurMaskFilter.Blur.NORMAL));
            if (!commonFuncs.equalsRectF(m.relativeArea, lastRect)) {
                lastRect.set(m.relativeArea);
                c.restore();
                c.save();
                // Scales the recorded area onto drawBounds; e.g. a mask recorded on a 400px-wide
                // area and drawn on an 800px-wide one is scaled by 2.
                c.scale(drawBounds.width() / lastRect.width(), drawBounds.height() / lastRect.height());
                c.translate(-1 * lastRect.left, -1 * lastRect.top);
            }
            c.drawPath(m.getPath().getPath(), mPaint);
        }
        c.restore();
    }

    /**
     * Fits the image inside bounds while keeping its aspect ratio and centers it. E.g. bounds
     * 1000x900 and a 2000x1000 image give ratio min(0.5, 0.9) = 0.5 and a 1000x500 area. The
     * listener gets the area shrunk inward to whole pixels.
     */
    private void updateArea() {
        if (needUpdateArea) {
            float ratio = Math.min(bounds.width()/(float)image.getWidth(), bounds.height()/(float)image.getHeight());

            imgArea = new RectF(0, 0, image.getWidth()*ratio, image.getHeight()*ratio);

            imgArea.offset(bounds.exactCenterX() - imgArea.centerX(), bounds.centerY() - imgArea.centerY());
            if (listener!=null) listener.imgAreaUpdated(new Rect((int)Math.ceil(imgArea.left), (int)Math.ceil(imgArea.top), (int)Math.floor(imgArea.right), (int)Math.floor(imgArea.bottom)));
            needUpdateArea = false;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new Rect(0, 0, w, h);
        int o = (int)(Math.min(bounds.width(), bounds.height())*0.05f);
        bounds.inset(o, o);
        needUpdateArea = true;
    }

    /**
     * In erase mode a new mask is started with the current width, blur and image area, and the
     * listener gets the new count. In select mode the point is added to the existing path without
     * a reset, so a new touch extends the current free selection.
     */
    public void touchFreeModeStart(float x, float y) {
        firstQuadTo = true;
        if (currEraserMode==EraserMode.erase) {
            masks.add(new EraserMask(currStrokeWidth, false, currStrokeBlur, imgArea));
            masks.getLast().getPath().reset();
            masks.getLast().getPath().lineTo(x, y, true);
            listener.masksCountChanged(masks.getCount());
        }
        else if (currEraserMode==EraserMode.select) {
            currSelectionPath.lineTo(x, y, currSelectionPath.isEmpty());
            invalidate();
        }
        mX = x;
        mY = y;
    }
    /**
     * Moves shorter than the tolerance on both axes are skipped. Otherwise a quadratic segment
     * uses the previous point as control and the midpoint as end, which smooths the line; e.g.
     * from (10,10) to (20,14) the control is (10,10) and the end (15,12).
     */
    public void touchFreeModeMove(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        CustomPath p = currSelectionPath;
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            if (currEraserMode==EraserMode.erase) {
                // Marks the mask as moved, which pointIfNotMoved checks when the finger lifts.
                p = masks.getLast().getPath();
                masks.getLast().moved();
            }
            p.quadTo(mX, mY, (x + mX)/2, (y + mY)/2, firstQuadTo);
            firstQuadTo = false;
            mX = x;
            mY = y;
        }
        invalidate();
    }

    /**
     * Adds the selection, or its inverse over the image area, as a new mask. Only a free selection
     * is cleared afterwards; a square or circle stays in place for reuse.
     */
    public void removeFreeSelection(boolean inverted) {
        masks.add(new EraserMask(inverted? currSelectionPath.getInverted(imgArea, 3) : currSelectionPath, imgArea));
        if (currSelectionShape==SelectionShape.free) currSelectionPath.reset();
        invalidate();
        listener.masksCountChanged(masks.getCount());
    }

    /**
     * Removes every mask and reports the new count.
     */
    public void undoAll() {
        masks.remAll();
        invalidate();
        listener.masksCountChanged(masks.getCount());
    }

    /**
     * Removes the newest mask and reports the new count.
     */
    public void undoOp() {
        masks.remLast();
        invalidate();
        listener.masksCountChanged(masks.getCount());
    }

    /**
     * Hit-tests a point against rect. Margins come from currSelectionRect: twice the handle radius
     * when that side exceeds three handle radii, else one. E.g. a 30px handle radius and 200px
     * width give 60px. The inner rectangle is checked first, so a point there is always -1, then
     * the left band (0), the top band (1) and the bottom-right square (2); anything else is -2.
     */
    public int touchedRectSide(PointF pnt, RectF rect) {
        int o = (int) (currSelectionRect.width()>selectionHandleRad2*3?selectionHandleRad2*2:selectionHandleRad2);
        int g = (int) (currSelectionRect.height()>selectionHandleRad2*3?selectionHandleRad2*2:selectionHandleRad2);
        RectF cRect = new RectF();
        cRect.set(rect.left+o, rect.top+g, rect.right-o, rect.bottom-g);
        if (cRect.contains(pnt.x, pnt.y)) return -1;
        cRect.set(rect.left-o, rect.top, rect.left+o, rect.bottom);
        if (cRect.contains(pnt.x, pnt.y)) return 0;
        cRect.set(rect.left, rect.top-g, rect.right, rect.top+g);
        if (cRect.contains(pnt.x, pnt.y)) return 1;
        cRect.set(rect.right-o, rect.bottom-g, rect.right+o, rect.bottom+g);
        return cRect.contains(pnt.x, pnt.y)?2:-2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamps the touch into the image area widened to whole pixels, so strokes cannot start or
        // run outside the image.
        final float floorX = Math.max((float)Math.floor(imgArea.left), Math.min(event.getX(), (float)Math.ceil(imgArea.right)));
        final float floorY = Math.max((float)Math.floor(imgArea.top), Math.min(event.getY(), (float)Math.ceil(imgArea.bottom)));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (currEraserMode==EraserMode.erase) {
                    if (sizeUnder > 0) {
                        // The handle is grabbed only when the touch is outside the eraser circle
                        // and within 1.5 handle radii of the handle's center; any other touch just
                        // moves the eraser without erasing.
                        draggingSecondaryHandle = (commonFuncs.dist(mX, mY, event.getX(), event.getY()) > currStrokeWidth * 0.5f) && (commonFuncs.dist(mX, mY + getSecondaryHandleOffset(), event.getX(), event.getY()) <= secondaryHandleRad * 1.5f);
                        if (draggingSecondaryHandle) {
                            touchCenterDist.set(event.getX() - mX, event.getY() - (mY + getSecondaryHandleOffset()));
                            // The stroke starts at the eraser point, not under the finger.
                            touchFreeModeStart(mX, mY);
                        }
                        else {
                            mX = floorX;
                            mY = floorY;
                            invalidate();
                        }
                    } else {
                        touchFreeModeStart(floorX, floorY);
                    }
                }
                else if (currEraserMode==EraserMode.select && currSelectionShape==SelectionShape.free) {
                    touchFreeModeStart(floorX, floorY);
                }
                else if (currEraserMode==EraserMode.select) {
                    handlesDrag = touchedRectSide(new PointF(event.getX(), event.getY()), currSelectionRect);
                }
                oldX = event.getX();
                oldY = event.getY();
                dX = dY = 0;

                currTouchMode = TouchMode.drag;
                break;
            case MotionEvent.ACTION_MOVE:
                dX = event.getX()-oldX;
                dY = event.getY()-oldY;
                oldX = event.getX();
                oldY = event.getY();
                if (currEraserMode==EraserMode.select && currSelectionShape!=SelectionShape.free) {
                    // Widens the area by 1px per side for the checks below; the matching inset
                    // after them restores it.
                    imgArea.inset(-1, -1); //allow selection range to be outside the image area
                    if (handlesDrag==-1) {
                        // The offset is bounded so the rectangle stays inside the area; e.g. area
                        // left 0, rect left 5 and dX -20 give max(-5, -20) = -5.
                        currSelectionRect.offset(Math.min(imgArea.right - currSelectionRect.right, Math.max(imgArea.left - currSelectionRect.left, dX)), Math.min(imgArea.bottom - currSelectionRect.bottom, Math.max(imgArea.top - currSelectionRect.top, dY)));
                    }
                    else if (handlesDrag==0) {
                        // The left edge stays 2 px left of the right edge and cannot pass the
                        // area's left, so the width stays at least 2 px, as the corner drag keeps
                        // it. The top edge below follows the same rule.
                        currSelectionRect.left = Math.max(imgArea.left, Math.min(currSelectionRect.right-2, currSelectionRect.left+dX));
                    }
                    else if (handlesDrag==1) {
                        currSelectionRect.top = Math.max(imgArea.top, Math.min(currSelectionRect.bottom-2, currSelectionRect.top+dY));
                    }
                    else if (handlesDrag==2) {
                        // The corner drag keeps the aspect ratio by taking the smaller scale; e.g.
                        // a 100x100 rectangle dragged to 150x120 scales by 1.2 to 120x120.
                        float widthMain = Math.min(imgArea.right - currSelectionRect.left, Math.max(2, event.getX() - currSelectionRect.left));
                        float heightMain = Math.min(imgArea.bottom - currSelectionRect.top, Math.max(2, event.getY() - currSelectionRect.top));
                        float oldWidth = currSelectionRect.width();
                        float oldHeight = currSelectionRect.height();
                        float scaleMult = Math.min(widthMain/oldWidth, heightMain/oldHeight);
                        currSelectionRect.right = currSelectionRect.left+oldWidth*scaleMult;
                        currSelectionRect.bottom = currSelectionRect.top+oldHeight*scaleMult;
                    }
                    imgArea.inset(1, 1); //allow selection range to be outside the image area
                    // Only a grabbed rectangle changes, so only then is the path rebuilt and
                    // redrawn.
                    if (handlesDrag!=-2) {
                        updateSelectionPathFromRect();
                        invalidate();
                    }
                } else {
                    if (currEraserMode==EraserMode.erase) {
                        if (sizeUnder>0 && draggingSecondaryHandle) {
                            // The eraser point is the finger minus the grab offset and the handle
                            // offset, clamped to the image area.
                            touchFreeModeMove(commonFuncs.clipValue(event.getX()-touchCenterDist.x, imgArea.left, imgArea.right), commonFuncs.clipValue(event.getY()-touchCenterDist.y - getSecondaryHandleOffset(), imgArea.top, imgArea.bottom));
                        }
                        else if (sizeUnder==0) {
                            touchFreeModeMove(floorX, floorY);
                        } else if (sizeUnder > 0) {
                            mX = floorX;
                            mY = floorY;
                            invalidate();
                        }
                    } else {
                        touchFreeModeMove(floorX, floorY);
                    }
                    // Selection moves report the default stroke width as radius.
                    if (previewListener!=null)
                        previewListener.update(image, imgArea, new PointF(mX, mY), currEraserMode==EraserMode.erase?getCurrentEraserRadius():defaultStrokeWidth, 0);
                }

                currTouchMode = TouchMode.drag;
                break;
            // Lifting the finger and every other action, including cancel, end the gesture and
            // release any grab.
            case MotionEvent.ACTION_UP:
            default:
                if (previewListener!=null)
                    previewListener.disable();
                handlesDrag = -2;
                if (currEraserMode==EraserMode.erase) {
                    // A touch with no movement becomes a dot at the lift point, only when strokes
                    // follow the finger directly.
                    if (sizeUnder == 0) masks.getLast().pointIfNotMoved(floorX, floorY);
                }
                draggingSecondaryHandle = false;
                currTouchMode = TouchMode.none;
                invalidate();
                break;
        }

        // Always consumes the event so the view keeps receiving the gesture.
        return true;
    }

    /**
     * Fills alternating gridSize cells, where x counts rows and y counts columns; a cell is drawn
     * when their parities differ, and cells at the far edges are cut to bounds.
     */
    public void drawAlphaGrid(Canvas c, RectF bounds) {
        if (bounds!=null) {
            pntGrid.setColor(Color.argb(150, 255, 255, 255));
            for (int x = 0; gridSize * x < bounds.height(); x++) {
                for (int y = 0; gridSize * y < bounds.width(); y++) {
                    if ((x % 2 == 0) ^ (y % 2 == 0)) {
                        RectF rect = new RectF(bounds.left + y * gridSize, bounds.top + x * gridSize, bounds.left + (y + 1) * gridSize, bounds.top + (x + 1) * gridSize);
                        rect.left = Math.max(bounds.left, rect.left);
                        rect.top = Math.max(bounds.top, rect.top);
                        rect.bottom = Math.min(bounds.bottom, rect.bottom);
                        rect.right = Math.min(bounds.right, rect.right);
                        c.drawRect(rect, pntGrid);
                    }
                }
            }
        }
    }
    /**
     * Draws diagonal lines across drawRect by rotating 45 degrees about its center. The lines span
     * the diagonal length, so the rotated set still covers every corner; spacing is diagonal/40,
     * e.g. a 300x400 rectangle gives a 500px diagonal and 12.5px spacing.
     */
    public void drawStripes(Canvas canvas, RectF drawRect) {
        pntBlack.setAlpha(150);
        canvas.save();
        canvas.rotate(45, drawRect.centerX(), drawRect.centerY());
        int distToCoverArea = (int) Math.ceil(Math.sqrt(drawRect.width()*drawRect.width()+drawRect.height()*drawRect.height()));
        float o = distToCoverArea/40f;
        float lw = (distToCoverArea-drawRect.width())*0.5f;
        float lh = (distToCoverArea-drawRect.height())*0.5f;
        for (float x = drawRect.left-lw; x <= drawRect.right+lw; x+=o) {
            canvas.drawLine(x, drawRect.top -lh, x, drawRect.bottom +lh, pntBlack);
        }
        canvas.restore();
    }
}

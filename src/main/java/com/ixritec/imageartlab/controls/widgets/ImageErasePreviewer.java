/*
 * Draws a magnified circular preview of the image around the current erase touch point, as an
 * overlay on top of its children. The erase view calls update with the bitmap, the image's
 * on-screen rectangle, the touch point and the stroke width. draw renders one frame and then
 * clears the bitmap and the area, so the preview appears only after an update and vanishes on the
 * next redraw without one. A touch inside the preview's bounding square swaps the circle between
 * the top-left and bottom-right corners.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ixritec.imageartlab.commonFuncs;

public class ImageErasePreviewer extends FrameLayout implements ImageEraseView.OnNeedUpdatePreview {
    RectF imgArea;
    Bitmap bmp;
    /**
     * Touch offsets inside imgArea, in screen pixels, clamped by update to lie within it.
     */
    float relX, relY;
    float eraserStroke = ImageEraseView.defaultStrokeWidth;
    float dp = commonFuncs.dpToPx(1);
    Paint pntPoint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint pntStrokeInv = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Two corner centres, filled in onSizeChanged once the view's size is known.
     */
    PointF[] previewCenters = new PointF[]{new PointF(), new PointF()};
    float previewPadding = commonFuncs.dpToPx(6);
    float previewRad = commonFuncs.dpToPx(40);
    boolean topLeftCenter = true;

    public ImageErasePreviewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        pntStroke.setStyle(Paint.Style.STROKE);
        pntStroke.setStrokeWidth(commonFuncs.dpToPx(5));
        pntStroke.setColor(Color.WHITE);

        pntStrokeInv.setStyle(Paint.Style.STROKE);
        pntStrokeInv.setColor(Color.argb(100,0,0,0));
        pntStrokeInv.setStrokeWidth(commonFuncs.dpToPx(7));

        pntPoint.setColor(Color.argb(150, 255, 255, 255));
        setWillNotDraw(false);
    }

    public PointF previewCenter() {
        // Top-left until a touch on the circle moves it to the bottom-right, and back.
        return previewCenters[topLeftCenter ? 0 : 1];
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (isInEditMode()) return;
        if (commonFuncs.isValidImage(bmp) && imgArea != null) {
            // Magnified circle showing the image around the touch point
            float scale = imgArea.width()/bmp.getWidth();
            float magnScale = previewRad/eraserStroke;

            BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Together these map a bitmap point p to magnScale * scale * (p - rel/scale), so the
            // touch point lands at the origin, which the canvas translation then puts at the
            // circle's centre.
            Matrix shaderMatrix = new Matrix();
            shaderMatrix.preScale(scale,scale);
            shaderMatrix.preTranslate(-(relX / scale),-(relY / scale));
            shaderMatrix.postScale(magnScale, magnScale);
            shader.setLocalMatrix(shaderMatrix);
            Paint pntBmp = new Paint(Paint.ANTI_ALIAS_FLAG);
            pntBmp.setFilterBitmap(true);
            pntBmp.setShader(shader);

            canvas.save();
            canvas.translate(previewCenter().x, previewCenter().y);
            canvas.drawCircle(0, 0, previewRad, pntBmp);
            canvas.drawCircle(0, 0, previewRad, pntStrokeInv);
            canvas.drawCircle(0, 0, previewRad, pntStroke);

            // The touch point is converted to bitmap pixels and clamped to valid indices so
            // getPixel never goes out of range at the edges.
            int c = bmp.getPixel(Math.max(0,Math.min((int) (relX / scale), bmp.getWidth() - 1)), Math.max(0, Math.min((int) (relY / scale), bmp.getHeight() - 1)));
            c = commonFuncs.getContrastColor(c);
            pntPoint.setColor(c);
            pntPoint.setAlpha(150);
            // A half-radius disc in a contrast colour at alpha 150, then a 1 dp dot in the
            // inverted colour, marks the exact point.
            canvas.drawCircle(0, 0, previewRad * 0.5f, pntPoint);
            pntPoint.setColor(commonFuncs.invertColor(c));
            pntPoint.setAlpha(255);
            canvas.drawCircle(0, 0, dp, pntPoint);
            canvas.restore();
            // Clearing after drawing limits each update to one frame of preview.
            bmp = null;
            imgArea = null;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        previewCenters[0].set(previewPadding + previewRad, previewPadding + previewRad);
        previewCenters[1].set(w - previewPadding - previewRad, h - previewPadding - previewRad);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The test uses the circle's bounding square, not its round edge. Returning false lets the
        // touch continue to the children, so the swap does not steal the gesture.
        if (Math.abs(previewCenter().x - event.getX()) < previewRad &&
                Math.abs(previewCenter().y - event.getY()) < previewRad
                ) {
            topLeftCenter = !topLeftCenter;
        }
        return false;
    }

    @Override
    public void update(Bitmap bitmap, RectF imgArea, PointF touch, float strokeWidth, float strokePressure) {
        bmp = bitmap;
        this.imgArea = imgArea;
        // Example: a touch left of the image gives a negative offset, which is clamped to 0.
        relX = Math.max(Math.min(touch.x - imgArea.left, imgArea.width()),0f);
        relY = Math.max(Math.min(touch.y - imgArea.top, imgArea.height()),0f);
        eraserStroke = strokeWidth;
        invalidate();
    }

    @Override
    public void disable() {
        bmp = null;
        imgArea = null;
        invalidate();
    }
}

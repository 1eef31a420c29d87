/*
 * Paints a rounded swatch in layers. First comes a checkerboard clipped to the inset bounds, then
 * the solid colour or a gradient over it, then an optional dark outline and an optional centred
 * number. All layers share one Paint, so each step sets the shader, style or colour it needs. The
 * setters only store a value and request a redraw, and setDisplayColor also reports to the
 * listener.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.commonFuncs;

/**
 * A colour swatch over a checkerboard, so alpha shows. It can show a small number (a 1-based
 * index) and an outline. Every setDisplayColor is reported to the colorChangeNotify listener.
 */
public class colorButton extends View {

    public interface colorChangeNotify {
        void colorDisplayChanged(int color);
    }

    int fillType;
    int color;
    GradientMaker.GradientFill gradient;
    boolean showNumber = false;
    int number = 1;
    boolean stroke = true;
    colorChangeNotify notify = null;
    Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF bounds = new RectF();

    /**
     * fillType 1 shows the solid color; 2 shows the gradient when one is given. The last argument
     * is not used by this swatch.
     */
    public colorButton(Context ctx, int fillType, int color, GradientMaker.GradientFill gradient, boolean unused) {
        super(ctx);
        this.fillType = fillType;
        this.color = color;
        this.gradient = gradient;
    }

    public void setDisplayColor(int color) {
        this.color = color;
        invalidate();
        // The listener is told even when the colour is unchanged.
        if (notify != null)
            notify.colorDisplayChanged(color);
    }

    public int getDisplayColor() {
        return color;
    }

    public void toggleNumberView(boolean show) {
        showNumber = show;
        invalidate();
    }

    public void setNumberToView(int n) {
        number = n;
        invalidate();
    }

    public void disableStroke() {
        stroke = false;
        invalidate();
    }

    public void setOnColorNotifyChange(colorChangeNotify listener) {
        notify = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The swatch is 40 dp square unless the parent's measure spec limits or fixes the size.
        int size = commonFuncs.dpToPxInt(40);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = commonFuncs.dpToPx(2);
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float corner = commonFuncs.dpToPx(4);
        canvas.save();
        canvas.clipRect(bounds);
        // Checkerboard under the swatch.
        float cell = commonFuncs.dpToPx(6);
        pnt.setShader(null);
        pnt.setStyle(Paint.Style.FILL);
        // Cells are 6 dp and alternate white and light grey by the parity of column plus row; the
        // loops cover the whole view and the clip trims them to the bounds.
        for (int i = 0; i * cell < getWidth(); i++)
            for (int j = 0; j * cell < getHeight(); j++) {
                pnt.setColor((i + j) % 2 == 0 ? Color.WHITE : Color.LTGRAY);
                canvas.drawRect(i * cell, j * cell, (i + 1) * cell, (j + 1) * cell, pnt);
            }
        canvas.restore();
        // With fillType 2 the shader replaces the paint colour; any other type, or a missing
        // gradient, fills with color.
        if (fillType == 2 && gradient != null)
            pnt.setShader(gradient.getShader(bounds));
        else
            pnt.setColor(color);
        canvas.drawRoundRect(bounds, corner, corner, pnt);
        pnt.setShader(null);
        if (stroke) {
            pnt.setStyle(Paint.Style.STROKE);
            // The outline is as wide as the inset and centred on the bounds' edge, so half of it
            // lies in the inset margin.
            pnt.setStrokeWidth(inset);
            pnt.setColor(Color.parseColor("#222222"));
            canvas.drawRoundRect(bounds, corner, corner, pnt);
            // Style goes back to fill for the number text.
            pnt.setStyle(Paint.Style.FILL);
        }
        if (showNumber) {
            // White or black text, whichever stands out from the swatch.
            boolean light = Color.alpha(color) < 128 || (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 150;
            // The luma check weights red, green and blue by 299, 587 and 114. Pure yellow gives
            // (255*299 + 255*587)/1000 = 225, above 150, so it gets black text. A colour with
            // alpha under 128 also counts as light, since the checkerboard shows through it.
            pnt.setColor(light ? Color.BLACK : Color.WHITE);
            pnt.setTextAlign(Paint.Align.CENTER);
            // Text is half the view height but at most 16 dp.
            pnt.setTextSize(Math.min(getHeight() / 2f, commonFuncs.dpToPx(16)));
            // Shifting the baseline by half of ascent plus descent puts the middle of the glyphs
            // at the swatch centre.
            canvas.drawText(String.valueOf(number), bounds.centerX(), bounds.centerY() - (pnt.ascent() + pnt.descent()) / 2, pnt);
        }
    }
}

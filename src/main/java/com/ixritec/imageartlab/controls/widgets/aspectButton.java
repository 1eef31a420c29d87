/*
 * Draws a clickable button that shows an aspect ratio as an "x:y" label along its bottom fifth
 * and, above it, an outlined rectangle with that ratio. onSizeChanged computes every layout
 * rectangle from the view's size, and onDraw draws nothing until that has happened at least once.
 * Both paints share one light grey color.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

public class aspectButton extends View {

    public int aspectX = -1;
    public int aspectY = -1;
    String aspectText;
    RectF bounds = null;
    RectF textBounds;
    RectF iconBounds;
    RectF iconRect = null;
    float iconPadding = dpToPixels(4);
    Paint pnt;
    Paint pntIcon;
    int drawColor = Color.parseColor("#d5d5d5");

    public aspectButton(Context context, int aspectX, int aspectY, OnClickListener clickEvent) {
        super(context);
        this.setOnClickListener(clickEvent);

        this.aspectX = aspectX;
        this.aspectY = aspectY;

        pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pnt.setColor(drawColor);

        pntIcon = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntIcon.setColor(drawColor);
        pntIcon.setStyle(Paint.Style.STROKE);
        pntIcon.setStrokeWidth(dpToPixels(1));

        aspectText = aspectX + ":" + aspectY;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds != null) {
            pnt.setTextAlign(Paint.Align.CENTER);
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // until the glyphs are centered vertically in the text strip.
            canvas.drawText(aspectText, textBounds.centerX(), textBounds.centerY() - (pnt.ascent() + pnt.descent()) / 2, pnt);

            if (iconRect != null)
                canvas.drawRect(iconRect, pntIcon);
        }

    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        bounds = new RectF(0, 0, width, height); //whole button
        // Text size follows height only, so a 100 px tall button gets text about 23.8 px high.
        pnt.setTextSize(height / 4.2f);

        //text area
        textBounds = new RectF(0, height - height / 5.0f, width, height);

        //icon area
        float size = Math.min(width, textBounds.top);

        iconBounds = new RectF(0, 0, size, size); //square inside top part
        iconBounds.offset(width / 2f - iconBounds.centerX(), textBounds.top / 2f - iconBounds.centerY());

        // Zero or -1 on either axis leaves iconRect null, which avoids a division by zero below
        // and makes onDraw skip the icon.
        if (aspectX == -1 || aspectY == -1 || aspectX == 0 || aspectY == 0)
            return;

        //calculate icon rect
        float scale = Math.min(iconBounds.width() / aspectX, iconBounds.height() / aspectY);
        iconRect = new RectF(0, 0, scale * aspectX, scale * aspectY); //rectangular icon
        // Padding is removed from every side, keeping the outline clear of the square's edges.
        iconRect.inset(iconPadding, iconPadding);
        iconRect.offset(iconBounds.centerX() - iconRect.centerX(), iconBounds.centerY() - iconRect.centerY());
    }

    public float dpToPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}

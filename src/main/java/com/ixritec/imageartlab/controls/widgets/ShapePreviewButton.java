/*
 * Holds one BoundedShape built in preview mode and fills its path, fitted to the view less an 8 dp
 * margin, in dark grey on every draw.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import com.ixritec.imageartlab.ShapeObject.BoundedShape;

/**
 * Draws one shape as a preview, kept to its aspect and centred, through BoundedShape's preview
 * mode.
 */
public class ShapePreviewButton extends View {
    BoundedShape shape;
    Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF area = new RectF();

    public ShapePreviewButton(Context ctx, BoundedShape.ShapeLabel label) {
        super(ctx);
        shape = new BoundedShape(label, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // The area follows the current size, so a resized button redraws its shape to fit the new
        // bounds.
        area.set(pad, pad, getWidth() - pad, getHeight() - pad);
        pnt.setStyle(Paint.Style.FILL);
        pnt.setColor(Color.parseColor("#222222"));
        canvas.drawPath(shape.getPath(area), pnt);
    }
}

/*
 * Modal dialog that shows one preview button per BoundedShape.ShapeLabel value in a grid and
 * reports the tapped label through the shapePickEvent callback. The constructor inflates the
 * layout, paints its background with a radial gradient and builds the buttons. dpToPixels reads
 * the inflated layout's resources, so it works only after the inflate at the start of the
 * constructor.
 */
package com.ixritec.imageartlab;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

import com.ixritec.imageartlab.ShapeObject.BoundedShape;
import com.ixritec.imageartlab.controls.widgets.ShapePreviewButton;

public class shapesPickerDialog extends AlertDialog {

    View dialogLayout;
    shapesPickerDialog.shapePickEvent shapeEvent;

    public shapesPickerDialog(Context context, shapePickEvent shapeListener) {
        super(context);

        dialogLayout = getLayoutInflater().inflate(R.layout.shapes_picker_dialog,null);
        shapeEvent = shapeListener;
        setView(dialogLayout);

        // The background gradient is centred at the top middle, with a radius equal to the canvas
        // height, fading from near white to light grey. CLAMP keeps the outer colour beyond the
        // radius, and a new shader is built on each draw so it follows the current canvas size.
        dialogLayout.setBackgroundDrawable(new Drawable() {
            Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override
            public void draw(Canvas canvas) {
                pnt.setShader(new RadialGradient(canvas.getWidth() * 0.5f,0,canvas.getHeight(),
                        Color.parseColor("#fefefe"), Color.parseColor("#dfdfdf"), Shader.TileMode.CLAMP));
                canvas.drawPaint(pnt);
            }

            @Override
            public void setAlpha(int i) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                // Reported as opaque because drawPaint covers the whole canvas.
                return PixelFormat.OPAQUE;
            }
        });

        final GridLayout shapes_holder = dialogLayout.findViewById(R.id.insertShapes);

        dialogLayout.findViewById(R.id.shape_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The buttons follow the declaration order of the enum constants.
        for (final BoundedShape.ShapeLabel value : BoundedShape.ShapeLabel.values()) {
            ShapePreviewButton shapebtn = new ShapePreviewButton(getContext(), value);
            android.widget.GridLayout.LayoutParams prm = new android.widget.GridLayout.LayoutParams();

            // Each button is 70dp square, with 5dp margins on all sides.
            prm.height = dpToPixels(70);
            prm.width = dpToPixels(70);

            int dp5 = dpToPixels(5);

            prm.setMargins(dp5,dp5,dp5,dp5);

            shapebtn.setLayoutParams(prm);

            shapebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener the tap does nothing and the dialog stays open.
                    if (shapeEvent != null) {
                        shapeEvent.onShapePicked(value);
                        dismiss();
                    }
                }
            });

            shapes_holder.addView(shapebtn);
        }
    }

    public int dpToPixels(int dp) {
        return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,dialogLayout.getResources().getDisplayMetrics());
    }

    /**
     * Receives the shape label the user picked; the dialog closes right after this call.
     */
    public interface shapePickEvent {
        void onShapePicked(BoundedShape.ShapeLabel shape);
    }
}

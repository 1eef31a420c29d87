/*
 * Shows a shape preview that opens a picker when tapped; the picked label first redraws the
 * preview and then goes to the listener.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;

import com.ixritec.imageartlab.ShapeObject.BoundedShape;
import com.ixritec.imageartlab.shapesPickerDialog;

/**
 * Shows the chosen shape; a tap opens shapesPickerDialog and reports the picked shape to the
 * listener. setCurrShape changes the shown shape quietly.
 */
public class ShapeChoiceId extends ShapePreviewButton {

    public interface shapeChangeEvent {
        void onShapeChanged(BoundedShape.ShapeLabel label);
    }

    shapeChangeEvent listener = null;

    public ShapeChoiceId(Context ctx, BoundedShape.ShapeLabel initial) {
        super(ctx, initial);
        setOnClickListener(v -> new shapesPickerDialog(getContext(), label -> {
            // The preview is updated before the listener runs, so it already shows the new shape.
            setCurrShape(label);
            if (listener != null)
                listener.onShapeChanged(label);
        }).show());
    }

    public void setChangeListener(shapeChangeEvent listener) {
        this.listener = listener;
    }

    public void setCurrShape(BoundedShape.ShapeLabel label) {
        shape.setShape(label);
        invalidate();
    }
}

/*
 * Uses its own selected state as the zoom switch, and swaps its text between its original label
 * and the current zoom factor.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixritec.imageartlab.ZoomWidget;

import java.util.Locale;

/**
 * An on/off button for a ZoomWidget's zoom mode. A tap toggles it and reports zoomToggle, a long
 * press reports zoomReset. As the widget's listener it shows the current factor while zoomed.
 */
public class ZoomButton extends AppCompatTextView implements ZoomWidget.OnZoomListener {

    public interface OnZoomEvent {
        void zoomToggle(boolean checked);

        void zoomReset();
    }

    OnZoomEvent listener = null;
    CharSequence label;

    public ZoomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept so the text can return to it when the factor comes back to exactly 1.
        label = getText();
        setOnClickListener(v -> {
            // The state flips before the report, so the listener receives the new state.
            setSelected(!isSelected());
            if (listener != null)
                listener.zoomToggle(isSelected());
        });
        setOnLongClickListener(v -> {
            if (listener != null)
                listener.zoomReset();
            // Consuming the long press keeps a click from firing after it.
            return true;
        });
    }

    public void setZoomListener(OnZoomEvent listener) {
        this.listener = listener;
    }

    @Override
    public void zoomChanged(float zoomFactor) {
        // The comparison is exact, so 1.04 shows as "1.0x" rather than the label.
        setText(zoomFactor == 1f ? label : String.format(Locale.US, "%.1fx", zoomFactor));
    }
}

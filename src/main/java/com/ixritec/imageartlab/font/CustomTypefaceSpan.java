/*
 * The measure pass and the draw pass apply the same typeface, so laid-out widths match the drawn
 * glyphs.
 */
package com.ixritec.imageartlab.font;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets a Typeface on the text it covers (TypefaceSpan only takes a Typeface from API 28). A null
 * typeface leaves the paint as it is.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        if (typeface == null) return;
        Typeface old = paint.getTypeface();
        // A paint with no typeface counts as plain style.
        int oldStyle = old == null ? 0 : old.getStyle();
        // Bold or italic the new face lacks is faked, as the framework does for styled text.
        int fake = oldStyle & ~typeface.getStyle();
        // Old style BOLD_ITALIC (3) with an ITALIC face (2) gives 3 & ~2 = 1, so bold is faked and
        // italic comes from the face.
        if ((fake & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
        if ((fake & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);
        paint.setTypeface(typeface);
    }
}

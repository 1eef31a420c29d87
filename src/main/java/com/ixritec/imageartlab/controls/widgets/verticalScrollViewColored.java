/*
 * Vertical ScrollView whose fading edges are painted in light gray, because it reports that color
 * as its solid background color.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class verticalScrollViewColored extends ScrollView {

    /**
     * Only the layout-inflation constructor is declared.
     */
    public verticalScrollViewColored(Context context,
                                            AttributeSet attrs) {
        super(context, attrs);

    }

    // Color used for the fading edges
    @Override
    public int getSolidColor() {
        return Color.LTGRAY;
    }
}

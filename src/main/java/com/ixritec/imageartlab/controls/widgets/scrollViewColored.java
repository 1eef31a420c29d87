/*
 * A horizontal scroll view that reports a fixed opaque light gray as its solid color, which
 * Android uses when drawing its fading edges.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class scrollViewColored extends HorizontalScrollView {

    public scrollViewColored(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getSolidColor(){
        return 0xffcccccc;
    }
}

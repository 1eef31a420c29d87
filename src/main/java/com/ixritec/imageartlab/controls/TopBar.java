package com.ixritec.imageartlab.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixritec.imageartlab.R;

/**
 * Logically grouped layout that exists at the top of the screen.
 */
public class TopBar extends LinearLayout {



    /**
     * Inflates top_bar into this view itself. Each constructor calls it once, so calling it again
     * adds a second copy.
     */
    public void init()
    {
        inflate(getContext(), R.layout.top_bar, this);
    }

    public TopBar(Context context) {
        super(context);
        init();
    }

    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
}

/*
 * Inflates a SeekArc from its layout and configures it in one constructor: it sets the start
 * progress and attaches the caller's change listener, and it turns off the progress-show and
 * touch-inside settings.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixritec.imageartlab.R;

public class seekArc_ui extends LinearLayout {
    SeekArc arc;
    public seekArc_ui(Context context, int initProg,SeekArc.OnSeekArcChangeListener listener){
        super(context);
        inflate(getContext(), R.layout.arcseek_ui,this);
        arc = findViewById(R.id.seeker);
        arc.setProgress(initProg);
        arc.setProgressShow(false);
        arc.setOnSeekArcChangeListener(listener);
        arc.setTouchInSide(false);
    }
    /**
     * This passes the given ScrollView to the arc's setIgnoreTouchFor. The arc field is set by the
     * constructor, so it is always present here.
     */
    public void ignoreInterceptTouchFor(ScrollView a){
        arc.setIgnoreTouchFor(a);
    }
}

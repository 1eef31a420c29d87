/*
 * A horizontal scroll view that inflates a layout holding a LinearLayout and sends added children
 * into that inner layout. A scroll view accepts only one direct child, so children go there rather
 * than into the scroll view itself.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ixritec.imageartlab.R;

public class scrollableLinearLayout extends HorizontalScrollView {
    LinearLayout addHere;
    public scrollableLinearLayout(Context context){
        super(context);
        init();
    }
    public scrollableLinearLayout(Context context, AttributeSet aS){
        super(context,aS);
        init();
    }
    public void init(){
        inflate(getContext(), R.layout.linear_scrollview,this);
        addHere = findViewById(R.id.addHere);
    }
    /**
     * addHere is set in init, which both constructors call, so add works right after construction.
     */
    public void add(View a, FrameLayout.LayoutParams p){
        addHere.addView(a,p);
    }
}

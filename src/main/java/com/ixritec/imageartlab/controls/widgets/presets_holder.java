/*
 * Hosts a row of preset views in an inflated panel that also has a loading spinner. startLoading
 * and hideProgress show and hide the spinner, while addPreset and removeAll manage the children in
 * addingSpace.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixritec.imageartlab.R;

public class presets_holder extends LinearLayout {

    LinearLayout space;
    ProgressBar progress;
    LinearLayout.LayoutParams layoutParams;

    public presets_holder(Context c){
        super(c);

        inflate(getContext(), R.layout.presets_panel,this);

        space = findViewById(R.id.addingSpace);
        progress =findViewById(R.id.loading_progress);

        // A single LayoutParams object is shared by every added preset, giving each 5 dp left and
        // right margins, 2 dp top and bottom margins and centred gravity.
        layoutParams =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin=dpToPixels(5);
        layoutParams.leftMargin=dpToPixels(5);
        layoutParams.topMargin=dpToPixels(2);
        layoutParams.gravity= Gravity.CENTER;
        layoutParams.bottomMargin=dpToPixels(2);
    }

    public void addPreset(View child){
        space.addView(child,layoutParams);
    }

    public void hideProgress(){
        progress.setVisibility(GONE);
    }

    /**
     * Empties addingSpace and leaves the spinner's visibility as it was.
     */
    public void removeAll(){
        space.removeAllViews();
    }

    public int dpToPixels(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }

    public void startLoading(){
        progress.setVisibility(VISIBLE);
    }
}

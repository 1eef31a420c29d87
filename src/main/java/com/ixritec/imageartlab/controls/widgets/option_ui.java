/*
 * Inflates an icon-and-caption option button and configures it from XML attributes: icon, square
 * background, icon-only mode, caption text and an integer action code kept in actionDo for
 * callers. Clicks are wired to the icon view only, and setClickEnabled dims the whole layout while
 * enabling or disabling that icon.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixritec.imageartlab.R;

public class option_ui extends RelativeLayout {

    ImageView iconShow;
    TextView labelShow;
    boolean square=false;
    public int actionDo;

    public option_ui(Context c,AttributeSet attrs){
        super(c,attrs);

        inflate(getContext(), R.layout.option_ui,this);

        TypedArray customFrameAttrs = c.obtainStyledAttributes(attrs, new int[]{
                R.attr.optionAction,
                R.attr.optionIcon,
                R.attr.optionIconOnly,
                R.attr.optionShapeSquare,
                R.attr.optionText
        });

        iconShow = findViewById(R.id.option_ui_icon);
        labelShow = findViewById(R.id.option_ui_label);

        // The indices passed to customFrameAttrs follow the order of the attribute array above: 0
        // is optionAction, 1 optionIcon, 2 optionIconOnly, 3 optionShapeSquare and 4 optionText.
        Drawable icon= customFrameAttrs.getDrawable(1);

        square = customFrameAttrs.getBoolean(3,false);

        if (square){
            iconShow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dark_flat_button_style));
        }

        if (icon!=null) {
            iconShow.setImageDrawable(icon);
        }

        // The caption is hidden when icon-only mode is set or when no text was given.
        if (customFrameAttrs.getBoolean(2,false)!=true && customFrameAttrs.getText(4)!=null){
            labelShow.setText(customFrameAttrs.getText(4));
        }
        else {
            labelShow.setVisibility(GONE);
        }

        actionDo = customFrameAttrs.getInt(0,0);

        // Every action code except 151 gets the dark tint; with no optionAction the code defaults
        // to 0 and is tinted.
        if (actionDo!=151) {
            iconShow.setColorFilter(Color.parseColor("#222222"));
        }

        customFrameAttrs.recycle();
    }

    /**
     * Scales dp by the screen density and truncates, e.g. 5 dp at density 1.5 gives 7.5, returned
     * as 7.
     */
    public int dpToPixels(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, getResources().getDisplayMetrics());
    }

    public void dispatchDraw(Canvas c){
        super.dispatchDraw(c);
    }

    public void setActionEvent(OnClickListener listener){
        iconShow.setOnClickListener(listener);
    }

    public void setClickEnabled(boolean b){
        if (b==true) {
            setAlpha(1f);
        }
        else {
            setAlpha(0.5f);
        }
        iconShow.setEnabled(b);
    }
}

/*
 * Builds a one-row caption for an integer setting: a name label, its current value and an optional
 * unit suffix, in a horizontal LinearLayout. The constructor sets the texts, colours and
 * visibility, then orders the views by the name's text direction. setValue and setDisplayText
 * later change only the number or only the label.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Bidi;

public class option_label extends LinearLayout {

    TextView label;
    TextView value,valueSuffix;
    slider_ui associatedSlider=null;

    public static final int
    SUFFIX_TYPE_DEGREE=1,
    SUFFIX_TYPE_PERCENTAGE=2,
    SUFFIX_TYPE_NOTHING=3,
    SUFFIX_TYPE_PX=5;

    public option_label(Context c,String name,boolean visible,int current,int suffixType){
        super(c);

        label = new TextView(c);
        value = new TextView(c);
        valueSuffix = new TextView(c);

        label.setTextColor(Color.parseColor("#222222"));
        value.setTextColor(Color.parseColor("#757575"));
        valueSuffix.setTextColor(Color.parseColor("#757575"));

        // When visible is false, only the label stays on screen.
        value.setVisibility(visible?VISIBLE:GONE);
        // Any unknown type other than SUFFIX_TYPE_NOTHING keeps the suffix view visible
        // but empty.
        valueSuffix.setVisibility(visible ?(suffixType!=SUFFIX_TYPE_NOTHING?VISIBLE:GONE) :GONE);
        label.setText(name + " : ");
        value.setText(String.valueOf(current));

        String sufText="";

        // Maps the suffix type to its unit string, e.g. SUFFIX_TYPE_PERCENTAGE with current 40
        // reads as 40%.
        if (suffixType==SUFFIX_TYPE_DEGREE){
            sufText="°";
        }
        else if (suffixType==SUFFIX_TYPE_PERCENTAGE){
            sufText="%";
        }
        else if (suffixType==SUFFIX_TYPE_PX){
            sufText="px";
        }
        else {
            sufText="";
        }
        valueSuffix.setText(sufText);

        setOrientation(HORIZONTAL);

        // Bidi falls back to left-to-right when the name has no strong directional character, such
        // as a name of only digits; a right-to-left name gives the order value, suffix, label.
        boolean leftDirection=new Bidi(name,Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();

        if (leftDirection==true){
            addView(label);
        }
        addView(value);
        addView(valueSuffix);
        if (leftDirection==false){
            addView(label);
        }

    }

    public void setValue(int v){
        value.setText(String.valueOf(v));
    }

    /**
     * Replaces the whole label text, so the " : " separator added by the constructor is lost
     * unless the caller includes it.
     */
    public void setDisplayText(String txt){
        label.setText(txt);
    }
}

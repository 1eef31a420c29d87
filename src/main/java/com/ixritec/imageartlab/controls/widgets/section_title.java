/*
 * Shows a section heading by inflating a small layout and setting its text. The title comes either
 * straight from code or, when the view is built from XML, from the titleName attribute.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixritec.imageartlab.R;

public class section_title extends LinearLayout {


    public section_title(Context context,String name){
        super(context);
        init(name);
    }
    //get name component from defined custom component here
    public section_title(Context context,AttributeSet aS) {
        super(context, aS);
        int [] stuff_to_get = {
                R.attr.titleName
        };
        // When aS is null, this default is kept. When titleName is not set, getString returns null
        // and that null is passed to init.
        String ret = "";
        if(aS != null) {
            TypedArray arr = context.obtainStyledAttributes(aS, stuff_to_get);
            ret = arr.getString(0);
            // recycle hands the typed array back to the framework, so it must come after index 0
            // is read.
            arr.recycle();
        }
        init(ret);
    }
    public void init(String title){
        inflate(getContext(), R.layout.section_title_ui,this);
        TextView nameView = findViewById(R.id.section_name);
        nameView.setText(title);
    }
}

package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.ixritec.imageartlab.R;

/**
 * ScrollView whose height never exceeds maxHeight pixels, taken from the maxHeight attribute (100
 * px when the attribute is absent).
 */
public class AdaptableScrollView extends ScrollView {

    int maxHeight = 0;

    public AdaptableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{R.attr.maxHeight});
        maxHeight = a.getDimensionPixelSize(0, 100);
        a.recycle();
    }

    //convert parent heightspec to limit scrollview height to maxHeight
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A maxHeight of 0 or less leaves the parent's spec untouched.
        if (maxHeight > 0) {
            int hSize = MeasureSpec.getSize(heightMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            // Keeps the smaller bound: a parent offering at most 400 px with maxHeight 300 yields
            // at most 300.
            if (hMode == MeasureSpec.AT_MOST) {
                //limit ScrollView height based on parent measured height requirement
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        Math.min(hSize, maxHeight), MeasureSpec.AT_MOST);
            } else if (hMode == MeasureSpec.UNSPECIFIED) {
                //limit ScrollView height based on parent requirement of unspecified value
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            } else if (hMode == MeasureSpec.EXACTLY) {
                //limit ScrollView height based on parent measured height requirement
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        Math.min(hSize, maxHeight), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * Builds one text tab per ViewPager page inside a horizontally scrolling strip, and keeps the
 * highlighted tab in step with the pager. setViewPager rebuilds the tabs from the adapter and
 * hooks a page-change listener. Both taps and pager swipes end in select, which recolours every
 * tab and scrolls to the chosen one. setDistributeEvenly must come before setViewPager, because it
 * is read only while the tabs are made.
 */
package com.ixritec.imageartlab.GoogleTabStrip;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tabs for a ViewPager: one tab per page titled with the adapter's page title. A tap
 * shows that page, and the selected tab follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    LinearLayout strip;
    ViewPager viewPager;
    boolean distributeEvenly = false;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport lets the strip stretch to the scroll view's width, which the evenly
        // weighted tabs need in order to share the space.
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Removes the old tabs first, so a second call with a changed adapter rebuilds the list. Each
     * call also adds one more page-change listener to the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        // A pager without an adapter gets no tabs; select then colours nothing and skips the
        // scroll.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Copied into a final so each tab's click handler keeps its own page index.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
            // Evenly means zero width with weight 1, so each tab takes an equal share. Otherwise a
            // tab is as wide as its title plus 12 dp of padding on each side.
            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            strip.addView(tab, lp);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Marks the page that is already current, since onPageSelected fires only on later
        // changes.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            // The chosen tab gets the accent colour and the selected state, and every other tab is
            // reset, so only one is ever marked.
            tab.setTextColor(i == position ? Color.parseColor("#0079ff") : Color.parseColor("#222222"));
            tab.setSelected(i == position);
        }
        // A position past the last tab, as with an empty strip, only recolours. Otherwise the
        // scroll brings the tab's left edge to the start of the view.
        if (position < strip.getChildCount())
            smoothScrollTo(strip.getChildAt(position).getLeft(), 0);
    }
}

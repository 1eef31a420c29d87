/*
 * Shows the text-editing controls as two panels: one for when no text item is selected and one for
 * when a text item is selected. onCreateView inflates the layout and wires every option_ui in both
 * panels to forward its actionDo to the hosting MainActivity, tagged as a text component. It then
 * shows the panel that matches whether MainActivity's textContain currently has a selection.
 * togglePanels can switch panels later but does nothing before the view exists, and
 * getTextStylesButtonRegion reports where the styles button sits in window coordinates.
 */
package com.ixritec.imageartlab.controls;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.controls.widgets.option_ui;
import com.ixritec.imageartlab.undo.History;

public class TextTab extends Fragment {

    /**
     * Assigned in onCreateView; getTextStylesButtonRegion reads it without a null check, so it
     * must only be called once the view has been created.
     */
    View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public @Nullable Rect getTextStylesButtonRegion()
    {
        @Nullable View ui_text_styles = rootView.findViewById(R.id.ui_text_styles);
        // A layout without the styles button yields null rather than an empty region.
        if (ui_text_styles == null)
            return null;

        // NOTE* getX/getY give coordinates relative to container, whereas
        // we need coordinates realtive to window
        int[] offsets = {0, 0};
        ui_text_styles.getLocationInWindow(offsets);

        // The rect starts at the origin with the view's size and is then shifted, so a 100x40
        // button whose window location is (20, 600) gives Rect(20, 600, 120, 640).
        Rect bounding = new Rect(0, 0, ui_text_styles.getWidth(), ui_text_styles.getHeight());


        bounding.offset(offsets[0], offsets[1]);

        return bounding;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_text_tab, container, false);

        ViewGroup unselectedPanel = rootView.findViewById(R.id.text_unselected);
        ViewGroup selectedPanel = rootView.findViewById(R.id.text_selected);

        addClickListenersTo(unselectedPanel);
        addClickListenersTo(selectedPanel);

        MainActivity parent = (MainActivity)getActivity();
        // A curr_id of -1 means no text item is selected, which shows the unselected panel.
        boolean isSelectionActive = parent.textContain.curr_id != -1;
        togglePanels(isSelectionActive);

        return rootView;
    }

    /**
     * Only direct children that are option_ui are wired; option_ui views nested deeper inside
     * another group get no listener.
     */
    public void addClickListenersTo(ViewGroup containerLL)
    {
        for (int i = 0; i < containerLL.getChildCount(); ++i)
        {
            View v = containerLL.getChildAt(i);
            if (v instanceof option_ui)
            {
                final option_ui optionUi = (option_ui)v;
                optionUi.setActionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is looked up at click time rather than captured when the
                        // listener is created.
                        MainActivity parent = (MainActivity)getActivity();
                        parent.doActionFor(optionUi.actionDo, History.ComponentType.text);
                    }
                });
            }
        }
    }

    public void togglePanels(boolean isActive)
    {
        if (rootView != null) {
            ViewGroup selected = rootView.findViewById(R.id.text_selected);
            ViewGroup non_selected = rootView.findViewById(R.id.text_unselected);

            // The two visibilities are always opposite, and GONE also removes the hidden panel
            // from layout, so only one panel takes up space.
            non_selected.setVisibility(isActive ? View.GONE : View.VISIBLE);

            selected.setVisibility(isActive ? View.VISIBLE : View.GONE);
        }
    }
}

/*
 * Fragment for the background tab. After inflating its layout, it wires each option_ui child of
 * the bg_controls group to pass its actionDo to the hosting MainActivity as a background action.
 * toggleCropButton enables or disables the crop and blur options, and it does nothing until
 * onCreateView has stored the root view.
 */
package com.ixritec.imageartlab.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.controls.widgets.option_ui;
import com.ixritec.imageartlab.undo.History;

public class BgTab extends Fragment {
    View v;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_bg_tab, container, false);
        addClickListenersTo(v.findViewById(R.id.bg_controls));
        return v;
    }

    /**
     * Scans only the direct children of the layout, so option_ui widgets nested deeper get no
     * listener. The cast to MainActivity runs at click time, so the fragment must then be attached
     * to one.
     */
    public void addClickListenersTo(ViewGroup layout){
        for (int i=0;i<layout.getChildCount();i++){
            final View child = layout.getChildAt(i);
            if (child instanceof option_ui){
                final option_ui option_ui = (option_ui) child;
                option_ui.setActionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity activity = ((MainActivity)getActivity());
                        activity.doActionFor(option_ui.actionDo, History.ComponentType.bg);
                    }
                });
            }
        }
    }

    /**
     * With false, both the crop and blur options stop responding to clicks. An id not found in the
     * layout is skipped rather than causing a failure.
     */
    public void toggleCropButton(boolean hasBg){
        if (v!=null){
            option_ui optionUi = v.findViewById(R.id.ui_bg_crop);
            option_ui blurUI = v.findViewById(R.id.blur);
            if (optionUi!=null)
                optionUi.setClickEnabled(hasBg);
            if (blurUI!=null)
                blurUI.setClickEnabled(hasBg);
        }
    }


}

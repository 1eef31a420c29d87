/*
 * Fragment for the effects tab. Each option_ui child of the inflated effects_controls group gets a
 * listener that passes its actionDo to the hosting MainActivity. The action is tagged
 * History.ComponentType.bg, the same component type BgTab reports.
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

public class EffectsTab extends Fragment {

    View v;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_effects_tab, container, false);
        addClickListenersTo(v.findViewById(R.id.effects_controls));
        return v;
    }

    /**
     * Scans only the immediate children of the layout. The cast to MainActivity runs on each
     * click, so the fragment must be attached to one at that moment.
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

}

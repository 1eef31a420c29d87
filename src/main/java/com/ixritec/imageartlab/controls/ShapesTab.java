/*
 * Fragment for the shapes tab, with two option panels: one shown when no shape is selected and one
 * when a shape is selected. Each option_ui child of both panels passes its actionDo to the hosting
 * MainActivity as a shape action. togglePanels switches between the panels and shows only the edit
 * option that fits the selected shape's type.
 */
package com.ixritec.imageartlab.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.controls.widgets.option_ui;
import com.ixritec.imageartlab.undo.History;

public class ShapesTab extends Fragment {

    View v;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_shapes_tab, container, false);
        ViewGroup selected_panel = v.findViewById(R.id.shape_selected);
        addClickListenersTo(v.findViewById(R.id.shape_unselected));
        addClickListenersTo(selected_panel);
        return v;
    }

    /**
     * Scans only direct children. The MainActivity cast runs at click time, so the fragment must
     * then be attached to one.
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
                        activity.doActionFor(option_ui.actionDo, History.ComponentType.shape);
                    }
                });
            }
        }
    }

    /**
     * Does nothing before onCreateView has stored the root view. The four option ids must exist in
     * the layout, since their lookups are not null-checked.
     */
    public void togglePanels(boolean isShapeSelected, int shapeType){
        if (v!=null){
            View panel_unselect = v.findViewById(R.id.shape_unselected);
            View panel_selected = v.findViewById(R.id.shape_selected);
            // Gallery and sticker shapes share the reselect option; bezier, shape and arrow types
            // each show their own editor. Any other type hides all four.
            v.findViewById(R.id.ui_shape_reselect).setVisibility(
                    shapeType==ShapeComponent.SHAPE_TYPE_GALLERY||shapeType==ShapeComponent.SHAPE_TYPE_STICKER?
                            View.VISIBLE:View.GONE);
            v.findViewById(R.id.ui_shape_edit_bezier).setVisibility(
                    shapeType==ShapeComponent.SHAPE_TYPE_BEZIER?
                            View.VISIBLE:View.GONE);
            v.findViewById(R.id.ui_shape_edit_shape).setVisibility(
                    shapeType==ShapeComponent.SHAPE_TYPE_SHAPE?
                            View.VISIBLE:View.GONE);
            v.findViewById(R.id.ui_shape_edit_arrow).setVisibility(
                    shapeType==ShapeComponent.SHAPE_TYPE_ARROW?
                            View.VISIBLE:View.GONE);
            // Exactly one of the two panels is visible, chosen by isShapeSelected.
            panel_unselect.setVisibility(!isShapeSelected?View.VISIBLE:View.GONE);
            panel_selected.setVisibility(!isShapeSelected?View.GONE:View.VISIBLE);
        }
    }




}

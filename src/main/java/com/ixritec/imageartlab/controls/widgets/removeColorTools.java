/*
 * Builds a toolbar that shows one color from a caller-owned list of ColorTolerance entries and
 * forwards button presses to an OnRemoveColorToolsAction listener. Add, remove, next, prev and
 * pick do not touch the list; they only forward the request, and the caller passes the list back
 * into setCurrIndex, modifyCurrentColor and modifyCurrentTolerance. currIndex is the shared state:
 * setCurrIndex moves it and labels the button with index + 1, and the modify methods write into
 * the entry at currIndex. Tapping the color button opens a picker whose result is set on the
 * button, and the button's display-change callback reports colors to changedColor.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.colorPickerDialog;

import java.util.ArrayList;

//uses colorButton
public class removeColorTools extends LinearLayout {
    colorButton currColor;


    public static interface OnRemoveColorToolsAction{
        void requestAdd();
        void requestRemove();
        void requestNext();
        void requestPrev();
        void changedColor(int color);
        void pickColor();
    }


    int currIndex = 0;
    public removeColorTools(Context context, int initColor){
        super(context);
        View.inflate(getContext(), R.layout.remove_color_tools,this);
        // The color button is built in code with its number view on, and is added to
        // remCol_cHolder so that it fills the holder.
        currColor = new colorButton(getContext(),unifiedColor_selector.TYPE_COLOR,initColor,null,false);
        currColor.toggleNumberView(true);


        ViewGroup holder = findViewById(R.id.remCol_cHolder);
        holder.addView(currColor,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        currColor.setOnColorNotifyChange(new colorButton.colorChangeNotify() {
            @Override
            public void colorDisplayChanged(int colorDisp) {
                // The listener stays null until setListener is called, so each forward is guarded
                // and any click before then is dropped.
                if(listener!= null){
                    listener.changedColor(colorDisp);
                }
            }
        });
        currColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the button's current color, and the chosen color goes back
                // only to the button.
                colorPickerDialog pk = new colorPickerDialog(v.getContext(), currColor.getDisplayColor(), new colorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        currColor.setDisplayColor(color);
                    }
                });
                pk.show();
            }
        });
        findViewById(R.id.remCol_pick).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.pickColor();
                }
            }
        });
        findViewById(R.id.remCol_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.requestAdd();
                }
            }
        });
        findViewById(R.id.remCol_remove).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.requestRemove();
                }
            }
        });

        findViewById(R.id.remCol_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.requestNext();
                }
            }
        });

        findViewById(R.id.remCol_prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.requestPrev();
                }
            }
        });
    }

    /**
     * This field is public and can be assigned directly, just as setListener does.
     */
    public OnRemoveColorToolsAction listener = null;
    public int getCurrIndex(){
        return currIndex;
    }
    /**
     * The index and its 1-based label are set before the bounds check. For example, index 3 on a
     * 3-entry list shows 4 but keeps the old color. Only the upper bound is checked, so index must
     * not be negative.
     */
    public void setCurrIndex(ArrayList<ShapeComponent.ColorTolerance> currTList, int index){
        currIndex = index;
        if(currColor != null) {
            currColor.setNumberToView(index + 1);
        }
        // An index at or past the end still moves currIndex, which makes the later modify calls do
        // nothing until a valid index is set.
        if(index>= currTList.size()){
            return;
        }
        setCurrColor(currTList.get(index).c);
    }

    public void setListener(OnRemoveColorToolsAction _listener){
        listener = _listener;
    }
    /**
     * The button is only updated when the color differs, so setting the color it already shows
     * does not call setDisplayColor again.
     */
    public void setCurrColor(int color){
        if(currColor.getDisplayColor() != color){
            currColor.setDisplayColor(color);
        }
    }
    /**
     * This writes into the entry object that is stored in the caller's list, so the list sees the
     * new color. If currIndex is out of range, the call does nothing.
     */
    public void modifyCurrentColor(ArrayList<ShapeComponent.ColorTolerance>currTList,int cToModify){
        if(currIndex < 0 || currIndex>= currTList.size()){
            return;
        }
        ShapeComponent.ColorTolerance cT = currTList.get(currIndex);
        cT.c = cToModify;
    }

    /**
     * This works like modifyCurrentColor but sets the tolerance field t of the entry at currIndex.
     */
    public void modifyCurrentTolerance(ArrayList<ShapeComponent.ColorTolerance>currTList,int tToModify){
        if(currIndex < 0 || currIndex>= currTList.size()){
            return;
        }
        ShapeComponent.ColorTolerance cT = currTList.get(currIndex);
        cT.t = tToModify;
    }


}

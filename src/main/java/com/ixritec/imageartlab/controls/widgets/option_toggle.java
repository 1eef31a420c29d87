/*
 * Wraps an inflated switch and its text label so callers can set, read and listen to an on/off
 * option.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixritec.imageartlab.R;

public class option_toggle extends LinearLayout {

    TextView toggleLabel;
    SwitchCompat handle;

    public option_toggle(Context c,boolean initState,CompoundButton.OnCheckedChangeListener listener){
        super(c);

        inflate(getContext(), R.layout.option_toggle,this);

        handle = findViewById(R.id.toggle_handle);
        toggleLabel = findViewById(R.id.toggle_action_label);

        // The initial state is applied before the listener is attached, so building the toggle
        // does not fire the listener.
        handle.setChecked(initState);

        if (listener !=null){
            handle.setOnCheckedChangeListener(listener);
        }
    }

    public void setOnCheckedChange(CompoundButton.OnCheckedChangeListener listener){
        handle.setOnCheckedChangeListener(listener);
    }

    /**
     * Goes through SwitchCompat, so an attached listener runs whenever this actually changes the
     * state.
     */
    public void toggle(boolean state){
        handle.setChecked(state);
    }

    public boolean getState(){
        return handle.isChecked();
    }

    public void setToggleLabel(String t){
        toggleLabel.setText(t);
    }

}

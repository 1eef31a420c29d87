/*
 * Wraps a DiscreteSeekBar with plus and minus buttons that shift its progress by step. Both
 * constructors run init first. init inflates the layout, finds the three views, tints the buttons
 * and turns the bubble off, and every other method relies on those fields being set. The
 * min/max/value constructor then configures the bar, while the XML constructor leaves that to the
 * layout or to setBarMax, setBarMin and setBarValue. Value changes reach the caller through the
 * listener given to setNotifyValueChange.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.appDefault;
import com.ixritec.imageartlab.controls.SeekBar.DiscreteSeekBar;

public class slider_ui extends LinearLayout {
    DiscreteSeekBar seekBar;
    ImageButton plus;
    ImageButton minus;
    /**
     * This is the amount each button press adds or subtracts. For example, with progress 10 and
     * step 5, plus asks for 15 and minus asks for 5.
     */
    public int step = 1;
    public slider_ui(Context context, int minn, int maxx, int value){
        super(context);
        init();
        // The range is set before the progress, so the starting value is applied against the new
        // max and min.
        seekBar.setMax(maxx);
        seekBar.setMin(minn);
        seekBar.setProgress(value);
    }

    public slider_ui(Context context, AttributeSet aS) {
        super(context, aS);
        init();
    }

    /**
     * Both buttons are shown or hidden together, and GONE also frees the space they take in the
     * layout.
     */
    public void toggleStepControls(boolean toggle){
        plus.setVisibility(toggle?VISIBLE:GONE);
        minus.setVisibility(toggle?VISIBLE:GONE);
    }
    public int getMax(){return seekBar.getMax();}
    public int getMin(){return seekBar.getMin();}

    private void init(){
        inflate(getContext(), R.layout.slider_ui,this);
        plus = findViewById(R.id.value_plus);
        minus = findViewById(R.id.value_minus);
        seekBar = findViewById(R.id.seekbar_value);
        plus.setColorFilter(appDefault.blueHighlightColor);
        minus.setColorFilter(appDefault.blueHighlightColor);
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This goes through setProgressAsIfTheUserHadDoneSo, the same call that
                // setValueFromUser makes, not the plain setProgress used by setBarValue.
                seekBar.setProgressAsIfTheUserHadDoneSo(seekBar.getProgress()+step);
            }
        });
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setProgressAsIfTheUserHadDoneSo(seekBar.getProgress()-step);
            }
        });
        // The bubble starts off for every slider, so call toggleBubble(true) after construction to
        // turn it on.
        toggleBubble(false);
    }


    public void toggleBubble(Boolean setting){
        seekBar.setBubbleEnabled(setting);
    }

    public void setBarValue(int value){
        seekBar.setProgress(value);
    }

    public void setValueFromUser(int value){
        seekBar.setProgressAsIfTheUserHadDoneSo(value);
    }

    public void setBarMax(int max){
        seekBar.setMax(max);
    }
    public void setBarMin(int min){
        seekBar.setMin(min);
    }

    public int getBarValue(){
        return seekBar.getProgress();
    }

    public void setNotifyValueChange(DiscreteSeekBar.OnProgressChangeListener listener){
        seekBar.setOnProgressChangeListener(listener);
    }

    public void setNotifyButtonAsStopTrack(boolean set){
        seekBar.setNotifyButtonAsStopTrack(set);
    }

    public void setStep(int s){
        step = s;
    }


}

/*
 * Shows one preset as a clickable thumbnail card with optional label, delete and share buttons,
 * built from an inflated layout. Construction runs init to size the image holder, pad the image
 * and optionally add a highlight foreground. setContent then supplies the bitmap and the click
 * handler. ForStyle swaps in a drawn gradient background sized from the width and height that
 * onSizeChanged records.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.commonFuncs;

public class preset_ui extends LinearLayout {

    ImageView imageDisplay;
    ImageButton clickableArea;
    TextView labelView;

    /**
     * Last measured size of this view; both start at 1, so the ForStyle gradient covers a 1x1 area
     * until the first size change.
     */
    public int currHeight=1,currWidth=1;

    public preset_ui(Context c){
        super(c);
        init(0,0,0,false);
    }

    public preset_ui(Context c,int width,int height,int margin,boolean highlight){
        super(c);
        init(width,height,margin,highlight);
    }

    public void init(int relative_width,int relative_height,int margin,boolean highlight){

        inflate(getContext(), R.layout.preset_ui,this);

        imageDisplay=findViewById(R.id.preset_imageShow);
        clickableArea = findViewById(R.id.preset_clickable);
        clickableArea.setClickable(true);
        labelView=findViewById(R.id.preset_label);

        // The holder is resized only when both sizes are non-zero; otherwise the layout's own size
        // stays, as with the single-argument constructor.
        if (relative_width!=0 && relative_height!=0){
            ((FrameLayout)findViewById(R.id.preset_image_holder)).getLayoutParams().width=relative_width;
            ((FrameLayout)findViewById(R.id.preset_image_holder)).getLayoutParams().height=relative_height;
        }

        // The margin becomes padding inside the image, so a zero or negative margin leaves the
        // layout's padding unchanged.
        if (margin>0){
            imageDisplay.setPadding(margin,margin,margin,margin);
        }

        if (highlight==true){
            ((FrameLayout)findViewById(R.id.preset_image_holder)).setForeground(ContextCompat.getDrawable(getContext(),R.drawable.preset_bg_hl1));
        }

    }

    public void setContent(Bitmap content,OnClickListener actionOnPressed){

        // A null bitmap keeps whatever image is already shown, while the click listener is still
        // replaced.
        if (content!=null) {
            imageDisplay.setImageBitmap(content);
        }

        clickableArea.setOnClickListener(actionOnPressed);
    }

    /**
     * Shows the delete button and runs the given task on each tap; a null task throws only when
     * the button is tapped.
     */
    public void setDeleteAction(final Runnable doOnDelete){
        findViewById(R.id.preset_delete).setVisibility(VISIBLE);
        findViewById(R.id.preset_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doOnDelete.run();
            }
        });

    }

    public void setShareAction(final Runnable doOnShare){
        findViewById(R.id.preset_share).setVisibility(VISIBLE);
        findViewById(R.id.preset_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doOnShare.run();
            }
        });

    }

    public void setLabel(String text){
        labelView.setVisibility(VISIBLE);
        labelView.setText(text);
    }

    public void ForStyle(){
        imageDisplay.setBackgroundDrawable(new Drawable() {
            GradientMaker.GradientFill bgGrad =new GradientMaker.GradientFill(2,
                commonFuncs.fromHex("#b5bb7b"),
                commonFuncs.fromHex("#3a6367")
            );
            Paint pnt =new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas c) {
                // The shader runs horizontally along the vertical middle, from x 0 to the full
                // width; for a 200x100 view that is (0,50) to (200,50).
                pnt.setShader(bgGrad.getShader(0,currHeight*0.5f,currWidth,currHeight*0.5f));
                c.drawRect(0,0,currWidth,currHeight,pnt);
            }

            @Override
            public void setAlpha(int a) {

            }

            @Override
            public void setColorFilter(ColorFilter c) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        });
        ((FrameLayout)findViewById(R.id.preset_image_holder)).setForeground(null);
        findViewById(R.id.preset_highlight_holder).setBackgroundDrawable(ContextCompat.getDrawable(getContext(),(R.drawable.preset_bg_inshadow1)));

    }

    /**
     * The ForStyle drawable reads these fields on every draw, so it follows later resizes.
     */
    public void onSizeChanged(int w,int h,int oldw,int oldh){
        super.onSizeChanged(w,h,oldw,oldh);

        currWidth=w;
        currHeight=h;
    }
}

/*
 * Draws one translucent white circle centered in the view, with a radius and an optional blur set
 * from outside. Both setters redraw at once, and drawing waits until onSizeChanged has recorded a
 * size.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RadiusIndicator extends View{
	Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
	Rect bounds = null;
	float radius = 5;
	
	public RadiusIndicator(Context context, AttributeSet attr) { super(context, attr);
		pnt.setColor(Color.argb(230,255,255,255));
		
		// Consumes every touch, so touches do not pass through to views underneath.
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch (View v, MotionEvent event){
				return true;
			}
		});

		// A software layer is used because BlurMaskFilter is not applied under hardware
		// acceleration on many Android versions.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public void setRadius(float radius) { this.radius = radius; invalidate(); }
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		bounds = new Rect(0, 0, w, h);
	}
	
	@Override
	public void onDraw(Canvas c){ super.onDraw(c);
		if(bounds == null) return;
		
		c.drawCircle(getWidth()*0.5f, getHeight()*0.5f, radius, pnt);
	}
	
	/**
	 * Zero removes the blur; any other value softens the circle's edge by that radius.
	 */
	public void setBlur(int radius) { pnt.setMaskFilter((radius!=0)?new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL):null); invalidate(); }

}

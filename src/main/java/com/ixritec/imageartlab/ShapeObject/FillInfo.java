/*
 * Describes how a shape is painted: a fill type, colour and gradient, and a stroke type, colour,
 * gradient, width and cap. Gradients are copied on the way in through the copy constructor and
 * both gradient setters, so two FillInfo objects don't share one GradientFill, while the getters
 * hand back the held object. toBundle and fromBundle save and restore every field under fixed
 * short keys, with the cap encoded as an integer. applyCapOnPaint pushes the cap, and a join
 * chosen to match it, onto a Paint.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.graphics.Paint;
import android.os.Bundle;

import com.ixritec.imageartlab.GradientMaker;

public class FillInfo {
    
    private int fill_type, stroke_type;
    private int stroke_color, stroke_width, fill_color;
    private Paint.Cap stroke_cap;
    private GradientMaker.GradientFill stroke_gradient, fill_gradient;
    
    public FillInfo(int fType, int fPColor, GradientMaker.GradientFill fGrad, int sType, int sPColor, GradientMaker.GradientFill sGrad, int sPWidth, Paint.Cap sCap) {
        fill_type = fType;
        fill_color = fPColor;
        fill_gradient = fGrad;
        stroke_type = sType;
        stroke_color = sPColor;
        stroke_gradient = sGrad;
        stroke_width = sPWidth;
        stroke_cap = sCap;
    }
    
    /**
     * Leaves all ints at 0 and the cap and both gradients null until they are set or fromBundle
     * fills them.
     */
    @Deprecated
    public FillInfo() {}
    
    /**
     * Each gradient is copied when present and kept null otherwise; the ints and the cap enum are
     * carried over by value.
     */
    public FillInfo(FillInfo src) {
        this( src.getFill_type(), src.getFill_color(), src.getFill_gradient() != null ? src.getFill_gradient().copy() : null, 
                src.getStroke_type(), src.getStroke_color(), src.getStroke_gradient() != null ? src.getStroke_gradient().copy() : null, src.getStroke_width(), src.getStroke_cap());
    }
    
    public Bundle toBundle() {
        
        Bundle bundle = new Bundle();
        bundle.putInt("NyqG", fill_type);
        bundle.putInt("9vwh", fill_color);
        bundle.putString("A67W", fill_gradient.convertToStringV2());
        
        bundle.putInt("JrtC", stroke_type);
        bundle.putInt("UJ3K", stroke_color);
        bundle.putString("5CVh", stroke_gradient.convertToStringV2());
        bundle.putInt("vtf8", stroke_width);
        
        // Cap code: ROUND is 0, BUTT is 1, and any other value, SQUARE or null, is 2; fromBundle
        // decodes 2 as SQUARE.
        int strokeOpt = stroke_cap == Paint.Cap.ROUND ? 0 : stroke_cap == Paint.Cap.BUTT ? 1 : 2;
        
        bundle.putInt("yMR4", strokeOpt);
        
        return bundle;
    }
    
    /**
     * A null bundle leaves every field unchanged; otherwise each field is replaced, with the
     * gradients rebuilt from their saved strings.
     */
    public void fromBundle(Bundle b) {
        if(b != null) {
            
            // A bundle without the cap key yields 0, which decodes to ROUND.
            int cap_opt = b.getInt("yMR4", 0);
            
            stroke_cap = (cap_opt == 0) ? Paint.Cap.ROUND : (cap_opt == 1) ? Paint.Cap.BUTT : Paint.Cap.SQUARE;
            
            fill_type = b.getInt("NyqG");
            fill_color = b.getInt("9vwh");
            fill_gradient = new GradientMaker.GradientFill(b.getString("A67W"));
            stroke_type = b.getInt("JrtC");
            stroke_color = b.getInt("UJ3K");
            stroke_gradient = new GradientMaker.GradientFill(b.getString("5CVh"));
            stroke_width = b.getInt("vtf8");
        }
    }

    public int getFill_type() {
        return fill_type;
    }

    public void setFill_type(int fill_type) {
        this.fill_type = fill_type;
    }

    public int getFill_color() {
        return fill_color;
    }

    public void setFill_color(int fill_color) {
        this.fill_color = fill_color;
    }
    
    public GradientMaker.GradientFill getFill_gradient() {
        return fill_gradient;
    }

    public void setFill_gradient(GradientMaker.GradientFill fill_gradient) {
        this.fill_gradient = fill_gradient != null ? fill_gradient.copy() : null;
    }

    public int getStroke_type() {
        return stroke_type;
    }

    public void setStroke_type(int stroke_type) {
        this.stroke_type = stroke_type;
    }

    public int getStroke_color() {
        return stroke_color;
    }

    public void setStroke_color(int stroke_color) {
        this.stroke_color = stroke_color;
    }
    
    public GradientMaker.GradientFill getStroke_gradient() {
        return stroke_gradient;
    }

    public void setStroke_gradient(GradientMaker.GradientFill stroke_gradient) {
        this.stroke_gradient = stroke_gradient != null ? stroke_gradient.copy() : null;
    }

    public int getStroke_width() {
        return stroke_width;
    }

    public void setStroke_width(int stroke_width) {
        this.stroke_width = stroke_width;
    }
    
    public Paint.Cap getStroke_cap() {
        return stroke_cap;
    }
    
    public void setStroke_cap(Paint.Cap stroke_cap) {
        this.stroke_cap = stroke_cap;
    }
    
    public void applyCapOnPaint(Paint paint) {
        paint.setStrokeCap(this.stroke_cap);
        // The join follows the cap: a ROUND cap gives a ROUND join, BUTT gives BEVEL, and anything
        // else gives MITER.
        paint.setStrokeJoin( (stroke_cap == Paint.Cap.ROUND) ? Paint.Join.ROUND : 
                (stroke_cap == Paint.Cap.BUTT ? Paint.Join.BEVEL : Paint.Join.MITER ) );
    }
    
    /**
     * Returns an independent copy whose gradients are separate objects, as made by the copy
     * constructor.
     */
    public FillInfo copy() {
        return new FillInfo(this);
    }
}

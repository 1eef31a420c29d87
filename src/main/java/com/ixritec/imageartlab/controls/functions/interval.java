/*
 * A text range with an optional color and customTypeface, holding its start and end in a
 * baseInterval. Color is 0 and font is null unless the matching constructor or setter supplies
 * them.
 */
package com.ixritec.imageartlab.controls.functions;

import com.ixritec.imageartlab.font.customTypeface;

public class interval
{
    private baseInterval base;
    private int color = 0;
    private customTypeface font;


    public interval(int start, int end)
    {
        base = new baseInterval(start,end);
    }
    public interval(int start, int end, int color)
    {
        base = new baseInterval(start,end);
        this.color = color;
    }
    public interval(int start, int end, customTypeface font)
    {
        base = new baseInterval(start,end);
        this.font = font;
    }

    public int getEnd() { return base.getEnd(); }
    public int getStart() { return base.getStart(); }
    public baseInterval getBase() { return base; }
    public int getColor() { return color; }
    public void setBase(baseInterval base) { this.base = base; }
    public void setColor(int color) { this.color = color; }

    public customTypeface getFont()
    {
        return font;
    }

    public void setFont(customTypeface font)
    {
        this.font = font;
    }

    /**
     * Writes through to the base, so anything else holding this baseInterval from getBase sees the
     * new start.
     */
    public void setStart(int start) { base.setStart(start);
    }

    /**
     * Builds a fresh baseInterval from the current bounds, so the copy's range changes
     * independently, while the font object is shared.
     */
    public interval copy()
    {
        interval newI;
        newI = new interval(getStart(),getEnd());
        newI.setColor(getColor());
        newI.setFont(getFont());
        return newI;
    }
}

/*
 * Holds a start and end index pair; only the start can move after creation, while the end stays as
 * the constructor set it.
 */
package com.ixritec.imageartlab.controls.functions;

/**
 * A [start, end) range of character indices, shared by the intervals that hold it.
 */
public class baseInterval
{
    private int start;
    private int end;

    public baseInterval(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    public int getStart() { return start; }
    public int getEnd() { return end; }
    public void setStart(int start) { this.start = start; }
}

/*
 * Keeps a text's attribute intervals free of overlap by rebuilding the whole list on every
 * addInterval. Surviving pieces of older intervals keep their old order, and the new interval
 * always goes last.
 */
package com.ixritec.imageartlab.controls.functions;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribute intervals (colours, fonts or plain style ranges) of a text, in the order they were
 * applied. No two intervals overlap: a new one takes its range from the older ones.
 */
public class spansIntervals
{
    private final ArrayList<interval> intervals = new ArrayList<>();

    public spansIntervals() { }

    /**
     * The older intervals are cut back to the parts outside the new one's range, so the newest
     * wins there. For example, adding 2..5 over 0..10 leaves 0..2, 5..10 and the new 2..5.
     */
    public void addInterval(interval newInterval)
    {
        int from = newInterval.getStart(), to = newInterval.getEnd();
        ArrayList<interval> kept = new ArrayList<>();
        for (interval old : intervals)
        {
            // An old interval is kept whole if it ends at or before the new start, begins at or
            // after the new end, or meets an empty new range. For instance, 0..2 beside a new 2..5
            // is kept.
            if (old.getEnd() <= from || old.getStart() >= to || from >= to)
            {
                kept.add(old);
                continue;
            }
            // An old interval spanning the whole new range yields both a left and a right piece;
            // one lying inside the new range yields neither and is dropped.
            if (old.getStart() < from)
            {
                kept.add(part(old, old.getStart(), from));
            }
            if (old.getEnd() > to)
            {
                kept.add(part(old, to, old.getEnd()));
            }
        }
        kept.add(newInterval);
        intervals.clear();
        intervals.addAll(kept);
    }

    private static interval part(interval source, int start, int end)
    {
        // A piece carries over only the colour and font of its source.
        interval piece = new interval(start, end);
        piece.setColor(source.getColor());
        piece.setFont(source.getFont());
        return piece;
    }

    public List<interval> getIntervals()
    {
        // The stored list itself is returned, not a copy.
        return intervals;
    }

    /**
     * The most recently added interval, or null when there is none.
     */
    public interval getLastAttr()
    {
        return intervals.isEmpty() ? null : intervals.get(intervals.size() - 1);
    }
}

package app.dvd;

import java.util.ArrayList;

/**
 * The arrays and the cell list are stored as passed, not copied.
 */
public final class DvdTitle {
    public final ArrayList cells;
    public final String[] titles;
    public final String name;
    public final int[] startIndices;
    public final String[] labels;
    public final long[] startTimesUs;
    public final long[] endTimesUs;
    public final int[] endIndices;

    public DvdTitle(ArrayList cells, String[] titles, String[] labels, String name, int[] startIndices, int[] endIndices, long[] startTimesUs, long[] endTimesUs) {
        this.cells = cells;
        this.titles = titles;
        this.labels = labels;
        this.name = name;
        this.startIndices = startIndices;
        this.endIndices = endIndices;
        this.startTimesUs = startTimesUs;
        this.endTimesUs = endTimesUs;
    }

    /**
     * Sums durationUs over every cell, and an empty list gives 0. Overflow is not checked.
     */
    public long getTotalDurationUs() {
        long total = 0L;
        for (DvdCell cell : (ArrayList<DvdCell>) cells) {
            total = total + cell.durationUs;
        }
        return total;
    }
}

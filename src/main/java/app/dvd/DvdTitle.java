/*
 * Describes a DVD title: its cells, audio and subtitle labels and ids, name, and navigation start
 * and end sectors, all stored by reference as given. Total duration is derived from the cells.
 */
package app.dvd;

import java.util.ArrayList;

public final class DvdTitle {
    public final ArrayList cells;
    public final String[] audioLabels;
    public final String name;
    public final int[] audioIds;
    public final String[] subtitleLabels;
    public final long[] navStartSectors;
    public final long[] navEndSectors;
    public final int[] subtitleIds;

    public DvdTitle(ArrayList cells, String[] audioLabels, String[] subtitleLabels, String name, int[] audioIds, int[] subtitleIds, long[] navStartSectors, long[] navEndSectors) {
        this.cells = cells;
        this.audioLabels = audioLabels;
        this.subtitleLabels = subtitleLabels;
        this.name = name;
        this.audioIds = audioIds;
        this.subtitleIds = subtitleIds;
        this.navStartSectors = navStartSectors;
        this.navEndSectors = navEndSectors;
    }

    public long getTotalDurationUs() {
        long total = 0L;
        // Sums cell durations in list order, so an empty list gives 0. Because of the unchecked
        // cast, an element that isn't a DvdCell throws ClassCastException during iteration.
        for (DvdCell cell : (ArrayList<DvdCell>) cells) {
            total = total + cell.durationUs;
        }
        return total;
    }
}

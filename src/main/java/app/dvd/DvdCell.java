/*
 * Immutable description of one DVD cell: start and end sector extents, byte count, duration, first
 * and last sector, and a seamless flag.
 */
package app.dvd;

import java.util.Arrays;

public final class DvdCell {
    public final long byteCount;
    public final long[] startSectors;
    public final long[] endSectors;
    public final long durationUs;
    public final long firstSector;
    public final long lastSector;
    public final boolean seamless;

    public DvdCell(long[] starts, long[] ends, long byteCount, long durationUs, long firstSector, long lastSector, boolean seamless) {
        // Empty or mismatched extent arrays throw IllegalArgumentException. Both arrays are then
        // copied, so later changes to the caller's arrays don't reach the cell.
        if (starts.length == 0 || starts.length != ends.length) {
            throw new IllegalArgumentException("Invalid DVD cell extents");
        }

        long firstStart = starts[0];
        this.byteCount = byteCount;
        this.startSectors = Arrays.copyOf(starts, starts.length);
        this.endSectors = Arrays.copyOf(ends, ends.length);
        this.durationUs = durationUs;
        this.firstSector = firstSector;
        this.lastSector = lastSector;
        this.seamless = seamless;
    }
}

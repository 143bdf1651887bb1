package app.frame;

/**
 * durationUs is stored as given and is never derived from startSector and sectorCount.
 */
public final class FrameTiming {
    public final int index;
    public final long startSector;
    public final long sectorCount;
    public final long durationUs;

    public FrameTiming(int index, long startSector, long sectorCount, long durationUs) {
        this.index = index;
        this.startSector = startSector;
        this.sectorCount = sectorCount;
        this.durationUs = durationUs;
    }
}

package app.frame;

/**
 * durationUs is stored as given and is never derived from startUs and endUs.
 */
public final class FrameTiming {
    public final int index;
    public final long startUs;
    public final long endUs;
    public final long durationUs;

    public FrameTiming(int index, long startTimeUs, long endTimeUs, long durationUs) {
        this.index = index;
        this.startUs = startTimeUs;
        this.endUs = endTimeUs;
        this.durationUs = durationUs;
    }
}

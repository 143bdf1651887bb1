/*
 * Labelled span with start and end values whose duration is computed on each call rather than
 * stored.
 */
package app.dolbyvision;

import app.util.Util;

import java.math.RoundingMode;

public final class Segment {
    public final String label;
    public final long endUs;
    public final long startUs;

    public Segment(long startUs, long endUs, String label) {
        this.label = label;
        this.startUs = startUs;
        this.endUs = endUs;
    }

    /**
     * Passes the end-minus-start span to Util.scaleTimestamp with factors 1000000 and 45000,
     * rounding down.
     */
    public long getDurationUs() {
        return Util.scaleTimestamp(this.endUs + (-this.startUs), 1000000L, 45000L, RoundingMode.DOWN);
    }
}

/*
 * Immutable pair of start and end times in microseconds, stored as given.
 */
package app.dolbyvision;

public final class Interval {
    public final long startUs;
    public final long endUs;

    public Interval(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }
}

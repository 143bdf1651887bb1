/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

/** One window per entry, with its duration. */
public class Timeline {
    public final long[] windowDurationsUs;

    public Timeline(long[] windowDurationsUs) {
        this.windowDurationsUs = windowDurationsUs;
    }

    protected Timeline() {
        this(new long[0]);
    }

    public int getWindowCount() {
        return windowDurationsUs.length;
    }

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }
}

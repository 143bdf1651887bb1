/*
 * Stand-in for ExoPlayer's playback info (AndroidX media3, not served here): plain, with only the
 * members WorkerTask calls.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;

public class o0_2 {
    /** Stands for the media period id. */
    public static class PeriodId {
        public boolean c(PeriodId other) {
            return equals(other);
        }

        public boolean d() {
            return false;
        }
    }

    public Timeline a;
    public PeriodId b;
    public long d;
    public long s;
}

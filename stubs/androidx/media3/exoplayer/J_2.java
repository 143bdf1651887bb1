/*
 * Stand-in for ExoPlayer's player implementation (AndroidX media3, not served here): plain, with
 * only the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

import analytics.AnalyticsCollector;

import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields hold player state for callers; m() returns 0, E() ignores timeline and period and divides
 * positionUs by 1000, and T() only stores playbackInfo.
 */
public class J_2 {
    /** Stands for the player's listener set. */
    public static class Events {
        public void e(int eventFlag, Object event) {
        }
    }

    public Object G;
    public VideoSize k0;
    public Events m = new Events();
    public Format R;
    public Object S;
    public AnalyticsCollector s = new AnalyticsCollector();
    public int I;
    public int J;
    public boolean K;
    public o0_2 m0;
    public int n0;
    public long o0;
    public List<G_2> p = new ArrayList<>();

    public int m() {
        return 0;
    }

    public long E(Timeline timeline, o0_2.PeriodId periodId, long positionUs) {
        return positionUs / 1000;
    }

    public void T(o0_2 playbackInfo, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityPositionMs, int oldWindowIndex) {
        m0 = playbackInfo;
    }
}

/*
 * Stand-in for ExoPlayer's media metrics listener (AndroidX media3, not served here): plain, only
 * the platform playback session WorkerTask reports to.
 */
package analytics;

import android.media.metrics.PlaybackSession;

public class MetricsListener {
    public PlaybackSession session;
}

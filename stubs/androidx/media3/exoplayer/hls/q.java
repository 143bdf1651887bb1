/*
 * Stand-in for ExoPlayer's HLS media source (AndroidX media3, not served here): plain, with only
 * the members WorkerTask calls.
 */
package androidx.media3.exoplayer.hls;

import tracking.UrlTracker;

public class q {
    public UrlTracker d;
}

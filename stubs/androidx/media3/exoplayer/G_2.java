/*
 * Stand-in for ExoPlayer's media source holder snapshot (AndroidX media3, not served here): plain,
 * with only the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;

public class G_2 {
    public Timeline c;
}

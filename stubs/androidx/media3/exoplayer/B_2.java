/*
 * Stand-in for ExoPlayer's video size change event (AndroidX media3, not served here): plain, with
 * only the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.VideoSize;

public final class B_2 {
    public B_2(VideoSize videoSize) {
    }
}

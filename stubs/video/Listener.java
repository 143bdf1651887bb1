/*
 * Stand-in for ExoPlayer's video renderer event listener (AndroidX media3, not served here): plain,
 * with only the members WorkerTask calls.
 */
package video;

import androidx.media3.common.VideoSize;

public interface Listener {
    void onVideoSizeChanged(VideoSize videoSize);
}

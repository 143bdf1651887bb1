/*
 * Stand-in for ExoPlayer's playlist timeline (AndroidX media3, not served here): plain, with only
 * the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.Timeline;

public class PlaylistTimeline extends Timeline {
    public Timeline[] h = new Timeline[0];

    @Override
    public int getWindowCount() {
        int count = 0;
        for (Timeline child : h) {
            count += child.getWindowCount();
        }
        return count;
    }
}

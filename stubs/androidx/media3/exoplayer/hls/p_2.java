/*
 * Stand-in for an HLS playlist snapshot in ExoPlayer's HLS module (AndroidX media3, not served
 * here): plain, with only the members WorkerTask calls.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

public class p_2 {
    public Uri t;
}

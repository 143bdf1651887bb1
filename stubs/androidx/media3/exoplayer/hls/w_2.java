/*
 * Stand-in for an HLS playlist listener in ExoPlayer's HLS module (AndroidX media3, not served
 * here): plain, with only the members WorkerTask calls.
 */
package androidx.media3.exoplayer.hls;

import base.Wrapper;

public class w_2 {
    public Wrapper f;
}

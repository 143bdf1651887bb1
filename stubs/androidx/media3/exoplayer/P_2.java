/*
 * Stand-in for ExoPlayer's playback info update (AndroidX media3, not served here): plain, with
 * only the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public class P_2 {
    public int a;
    public boolean c;
    public int d;
    public Object e;
}

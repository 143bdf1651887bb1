/*
 * Stand-in for ExoPlayer's component listener (AndroidX media3, not served here): plain, with only
 * the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public class E_2 {
    public J_2 a;
}

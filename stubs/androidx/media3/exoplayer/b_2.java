/*
 * Stand-in for an ExoPlayer internal event (AndroidX media3, not served here): plain, with only the
 * members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public class b_2 {
}

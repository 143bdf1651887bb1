/*
 * Stand-in for the state update function of ExoPlayer's background state handler (AndroidX media3,
 * not served here): plain, with only the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public interface C_2 {
    Object apply(Object state);
}

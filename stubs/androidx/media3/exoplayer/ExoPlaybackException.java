/*
 * Stand-in for ExoPlayer's playback exception (AndroidX media3, not served here): plain, with only
 * the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public class ExoPlaybackException extends Exception {
}

/*
 * Stand-in for ExoPlayer's internal player, which delivers messages on their target's thread
 * (AndroidX media3, not served here): plain, with only the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public class ExoPlayerImplInternal {
}

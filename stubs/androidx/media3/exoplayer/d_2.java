/*
 * Stand-in for an ExoPlayer internal type that only tells WorkerTask's constructors apart (AndroidX
 * media3, not served here): plain, with only the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public class d_2 {
}

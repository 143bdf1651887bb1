/*
 * Stand-in for ExoPlayer's internal handler reference (AndroidX media3, not served here): plain,
 * with only the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public class T_2 {
}

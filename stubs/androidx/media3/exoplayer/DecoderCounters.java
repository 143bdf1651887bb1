/*
 * Stand-in for ExoPlayer's decoder counters (AndroidX media3, not served here): plain, with only
 * the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public class DecoderCounters {
}

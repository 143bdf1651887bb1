/*
 * Stand-in for a static helper of ExoPlayer's internals (AndroidX media3, not served here): plain,
 * with only the members WorkerTask calls.
 */
package androidx.media3.exoplayer;

public final class A_2 {
    public static void a(Object target, b_2 event) {
    }
}

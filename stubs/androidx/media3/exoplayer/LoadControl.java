/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.exoplayer;

/** Decides how much media the player buffers. */
public interface LoadControl {
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.extractor;

/** Makes the extractors that demux progressive media (demuxing is not rebuilt by the player stand-in). */
public interface ExtractorsFactory {
}

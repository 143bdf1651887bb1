/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.extractor.text;

public interface SubtitleParser {
    /** Makes parsers for subtitle formats; the plain stand-in output passes subtitles through. */
    interface Factory {}
}

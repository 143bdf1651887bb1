/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.extractor;

/** Where an extractor asks to continue reading after RESULT_SEEK. */
public final class PositionHolder {
    public long position;
}

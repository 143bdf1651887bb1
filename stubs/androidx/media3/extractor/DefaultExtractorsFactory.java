/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    private int tsTimestampSearchBytes = 600 * 188;

    public synchronized DefaultExtractorsFactory setTsExtractorTimestampSearchBytes(int value) {
        tsTimestampSearchBytes = value;
        return this;
    }

    /** The engine's container extractors are not rebuilt here, so there are none to make. */
    @Override
    public Extractor[] createExtractors() {
        return new Extractor[0];
    }
}

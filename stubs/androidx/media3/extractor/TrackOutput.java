/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.extractor;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;

public interface TrackOutput {
    int SAMPLE_DATA_PART_MAIN = 0;

    /** Encryption data of a sample; this project writes only clear samples (null). */
    final class CryptoData {}

    void format(Format format);

    void sampleData(ParsableByteArray data, int length, int sampleDataPart);

    void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData);

    default void sampleData(ParsableByteArray data, int length) {
        sampleData(data, length, SAMPLE_DATA_PART_MAIN);
    }

    // The names and argument orders some callers use for the three calls above.
    default void sampleData(int length, ParsableByteArray data) {
        sampleData(data, length, SAMPLE_DATA_PART_MAIN);
    }

    default void b(int length, ParsableByteArray data) {
        sampleData(data, length, SAMPLE_DATA_PART_MAIN);
    }

    default void a(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
        sampleMetadata(timeUs, flags, size, offset, cryptoData);
    }

    default void c(Format format) {
        format(format);
    }
}

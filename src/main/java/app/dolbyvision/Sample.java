/*
 * Holds one layer's sample (time, flags, a copy of its bytes and crypto data) while it waits on
 * the writer's queue to be paired.
 */
package app.dolbyvision;

import androidx.media3.extractor.TrackOutput;

/** One layer's sample waiting to be paired. */
public final class Sample {
    public final long timeUs;
    public final int flags;
    public final byte[] data;
    public final TrackOutput.CryptoData cryptoData;

    public Sample(long timeUs, int flags, byte[] data, TrackOutput.CryptoData cryptoData) {
        this.timeUs = timeUs;
        this.flags = flags;
        this.data = data;
        this.cryptoData = cryptoData;
    }
}

package app.dolbyvision;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;

import java.util.Arrays;

/**
 * The track output of one layer: gathers each sample's data and metadata into a Sample on its
 * writer's queue, hands the layer's format to the writer and lets the writer drain matching
 * samples.
 */
public final class SampleQueue implements TrackOutput {
    public final DolbyVisionSampleWriter writer;
    public final boolean base;
    private byte[] pending = new byte[0];
    private int pendingLength;

    public SampleQueue(DolbyVisionSampleWriter writer, boolean base) {
        this.writer = writer;
        this.base = base;
    }

    @Override
    public void format(Format format) {
        if (base) {
            writer.baseFormat = format;
        } else {
            writer.enhancementFormat = format;
        }
        // A new format of either layer is sent again with the next sample.
        writer.currentIndex++;
    }

    @Override
    public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
        if (pendingLength + length > pending.length) {
            pending = Arrays.copyOf(pending, Math.max(pendingLength + length, pending.length * 2));
        }
        data.readBytes(pending, pendingLength, length);
        pendingLength += length;
    }

    /** The sample is the size bytes that end offset bytes before the end of the data written. */
    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
        int end = pendingLength - offset;
        Sample sample = new Sample(timeUs, flags, Arrays.copyOfRange(pending, end - size, end), cryptoData);
        System.arraycopy(pending, end, pending, 0, offset);
        pendingLength = offset;
        (base ? writer.baseSamples : writer.enhancementSamples).add(sample);
        writer.drainMatchingSamples();
    }
}

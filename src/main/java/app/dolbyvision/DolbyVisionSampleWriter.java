/*
 * Merges a Dolby Vision base layer and an enhancement layer into one output track. Samples from
 * each layer wait in their own deque until drainMatchingSamples pairs them by timestamp. Each pair
 * becomes a single sample holding the base bytes followed by the enhancement bytes. The format is
 * re-sent whenever currentIndex has moved or the stream switches between enhanced and base-only
 * samples. Enhanced formats are sent through a DolbyVisionFormatOutput.
 */
package app.dolbyvision;

import androidx.media3.extractor.TrackOutput;

import androidx.media3.common.Format;

import androidx.media3.common.util.ParsableByteArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DolbyVisionSampleWriter {
    public final DolbyVisionFormatOutput dolbyVisionOutput;
    public final TrackOutput output;

    /** The base layer format, or {@code null} when not yet received. */
    public Format baseFormat;

    /** The enhancement layer format, or {@code null} when not yet received or absent. */
    public Format enhancementFormat;

    /** The current index used with the output. */
    public int currentIndex;

    /** The index used with the output when the format was last output. */
    public int lastIndex;

    /**
     * Whether the format last sent was the enhanced one; each sample is compared against it to
     * detect a switch.
     */
    public boolean hasEnhancement;

    public final ArrayDeque baseSamples;
    public final ArrayDeque enhancementSamples;
    public final SampleQueue baseSampleQueue;
    public final SampleQueue enhancementSampleQueue;
    /**
     * Aliases handed out by DolbyVisionExtractorOutput: primary is the base queue and secondary is
     * the enhancement queue.
     */
    public final SampleQueue primaryQueue;
    public final SampleQueue secondaryQueue;

    public DolbyVisionSampleWriter(TrackOutput output, Track track) {
        // Profile 7 is marked as carrying RPU, enhancement and base layers, and gets a NAL length
        // size of 1 when none is set. These writes change the shared Track.
        if (track.profile == 7) {
            if (track.nalLengthSize <= 0) {
                track.nalLengthSize = 1;
                track.nalLengthOffset = 0;
            }
            track.rpuPresent = true;
            track.elPresent = true;
            track.blPresent = true;
        }

        this.output = output;
        dolbyVisionOutput = new DolbyVisionFormatOutput(output, track);
        baseSamples = new ArrayDeque();
        enhancementSamples = new ArrayDeque();
        baseSampleQueue = new SampleQueue(this, true);
        enhancementSampleQueue = new SampleQueue(this, false);
        primaryQueue = baseSampleQueue;
        secondaryQueue = enhancementSampleQueue;
        // Starting at -1 while currentIndex starts at 0 forces a format before the first sample.
        lastIndex = -1;
    }

    public void drainMatchingSamples() {
        while (!this.baseSamples.isEmpty()) {
            if (this.enhancementSamples.isEmpty()) {
                break;
            }
            Sample baseSample = (Sample) this.baseSamples.element();
            Sample enhancementSample = (Sample) this.enhancementSamples.element();
            // Equal timestamps are merged, an earlier base sample is written alone, and an earlier
            // enhancement sample is dropped. For example, base times 0 and 40 with enhancement 40
            // send 0 alone, then 40 merged. Leftovers wait once either deque empties.
            if (baseSample.timeUs == enhancementSample.timeUs) {
                this.baseSamples.remove();
                this.enhancementSamples.remove();
                writeSample(baseSample, enhancementSample);
            } else if (baseSample.timeUs < enhancementSample.timeUs) {
                writeSample((Sample) this.baseSamples.remove(), null);
            } else {
                this.enhancementSamples.remove();
            }
        }
    }

    public void writeSample(Sample base, Sample enhancement) {
        Format format;
        boolean isEnhanced = enhancement != null;
        // With no base format there is nothing to emit, so an early sample throws
        // IllegalStateException.
        if (baseFormat == null) {
            throw new IllegalStateException("Dolby Vision sample received before base format");
        }
        if (currentIndex != lastIndex || isEnhanced != hasEnhancement) {
            if (isEnhanced) {
                format = baseFormat;
                if (enhancementFormat != null) {
                    List<byte[]> enhancementData = enhancementFormat.initializationData;
                    if (!enhancementData.isEmpty()) {
                        byte[] extra = enhancementData.get(0);
                        if (extra.length != 0) {
                            // Append the enhancement layer's first initialization data to the base format's.
                            List<byte[]> concatenated = new ArrayList<>(format.initializationData);
                            if (concatenated.isEmpty()) {
                                concatenated.add(Arrays.copyOf(extra, extra.length));
                            } else {
                                // Extra bytes are appended to a copy, leaving baseFormat
                                // unchanged; for example 40 base bytes plus 12 extra give a
                                // 52-byte first entry.
                                byte[] existing = concatenated.get(0);
                                byte[] merged = Arrays.copyOf(existing, existing.length + extra.length);
                                System.arraycopy(extra, 0, merged, existing.length, extra.length);
                                concatenated.set(0, merged);
                            }
                            Format.Builder builder = format.buildUpon();
                            builder.initializationData = concatenated;
                            format = new Format(builder);
                        }
                    }
                }
                dolbyVisionOutput.format(format);
            } else {
                // Base-only samples get the unmodified base format, bypassing the Dolby Vision
                // rewrite.
                output.format(baseFormat);
            }
            lastIndex = currentIndex;
            hasEnhancement = isEnhanced;
        }
        int length = base.data.length + 0;
        output.sampleData(base.data.length, new ParsableByteArray(base.data));
        if (enhancement != null) {
            output.sampleData(enhancement.data.length, new ParsableByteArray(enhancement.data));
            length += enhancement.data.length;
        }
        // The size covers both layers: 100 base bytes and 20 enhancement bytes give one 120-byte
        // sample at the base timestamp, carrying the base's flags and crypto data.
        output.sampleMetadata(base.timeUs, base.flags, length, 0, base.cryptoData);
    }
}

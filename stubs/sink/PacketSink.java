/*
 * Stand-in for media3's TS elementary stream reader interface (ElementaryStreamReader), which no
 * registry here serves: the members this project's callers use. See UnitPacketSink.
 */
package sink;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;

import tracks.TrackIdAllocator;

/** Takes an elementary stream unit by unit and writes it to the track it makes. */
public interface PacketSink {
    void createTracks(ExtractorOutput output, TrackIdAllocator idGenerator);

    /** Forgets the unit in progress. */
    void reset();

    /** Starts a unit; flags as in a TS payload (2: random access, 4: data aligned). */
    void startSample(int flags, long timeUs);

    void consume(ParsableByteArray data);

    /** Writes the started unit as one sample. */
    void outputSample();

    /** At the end of input: writes what is still in progress. */
    default void flush() {
        outputSample();
    }
}

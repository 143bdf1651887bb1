/*
 * Stand-in for media3's TS elementary stream readers (H264Reader, H265Reader, LatmReader), which no
 * registry here serves: a plain reader that makes its track through the id generator with a format
 * of its MIME type and writes each started unit as one sample, without parsing the stream.
 */
package sink;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;
import tracks.TrackIdAllocator;

abstract class UnitPacketSink implements PacketSink {
    private final int trackType;
    private final String sampleMimeType;
    private final String containerMimeType;
    private final String language;
    private TrackOutput output;
    private long timeUs = C.TIME_UNSET;
    private int flags;
    private int size;

    UnitPacketSink(int trackType, String sampleMimeType, String containerMimeType, String language) {
        this.trackType = trackType;
        this.sampleMimeType = sampleMimeType;
        this.containerMimeType = containerMimeType;
        this.language = language;
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput, TrackIdAllocator idGenerator) {
        idGenerator.generateNewId();
        output = extractorOutput.track(idGenerator.trackId, trackType);
        output.format(new Format.Builder().setId(idGenerator.formatId).setContainerMimeType(containerMimeType)
                .setSampleMimeType(sampleMimeType).setLanguage(language).build());
    }

    @Override
    public void reset() {
        timeUs = C.TIME_UNSET;
        size = 0;
    }

    @Override
    public void startSample(int flags, long timeUs) {
        this.flags = flags;
        this.timeUs = timeUs;
        size = 0;
    }

    @Override
    public void consume(ParsableByteArray data) {
        int length = data.bytesLeft();
        output.sampleData(data, length);
        size += length;
    }

    @Override
    public void outputSample() {
        if (timeUs == C.TIME_UNSET || size == 0) {
            return;
        }
        // Audio units are all key frames; video units when they start at a random access point.
        boolean keyFrame = trackType == C.TRACK_TYPE_AUDIO || (flags & 2) != 0;
        output.sampleMetadata(timeUs, keyFrame ? C.BUFFER_FLAG_KEY_FRAME : 0, size, 0, null);
        reset();
    }
}

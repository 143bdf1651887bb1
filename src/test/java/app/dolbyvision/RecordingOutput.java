/*
 * Stands in as the ExtractorOutput for the Dolby Vision tests. Each track id gets one Recorder,
 * which keeps every format it is sent and turns each sampleMetadata call into a string of the
 * time, the flags and the bytes written since the previous sample. The sample and video helpers
 * build the inputs the tests feed in.
 */
package app.dolbyvision;

import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An extractor output that records its tracks, and each track's formats and samples. */
final class RecordingOutput implements ExtractorOutput {
    final Map<Integer, Recorder> tracks = new LinkedHashMap<>();

    @Override
    public TrackOutput track(int id, int type) {
        // A repeated id returns the same Recorder whatever the type, which the assertSame checks
        // rely on.
        return tracks.computeIfAbsent(id, k -> new Recorder());
    }

    @Override
    public void endTracks() {}

    @Override
    public void seekMap(SeekMap seekMap) {}

    static final class Recorder implements TrackOutput {
        final List<Format> formats = new ArrayList<>();
        /** Each sample as "timeUs:flags:hex data". */
        final List<String> samples = new ArrayList<>();
        /**
         * Collects sample bytes across sampleData calls until the next sampleMetadata takes them.
         */
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        @Override
        public void format(Format format) {
            formats.add(format);
        }

        @Override
        public void sampleData(ParsableByteArray bytes, int length, int sampleDataPart) {
            byte[] copy = new byte[length];
            bytes.readBytes(copy, 0, length);
            data.write(copy, 0, length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            // Size and offset are ignored: the sample is all the bytes gathered since the last
            // call, so data written without metadata joins the next sample.
            samples.add(timeUs + ":" + flags + ":" + hex(data.toByteArray()));
            data.reset();
        }
    }

    static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            // A byte formatted with %02x prints as its unsigned value, so (byte) 0xE0 gives e0 and
            // not a sign-extended string.
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    /** Writes one sample of the given bytes to the output. */
    static void sample(TrackOutput output, long timeUs, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        output.sampleData(new ParsableByteArray(data), data.length);
        // Every sample is written with flags 1, the key-frame flag, which is the 1 in strings such
        // as 0:1:a0.
        output.sampleMetadata(timeUs, 1, data.length, 0, null);
    }

    static Format video(String codecs, int... init) {
        byte[] data = new byte[init.length];
        for (int i = 0; i < init.length; i++) {
            data[i] = (byte) init[i];
        }
        List<byte[]> list = new ArrayList<>();
        list.add(data);
        return new Format.Builder().setSampleMimeType("video/hevc").setCodecs(codecs)
                .setInitializationData(list).build();
    }
}

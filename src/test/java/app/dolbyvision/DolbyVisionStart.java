/*
 * Runs the title set with the HEVC base and profile 7 enhancement tracks through
 * DolbyVisionExtractorOutput for four frames. It then prints every output track with its formats,
 * hex initialization data, colour fields and samples. Nothing is asserted; the printout is for
 * reading.
 */
package app.dolbyvision;

import static app.dolbyvision.RecordingOutput.sample;
import static app.dolbyvision.RecordingOutput.video;

import androidx.media3.common.Format;
import androidx.media3.extractor.TrackOutput;

import java.util.Map;

import org.junit.Test;

/**
 * The start: a title set with an HEVC base track and a profile 7 enhancement track goes through
 * DolbyVisionExtractorOutput; prints what reaches the output ({@code mvn -q test -Dtest=DolbyVisionStart}).
 */
public class DolbyVisionStart {
    @Test
    public void run() {
        RecordingOutput recording = new RecordingOutput();
        DolbyVisionExtractorOutput output =
                new DolbyVisionExtractorOutput(recording, DolbyVisionExtractorOutputTest.baseAndEnhancement());
        TrackOutput base = output.track(0x1011, 2);
        TrackOutput enhancement = output.track(0x1015, 2);
        base.format(video("hvc1.2.4.L153.B0", 0x40, 0x01));
        enhancement.format(video(null, 0x42, 0x01));
        for (int frame = 0; frame < 4; frame++) {
            // Frames are 40 ms apart: 0, 40000, 80000 and 120000 us.
            long timeUs = frame * 40_000L;
            sample(base, timeUs, 0xB0, frame);
            // Frame 1 gets no enhancement sample, so one base sample in the run has no partner.
            if (frame != 1) {
                sample(enhancement, timeUs, 0xE0, frame);
            }
        }
        for (Map.Entry<Integer, RecordingOutput.Recorder> track : recording.tracks.entrySet()) {
            // Keys come out in the order the tracks were created, because RecordingOutput keeps
            // them in a LinkedHashMap.
            System.out.printf("output track 0x%x%n", track.getKey());
            for (Format format : track.getValue().formats) {
                StringBuilder init = new StringBuilder();
                for (byte[] data : format.initializationData) {
                    init.append(' ').append(RecordingOutput.hex(data));
                }
                // A format without colour info prints -1 for all three colour fields.
                System.out.printf("  format %s %s init%s colour %d/%d/%d%n", format.sampleMimeType, format.codecs, init,
                        format.colorInfo == null ? -1 : format.colorInfo.colorSpace,
                        format.colorInfo == null ? -1 : format.colorInfo.colorRange,
                        format.colorInfo == null ? -1 : format.colorInfo.colorTransfer);
            }
            for (String s : track.getValue().samples) {
                System.out.println("  sample " + s);
            }
        }
    }
}

/*
 * Feeds an HEVC base track and a profile 7 enhancement track that names it through
 * DolbyVisionExtractorOutput. It then checks the single merged track that reaches a
 * RecordingOutput: its samples, its two formats and the colour info of the Dolby Vision format.
 */
package app.dolbyvision;

import static app.dolbyvision.RecordingOutput.sample;
import static app.dolbyvision.RecordingOutput.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.extractor.TrackOutput;

import java.util.Arrays;

import org.junit.Test;

public class DolbyVisionExtractorOutputTest {

    /** An HEVC base track and a profile 7 enhancement track that names it. */
    static TitleSet baseAndEnhancement() {
        Track enhancement = new Track(0x1015, 2, 7, 0);
        enhancement.hasDvConfig = true;
        enhancement.referenceTrackId = 0x1011;
        return new TitleSet(new Track(0x1011, 1, 0, 0), enhancement);
    }

    @Test
    public void baseAndEnhancementLayersBecomeOneTrack() {
        RecordingOutput recording = new RecordingOutput();
        DolbyVisionExtractorOutput output = new DolbyVisionExtractorOutput(recording, baseAndEnhancement());
        TrackOutput base = output.track(0x1011, 2);
        TrackOutput enhancement = output.track(0x1015, 2);
        // Only the base id is created downstream; the enhancement track never reaches the
        // recording.
        assertEquals(Arrays.asList(0x1011), Arrays.asList(recording.tracks.keySet().toArray()));

        base.format(video("hvc1.2.4.L153.B0", 1, 2));
        enhancement.format(video(null, 3));
        sample(base, 0, 0xA0);
        sample(enhancement, 20, 0xE0);
        sample(base, 40, 0xA1);
        sample(enhancement, 40, 0xE1);

        RecordingOutput.Recorder track = recording.tracks.get(0x1011);
        // Base 0 goes alone, enhancement 20 is dropped, the two samples at 40 become one.
        assertEquals(Arrays.asList("0:1:a0", "40:1:a1e1"), track.samples);
        assertEquals(2, track.formats.size());
        assertEquals("video/hevc", track.formats.get(0).sampleMimeType);
        Format dv = track.formats.get(1);
        assertEquals("video/dolby-vision", dv.sampleMimeType);
        // Level 09 follows from L153 in the base codecs, as in the level table of
        // DolbyVisionRulesTest, and profile 7 comes from the enhancement track.
        assertEquals("dvhe.07.09", dv.codecs);
        // The base initialization bytes {1, 2} are followed by the enhancement's {3}.
        assertArrayEquals(new byte[] {1, 2, 3}, dv.initializationData.get(0));
        // Version 1.0, profile 7, level 9, RPU, EL and BL present.
        assertArrayEquals(new byte[] {1, 0, 0x0E, 0x4F, 0}, Arrays.copyOf(dv.initializationData.get(1), 5));
        ColorInfo color = dv.colorInfo;
        // As media3 constants, 6, 2 and 6 are the BT.2020 colour space, full range and the ST 2084
        // transfer.
        assertEquals(Arrays.asList(6, 2, 6), Arrays.asList(color.colorSpace, color.colorRange, color.colorTransfer));
    }
}

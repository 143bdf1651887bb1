/*
 * Checks the rules DolbyVisionExtractorOutput applies to each track: a level taken from the track
 * or else from AVC or HEVC codecs, a sample entry and configuration record chosen by profile,
 * colour defaults for lone layers, and which tracks pass through untouched. It also checks how a
 * base and enhancement pair's formats and samples depend on the order in which they arrive.
 */
package app.dolbyvision;

import static app.dolbyvision.RecordingOutput.sample;
import static app.dolbyvision.RecordingOutput.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.extractor.DummyTrackOutput;
import androidx.media3.extractor.TrackOutput;

import java.util.Arrays;

import org.junit.Test;

public class DolbyVisionRulesTest {

    /** The format a lone track of this layer and profile (level from the codecs) is given. */
    private static Format rewrite(Track track, Format format) {
        // Sends one video-type format through a title set that holds only this track, and returns
        // the first format the recording saw for that id.
        RecordingOutput recording = new RecordingOutput();
        new DolbyVisionExtractorOutput(recording, new TitleSet(track)).track(track.id, 2).format(format);
        return recording.tracks.get(track.id).formats.get(0);
    }

    @Test
    public void levelComesFromTheTrackElseFromAvcOrHevcCodecs() {
        // Pairs of a codecs string and its expected level; short, malformed or null codecs, and
        // hvc1.2 without a level part, fall back to 09.
        String[] cases = {
            "avc1.64001F", "01", "avc1.640020", "02", "avc1.640028", "03", "avc1.640029", "04",
            "avc1.64002A", "05", "avc1.640033", "06", "avc1.64", "09", "avc1.6400ZZ", "09",
            "hvc1.2.4.L30.B0", "01", "hvc1.2.4.L63", "02", "hvc1.2.4.L90", "03", "hvc1.2.4.L93", "04",
            "hvc1.2.4.L123", "05", "hvc1.2.4.L150", "07", "hvc1.2.4.L153", "09", "hvc1.2.4.L156", "10",
            "hvc1.2.4.L186", "13", "hvc1.2", "09", null, "09",
        };
        for (int i = 0; i < cases.length; i += 2) {
            // Level 0 on the track means the level must come from the codecs; for example
            // avc1.640028 carries level_idc 0x28 and is expected as 03.
            Format format = rewrite(new Track(1, 2, 8, 0), video(cases[i]));
            assertEquals(cases[i], "dvhe.08." + cases[i + 1], format.codecs);
        }
        // A nonzero track level wins: L153 would give 09, but the track's level 3 gives 03.
        assertEquals("dvhe.08.03", rewrite(new Track(1, 2, 8, 3), video("hvc1.2.4.L153")).codecs);
    }

    @Test
    public void sampleEntryAndConfigFollowTheProfile() {
        Format dvh1 = rewrite(new Track(1, 2, 10, 6), video("hvc1.2.4.L153", 9));
        assertEquals("video/dolby-vision", dvh1.sampleMimeType);
        assertEquals("dvh1.10.06", dvh1.codecs);
        // Profile 9 expects the dvav sample entry and profile 10 expects dvh1, while profile 8
        // gets dvhe.
        assertEquals("dvav.09.06", rewrite(new Track(1, 2, 9, 6), video(null)).codecs);
        // Without a config of its own or an enhancement layer the track gets a single-layer config
        // (version 1.0, RPU and BL present) after its initialization data.
        assertArrayEquals(new byte[] {9}, dvh1.initializationData.get(0));
        assertArrayEquals(new byte[] {1, 0, 0x14, 0x35, 0}, Arrays.copyOf(dvh1.initializationData.get(1), 5));
        Track custom = new Track(1, 2, 5, 6);
        // With customConfig set, the record is built from the fields below instead of the
        // single-layer default, so its leading bytes differ from those above.
        custom.customConfig = true;
        custom.nalLengthSize = 2;
        custom.nalLengthOffset = 1;
        custom.rpuPresent = true;
        custom.compatibilityId = 6;
        custom.signalType = 1;
        assertArrayEquals(new byte[] {2, 1, 0x0A, 0x34, 0x64},
                Arrays.copyOf(rewrite(custom, video(null)).initializationData.get(1), 5));
    }

    @Test
    public void loneLayersGetColourDefaultsOnlyForUnsetFields() {
        ColorInfo sdr = new ColorInfo.Builder().setColorSpace(1).build();
        // Only the colour space is set, to 1; the expected result keeps it and fills in range 2
        // and transfer 6 from the defaults.
        Format hdr10 = rewrite(new Track(1, 1, 0, 0), video("hvc1.2.4.L153").buildUpon().setColorInfo(sdr).build());
        assertEquals("video/hevc", hdr10.sampleMimeType);
        assertEquals(Arrays.asList(1, 2, 6), Arrays.asList(hdr10.colorInfo.colorSpace, hdr10.colorInfo.colorRange,
                hdr10.colorInfo.colorTransfer));
        // Layer 2 without extra data and profile is not Dolby Vision.
        Format plain = rewrite(new Track(1, 2, 0, 0), video("hvc1.2.4.L153"));
        assertEquals("hvc1.2.4.L153", plain.codecs);
        // The codecs pass unchanged, but the unset colour space still gets the default 6.
        assertEquals(6, plain.colorInfo.colorSpace);
    }

    @Test
    public void tracksWithoutPairOrOfOtherTypesPassThrough() {
        Track orphan = new Track(2, 2, 7, 0);
        orphan.hasDvConfig = true;
        orphan.referenceTrackId = 5;
        Track other = new Track(3, 0, 0, 0);
        RecordingOutput recording = new RecordingOutput();
        DolbyVisionExtractorOutput output = new DolbyVisionExtractorOutput(recording, new TitleSet(orphan, other));
        // An enhancement whose reference track 5 is not in the title set gets a DummyTrackOutput,
        // so its data is dropped. Another type for the same id, track 3, and id 4, which is absent
        // from the title set, each get the recording's own output.
        assertTrue(output.track(2, 2) instanceof DummyTrackOutput);
        assertSame(recording.track(2, 1), output.track(2, 1));
        assertSame(recording.track(3, 2), output.track(3, 2));
        assertSame(recording.track(4, 2), output.track(4, 2));
        assertTrue(output.writers.isEmpty());
    }

    @Test
    public void twoEnhancementsForOneBaseMakeNoPair() {
        TitleSet titles = DolbyVisionExtractorOutputTest.baseAndEnhancement();
        Track second = new Track(0x1016, 2, 7, 0);
        second.hasDvConfig = true;
        titles.tracks.put(second.id, second);
        RecordingOutput recording = new RecordingOutput();
        TrackOutput base = new DolbyVisionExtractorOutput(recording, titles).track(0x1011, 2);
        // With a second profile 7 enhancement beside the first, the base gets the lone-track
        // DolbyVisionFormatOutput instead of being paired.
        assertTrue(base instanceof DolbyVisionFormatOutput);
    }

    @Test
    public void formatFollowsEnhancementPresenceAndSamplesNeedTheBaseFormat() {
        RecordingOutput recording = new RecordingOutput();
        DolbyVisionExtractorOutput output =
                new DolbyVisionExtractorOutput(recording, DolbyVisionExtractorOutputTest.baseAndEnhancement());
        TrackOutput enhancement = output.track(0x1015, 2);
        TrackOutput base = output.track(0x1011, 2);
        // An enhancement sample that arrives before the base format is accepted, while a base
        // sample then throws IllegalStateException; the enhancement sample at 0 never shows up in
        // the output.
        sample(enhancement, 0, 1);
        try {
            sample(base, 0, 2);
            fail();
        } catch (IllegalStateException expected) {
        }
        base.format(video("hvc1.2.4.L153"));
        sample(enhancement, 40, 3);
        sample(base, 40, 4);
        sample(base, 80, 5);
        sample(enhancement, 120, 6);
        sample(base, 120, 7);
        RecordingOutput.Recorder track = recording.tracks.get(0x1011);
        // Each merged sample is the base bytes followed by the enhancement bytes; the base sample
        // at 80 has no partner and goes out alone.
        assertEquals(Arrays.asList("40:1:0403", "80:1:05", "120:1:0706"), track.samples);
        String[] mimes = new String[track.formats.size()];
        for (int i = 0; i < mimes.length; i++) {
            mimes[i] = track.formats.get(i).sampleMimeType;
        }
        // The format switches with each emitted sample: Dolby Vision at 40, plain HEVC at 80 and
        // Dolby Vision again at 120.
        assertArrayEquals(new String[] {"video/dolby-vision", "video/hevc", "video/dolby-vision"}, mimes);
    }
}

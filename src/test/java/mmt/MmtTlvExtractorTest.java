/*
 * Runs the full sample stream from Tlv first through sniff and then through a new extractor. It
 * checks that the output holds the data track plus one track per MP table asset, and checks each
 * track's format, sample times, flags, sizes and bytes.
 */
package mmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.extractor.DefaultExtractorInput;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MmtTlvExtractorTest {
  @Test
  public void demuxesTlvStreamIntoTracksAndSamples() throws Exception {
    byte[] stream = Tlv.sampleStream();
    assertTrue(new MmtTlvExtractor(null, 0).sniff(new DefaultExtractorInput(new ByteArrayInputStream(stream)::read)));
    Tlv.Output out = Tlv.extract(stream);

    assertEquals("the data track and one per asset, ended once all were ready", 5, out.tracksAtEnd);
    assertEquals(5, out.tracks.size());
    // 2130706432 is 0x7F000000, the data track's id. The asset tracks are read back at 1 << 16
    // plus the asset's place in the MP table.
    assertEquals("application/x-mmt-data", out.tracks.get(2130706432).format.sampleMimeType);

    Tlv.Output.Track video = out.tracks.get(1 << 16);
    assertEquals(C.TRACK_TYPE_VIDEO, video.type);
    assertEquals("video/hevc", video.format.sampleMimeType);
    assertEquals("jpn", video.format.language);
    // Two aggregated access units at the MPU time, the second 3003 / 90000 s later.
    assertEquals(Arrays.asList("0 1 8", "33366 1 8"), video.samples);
    // 3003 / 90000 s is 33366.67 us, which comes out as 33366. The first unit's length prefix
    // 0,0,0,4 comes out as the start code 0,0,0,1.
    assertArrayEquals(Tlv.b(0, 0, 0, 1, 0x26, 0x01, 0x80, 0xAA), video.data.get(0));

    Format aac = out.tracks.get((1 << 16) + 1).format;
    assertEquals("audio/mp4a-latm", aac.sampleMimeType);
    assertEquals("mp4a.40.2", aac.codecs);
    // The rate and channel count differ from the 48 kHz in the asset's audio component descriptor,
    // so they come from its AudioSpecificConfig.
    assertEquals(44100, aac.sampleRate);
    assertEquals(1, aac.channelCount);
    assertEquals("jpn", aac.language);
    // One frame from two fragments, half a second after the video MPU.
    assertEquals(Arrays.asList("500000 1 6"), out.tracks.get((1 << 16) + 1).samples);

    Tlv.Output.Track latm = out.tracks.get((1 << 16) + 2);
    assertEquals("eng", latm.format.language);
    // This asset has no MPU timestamp descriptor, and its packet fraction 0x4000 / 0x10000 is the
    // 0.25 s asserted. Three LOAS header bytes ahead of the 4 payload bytes make 7.
    assertEquals(Arrays.asList("250000 1 7"), latm.samples);
    assertArrayEquals(Tlv.b(0x56, 0xE0, 4, 0x47, 0xFC, 0, 0), latm.data.get(0));

    Tlv.Output.Track text = out.tracks.get((1 << 16) + 3);
    assertEquals(C.TRACK_TYPE_TEXT, text.type);
    assertEquals("application/ttml+xml", text.format.sampleMimeType);
    assertEquals("jpn", text.format.language);
    assertEquals(1920, text.format.width);
    // The packet timestamp is 0x10000, one second on, and the seven bytes ahead of "hello" are
    // left out of the sample.
    assertEquals(Arrays.asList("1000000 1 5"), text.samples);
    assertEquals("hello", new String(text.data.get(0)));
  }
}

package mmt;

import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.PositionHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The MMT-TLV demuxer's start: feeds a .mmts / .tlv file through MmtTlvExtractor and prints each
 * track's format and each sample's track, time, size and flags.
 * mvn -q test -Dtest=MmtStart [-Dmmt.file=recording.mmts]  (no file: a small stream built in code)
 */
@RunWith(RobolectricTestRunner.class)
public class MmtStart {
  @Test
  public void start() throws Exception {
    String file = System.getProperty("mmt.file");
    try (InputStream in = file == null || file.isEmpty()
        ? new ByteArrayInputStream(Tlv.sampleStream())
        : new BufferedInputStream(new FileInputStream(file), 1 << 16)) {
      MmtTlvExtractor extractor = new MmtTlvExtractor(null, 0);
      ExtractorInput input = new DefaultExtractorInput(in::read);
      System.out.println((file == null ? "built-in sample stream" : file) + ": sniff " + extractor.sniff(input));
      Tlv.Output output = new Tlv.Output();
      output.echo = System.out;
      extractor.init(output);
      PositionHolder position = new PositionHolder();
      while (extractor.read(input, position) != MmtTlvExtractor.RESULT_END_OF_INPUT) {}
      System.out.println("end of input: " + output.tracks.size() + " tracks");
    }
  }
}

package app.demux;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import java.io.IOException;

/**
 * Extractor of one SACD track, as DiscExtractorFactory hands it on: its channel count, duration,
 * sector count and MIME type (DSD or DST). The track's data is its 2048-byte sectors; each is one key-frame sample, timed in proportion
 * to its place among the sectors. Decoding the DSD or DST stream is the renderer's.
 */
public final class DiscExtractor implements Extractor {
  private static final int SECTOR_BYTES = 2048;
  /** DSD64: 64 times 44.1 kHz. */
  private static final int DSD_SAMPLE_RATE = 2822400;

  private final int channelCount;
  private final long durationUs;
  private final long sectorCount;
  private final String mimeType;
  private final ParsableByteArray sector = new ParsableByteArray(SECTOR_BYTES);
  private TrackOutput output;
  private long sectorIndex;

  public DiscExtractor(int channelCount, long durationUs, long sectorCount, String mimeType) {
    this.channelCount = channelCount;
    this.durationUs = durationUs;
    this.sectorCount = sectorCount;
    this.mimeType = mimeType;
  }

  @Override
  public boolean sniff(ExtractorInput input) {
    // The clip's source hands in the track's sectors only; there is no header to check.
    return true;
  }

  @Override
  public void init(ExtractorOutput extractorOutput) {
    output = extractorOutput.track(0, C.TRACK_TYPE_AUDIO);
    output.format(new Format.Builder().setSampleMimeType(mimeType).setChannelCount(channelCount)
        .setSampleRate(DSD_SAMPLE_RATE).build());
    extractorOutput.endTracks();
    extractorOutput.seekMap(new SeekMap.Unseekable(durationUs));
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    if (sectorIndex >= sectorCount) return RESULT_END_OF_INPUT;
    if (!input.readFully(sector.getData(), 0, SECTOR_BYTES, true)) return RESULT_END_OF_INPUT;
    sector.setPosition(0);
    output.sampleData(sector, SECTOR_BYTES);
    output.sampleMetadata(sectorIndex * durationUs / sectorCount, C.BUFFER_FLAG_KEY_FRAME, SECTOR_BYTES, 0, null);
    sectorIndex++;
    return RESULT_CONTINUE;
  }

  @Override
  public void seek(long position, long timeUs) {
    sectorIndex = position / SECTOR_BYTES;
  }

  @Override
  public void release() {}
}

/*
 * Supplies a media3 extractor factory that stores one disc stream's channel count, duration,
 * sector count and MIME type. It passes them to a fresh DiscExtractor each time createExtractors
 * is called.
 */
package app.iso;

import app.demux.DiscExtractor;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

/** Factory creating a {@link DiscExtractor}. */
public final class DiscExtractorFactory implements ExtractorsFactory {
  public final int channelCount;
  public final long durationUs;
  public final String mimeType;
  public final long sectorCount;

  /**
   * sectorCount comes before mimeType here, unlike the field order.
   */
  public DiscExtractorFactory(int channelCount, long durationUs, long sectorCount, String mimeType) {
    this.channelCount = channelCount;
    this.durationUs = durationUs;
    this.mimeType = mimeType;
    this.sectorCount = sectorCount;
  }

  @Override
  public Extractor[] createExtractors() {
    // The array always holds exactly one extractor, so no choice is made among candidate formats.
    return new Extractor[] {
      new DiscExtractor(channelCount, durationUs, sectorCount, mimeType)
    };
  }
}

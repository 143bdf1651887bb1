package app.iso;

import app.demux.DiscExtractor;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

/** Factory creating a {@link DiscExtractor}. */
public final class DiscExtractorFactory implements ExtractorsFactory {
  public final int flags;
  public final long startOffset;
  public final String path;
  public final long length;

  /**
   * length comes before path here, unlike the field order.
   */
  public DiscExtractorFactory(int flags, long startOffset, long length, String path) {
    this.flags = flags;
    this.startOffset = startOffset;
    this.path = path;
    this.length = length;
  }

  @Override
  public Extractor[] createExtractors() {
    // Each call returns a fresh extractor built from the same settings.
    return new Extractor[] {
      new DiscExtractor(flags, startOffset, length, path)
    };
  }
}

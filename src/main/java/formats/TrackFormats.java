package formats;

import androidx.media3.common.Format;
import androidx.media3.extractor.TrackOutput;

public final class TrackFormats {
  private TrackFormats() {}

  /** Builds the format and hands it to the track. */
  public static void output(Format.Builder builder, TrackOutput output) {
    output.format(builder.build());
  }
}

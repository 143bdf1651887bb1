package codec;

import androidx.media3.common.Format;

import java.util.List;

/** What a video stream sink is set up with: its MIME type and the caption formats of its SEI. */
public final class CodecConfig {
  public final String mimeType;
  public final List<Format> captionFormats;

  public CodecConfig(String mimeType, List<Format> captionFormats) {
    this.mimeType = mimeType;
    this.captionFormats = captionFormats;
  }
}

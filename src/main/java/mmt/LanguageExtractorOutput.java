package mmt;

import androidx.media3.common.C;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.TrackOutput;

/** Gives the formats of the first audio or video track the configured language. */
public final class LanguageExtractorOutput extends ForwardingExtractorOutput {
  public final String language;
  public int formatTrackId;
  public LanguageTrackOutput formatOutput;

  public LanguageExtractorOutput(ExtractorOutput delegate, String language) {
    super(delegate);
    this.language = language;
    this.formatTrackId = -1;
  }

  @Override
  public TrackOutput track(int id, int type) {
    TrackOutput output = super.track(id, type);
    // Only track types 2 and 1 are wrapped.
    if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO) {
      return output;
    }
    // The first audio or video track seen is the only one whose formats get the language. Repeat calls
    // with that ID return the same wrapper, and other IDs pass through unwrapped.
    if (formatOutput == null) {
      formatTrackId = id;
      formatOutput = new LanguageTrackOutput(output);
      formatOutput.language = language;
    }
    return id == formatTrackId ? formatOutput : output;
  }
}

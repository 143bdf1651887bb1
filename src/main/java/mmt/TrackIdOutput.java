package mmt;

import extractor.ExtractorOutput;
import extractor.ForwardingExtractorOutput;
import extractor.TrackOutput;

/** Gives the format of the first audio or video track the configured ID. */
public final class TrackIdOutput extends ForwardingExtractorOutput {
  public final String trackId;
  public int formatTrackId;
  public FormatIdOutput formatOutput;

  public TrackIdOutput(ExtractorOutput delegate, String trackId) {
    super(delegate);
    this.trackId = trackId;
    this.formatTrackId = -1;
  }

  @Override
  public TrackOutput track(int id, int type) {
    TrackOutput output = super.track(id, type);
    // Only track types 2 and 1 are wrapped.
    if (type != 2 && type != 1) {
      return output;
    }
    // The first audio or video track seen is the only one whose formats get trackId. Repeat calls
    // with that ID return the same wrapper, and other IDs pass through unwrapped.
    if (formatOutput == null) {
      formatTrackId = id;
      formatOutput = new FormatIdOutput(output);
      formatOutput.formatId = trackId;
    }
    return id == formatTrackId ? formatOutput : output;
  }
}

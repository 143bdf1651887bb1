package mmt;

import extractor.ForwardingTrackOutput;
import extractor.TrackOutput;

import common.Format;
import common.FormatBuilder;

import java.util.Objects;

/** Forwards formats with their ID replaced by the requested one. */
public final class FormatIdOutput extends ForwardingTrackOutput {
  public String formatId;
  public Format lastFormat;

  public FormatIdOutput(TrackOutput delegate) {
    super(delegate);
  }

  @Override
  public void format(Format format) {
    // The unaltered format is kept so setFormatId can resend it under a new ID.
    lastFormat = format;
    String formatId = this.formatId;
    if (!Objects.equals(format.id, formatId)) {
      FormatBuilder builder = format.buildUpon();
      builder.id = formatId;
      format = new Format(builder);
    }
    super.format(format);
  }

  /**
   * Does nothing for an unchanged ID. Otherwise the last format is re-sent with the new ID, and
   * nothing is sent before any format arrives.
   */
  public void setFormatId(String formatId) {
    if (Objects.equals(this.formatId, formatId)) {
      return;
    }
    this.formatId = formatId;
    Format format = lastFormat;
    if (format != null) {
      if (!Objects.equals(format.id, formatId)) {
        FormatBuilder builder = format.buildUpon();
        builder.id = formatId;
        format = new Format(builder);
      }
      super.format(format);
    }
  }
}

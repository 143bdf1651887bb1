package mmt;

import androidx.media3.common.Format;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.TrackOutput;

import java.util.Objects;

/** Forwards formats with their language replaced by the requested one. */
public final class LanguageTrackOutput extends ForwardingTrackOutput {
  public String language;
  public Format lastFormat;

  public LanguageTrackOutput(TrackOutput delegate) {
    super(delegate);
  }

  @Override
  public void format(Format format) {
    // The unaltered format is kept so setLanguage can resend it with a new language.
    lastFormat = format;
    String language = this.language;
    if (!Objects.equals(format.language, language)) {
      Format.Builder builder = format.buildUpon();
      builder.language = language;
      format = new Format(builder);
    }
    super.format(format);
  }

  /**
   * Does nothing for an unchanged language. Otherwise the last format is re-sent with the new one, and
   * nothing is sent before any format arrives.
   */
  public void setLanguage(String language) {
    if (Objects.equals(this.language, language)) {
      return;
    }
    this.language = language;
    Format format = lastFormat;
    if (format != null) {
      if (!Objects.equals(format.language, language)) {
        Format.Builder builder = format.buildUpon();
        builder.language = language;
        format = new Format(builder);
      }
      super.format(format);
    }
  }
}

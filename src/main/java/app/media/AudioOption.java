package app.media;

/** One edition of a disc (a SACD area, a Blu-ray playlist or a DVD title) as offered for choice. */
public final class AudioOption {
  public final boolean isDefault;
  public final String label;
  public final int index;
  public final long durationUs;

  public AudioOption(boolean isDefault, String label, int index, long durationUs) {
    this.isDefault = isDefault;
    this.label = label;
    this.index = index;
    this.durationUs = durationUs;
  }
}

package app.disc;

/**
 * A parsed disc as a pair: a DVD's titles (a list) with the default title, or a SACD's stereo area
 * with its multi-channel area (either may be null).
 */
public final class TrackSet {
  public final Object items;
  public final Object extra;

  /** kind tags the place that makes the pair; it is not kept. */
  public TrackSet(Object items, int kind, Object extra) {
    this.items = items;
    this.extra = extra;
  }
}

package app.disc;

/** The nav packs of a DVD clip: their byte positions in the clip and their times, with its duration. */
public final class SeekIndex {
  public final long durationUs;
  public final long[] positions;
  public final long[] timesUs;

  public SeekIndex(long durationUs, long[] positions, long[] timesUs) {
    this.durationUs = durationUs;
    this.positions = positions;
    this.timesUs = timesUs;
  }
}

/* Stand-in for media3's MediaPeriod (engine, not served here): the period of one clip source. */
package androidx.media3.exoplayer.source;

public final class MediaPeriod {
  public final BaseMediaSource source;
  public final MediaSource.MediaPeriodId id;

  public MediaPeriod(BaseMediaSource source, MediaSource.MediaPeriodId id) {
    this.source = source;
    this.id = id;
  }
}

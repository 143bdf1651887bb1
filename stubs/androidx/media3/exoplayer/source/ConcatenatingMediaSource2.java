/*
 * Stand-in for media3's ConcatenatingMediaSource2 (engine, not served here): plays its clips one
 * after another. Its timeline has one window per clip with the duration it was given; a period
 * comes from the clip its id names and is released to that clip.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.Timeline;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.upstream.Allocator;
import com.google.common.base.Preconditions;
import java.util.ArrayList;
import java.util.IdentityHashMap;

public final class ConcatenatingMediaSource2 extends CompositeMediaSource<Integer> {
  public static final class Builder {
    private MediaItem mediaItem;
    private final ArrayList<BaseMediaSource> clips = new ArrayList<>();
    private final ArrayList<Long> durationsMs = new ArrayList<>();

    public Builder setMediaItem(MediaItem mediaItem) {
      this.mediaItem = mediaItem;
      return this;
    }

    public Builder add(BaseMediaSource source, long initialPlaceholderDurationMs) {
      clips.add(source);
      durationsMs.add(initialPlaceholderDurationMs);
      return this;
    }

    /**
     * An empty clip list builds here without complaint, unlike media3, which rejects a
     * concatenation with no clips.
     */
    public ConcatenatingMediaSource2 build() {
      long[] durationsUs = new long[durationsMs.size()];
      for (int i = 0; i < durationsUs.length; i++) durationsUs[i] = durationsMs.get(i) * 1000L;
      return new ConcatenatingMediaSource2(mediaItem, clips, durationsUs);
    }
  }

  private final MediaItem mediaItem;
  private final ArrayList<BaseMediaSource> clips;
  private final long[] durationsUs;
  private final IdentityHashMap<MediaPeriod, BaseMediaSource> periods = new IdentityHashMap<>();

  private ConcatenatingMediaSource2(MediaItem mediaItem, ArrayList<BaseMediaSource> clips, long[] durationsUs) {
    this.mediaItem = mediaItem;
    this.clips = clips;
    this.durationsUs = durationsUs;
  }

  /**
   * No clip is ever prepared, so the timeline comes only from the placeholder durations; media3
   * prepares each clip and builds the timeline from theirs.
   */
  @Override
  protected void prepareSourceInternal(TransferListener transferListener) {
    super.prepareSourceInternal(transferListener);
    refreshSourceInfo(new Timeline(durationsUs));
  }

  @Override
  protected void onChildSourceInfoRefreshed(Integer id, BaseMediaSource child, Timeline timeline) {}

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
    BaseMediaSource clip = clips.get((Integer) id.periodUid);
    MediaPeriod period = clip.createPeriod(id, allocator, startPositionUs);
    periods.put(period, clip);
    return period;
  }

  @Override
  public void releasePeriod(MediaPeriod period) {
    Preconditions.checkNotNull(periods.remove(period), "period of another source").releasePeriod(period);
  }
}

/*
 * Stand-in for media3's BaseMediaSource (engine, not served here): callers prepare and release it; it
 * hands its timeline to them (refreshSourceInfo) and makes and releases periods.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.Timeline;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.upstream.Allocator;
import java.io.IOException;
import java.util.ArrayList;

public abstract class BaseMediaSource {
  private final ArrayList<MediaSource.MediaSourceCaller> callers = new ArrayList<>();

  /**
   * A caller added after the first is only added to the list and is not handed the current
   * timeline, unlike media3, which reports the last known timeline to it at once.
   */
  public final void prepareSource(MediaSource.MediaSourceCaller caller, TransferListener transferListener) {
    callers.add(caller);
    if (callers.size() == 1) prepareSourceInternal(transferListener);
  }

  public final void releaseSource(MediaSource.MediaSourceCaller caller) {
    callers.remove(caller);
    if (callers.isEmpty()) releaseSourceInternal();
  }

  protected final void refreshSourceInfo(Timeline timeline) {
    for (MediaSource.MediaSourceCaller caller : new ArrayList<>(callers)) caller.onSourceInfoRefreshed(this, timeline);
  }

  protected abstract void prepareSourceInternal(TransferListener transferListener);

  protected abstract void releaseSourceInternal();

  public void maybeThrowSourceInfoRefreshError() throws IOException {}

  public abstract MediaItem getMediaItem();

  public abstract MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs);

  public abstract void releasePeriod(MediaPeriod period);
}

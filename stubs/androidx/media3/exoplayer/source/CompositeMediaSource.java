/*
 * Stand-in for media3's CompositeMediaSource (engine, not served here): prepares child sources and
 * hands each child's timeline to onChildSourceInfoRefreshed; releases them with itself.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.Timeline;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CompositeMediaSource<T> extends BaseMediaSource {
  private final LinkedHashMap<BaseMediaSource, MediaSource.MediaSourceCaller> children = new LinkedHashMap<>();
  private TransferListener transferListener;

  @Override
  protected void prepareSourceInternal(TransferListener transferListener) {
    this.transferListener = transferListener;
  }

  @Override
  protected void releaseSourceInternal() {
    for (Map.Entry<BaseMediaSource, MediaSource.MediaSourceCaller> child : children.entrySet()) {
      child.getKey().releaseSource(child.getValue());
    }
    children.clear();
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    for (BaseMediaSource child : children.keySet()) child.maybeThrowSourceInfoRefreshError();
  }

  /**
   * Children are keyed by source here, not by id, so preparing a second child under a used id is
   * not rejected, unlike media3, which rejects it.
   */
  protected final void prepareChildSource(T id, BaseMediaSource child) {
    MediaSource.MediaSourceCaller caller = (source, timeline) -> onChildSourceInfoRefreshed(id, source, timeline);
    children.put(child, caller);
    child.prepareSource(caller, transferListener);
  }

  protected abstract void onChildSourceInfoRefreshed(T id, BaseMediaSource child, Timeline timeline);
}

/*
 * Stand-in for media3's BaseMediaSource (engine, not served here): callers prepare and release it; it
 * hands its timeline to them (refreshSourceInfo) and makes and releases periods.
 */
package x0;

import androidx.media3.common.Timeline;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import java.io.IOException;
import java.util.ArrayList;

public abstract class a_2 {
  /** MediaSource.MediaSourceCaller */
  public interface Caller {
    void onSourceInfoRefreshed(a_2 source, Timeline timeline);
  }

  private final ArrayList<Caller> callers = new ArrayList<>();

  public final void prepareSource(Caller caller, TransferListener transferListener) {
    callers.add(caller);
    if (callers.size() == 1) s(transferListener);
  }

  public final void releaseSource(Caller caller) {
    callers.remove(caller);
    if (callers.isEmpty()) w();
  }

  /** refreshSourceInfo */
  public final void t(Timeline timeline) {
    for (Caller caller : new ArrayList<>(callers)) caller.onSourceInfoRefreshed(this, timeline);
  }

  /** prepareSourceInternal */
  public abstract void s(TransferListener transferListener);

  /** releaseSourceInternal */
  public abstract void w();

  /** maybeThrowSourceInfoRefreshError */
  public void q() throws IOException {}

  /** getMediaItem */
  public abstract MediaItem l();

  /** createPeriod */
  public abstract K_2 d(M_2 id, F1.b_2 allocator, long startPositionUs);

  /** releasePeriod */
  public abstract void u(K_2 period);
}

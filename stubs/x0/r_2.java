/*
 * Stand-in for media3's ConcatenatingMediaSource2 (engine, not served here): plays its clips one
 * after another. Its timeline has one window per clip with the duration it was given; a period
 * comes from the clip its id names and is released to that clip.
 */
package x0;

import androidx.media3.common.Timeline;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import com.google.common.base.Preconditions;
import java.util.ArrayList;
import java.util.IdentityHashMap;

public final class r_2 extends l_2 {
  private final MediaItem mediaItem;
  private final ArrayList<a_2> clips;
  private final long[] durationsUs;
  private final IdentityHashMap<K_2, a_2> periods = new IdentityHashMap<>();

  r_2(MediaItem mediaItem, ArrayList<a_2> clips, long[] durationsUs) {
    this.mediaItem = mediaItem;
    this.clips = clips;
    this.durationsUs = durationsUs;
  }

  @Override
  public void s(TransferListener transferListener) {
    super.s(transferListener);
    t(new Timeline(durationsUs));
  }

  @Override
  public void D(Object id, a_2 child, Timeline timeline) {}

  @Override
  public MediaItem l() {
    return mediaItem;
  }

  @Override
  public K_2 d(M_2 id, F1.b_2 allocator, long startPositionUs) {
    a_2 clip = clips.get((Integer) id.periodUid);
    K_2 period = clip.d(id, allocator, startPositionUs);
    periods.put(period, clip);
    return period;
  }

  @Override
  public void u(K_2 period) {
    Preconditions.checkNotNull(periods.remove(period), "period of another source").u(period);
  }
}

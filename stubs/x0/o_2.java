/* Stand-in for media3's ConcatenatingMediaSource2.Builder (engine, not served here). */
package x0;

import androidx.media3.common.MediaItem;
import java.util.ArrayList;

public final class o_2 {
  /** mediaItem */
  public MediaItem c;
  private final ArrayList<a_2> clips = new ArrayList<>();
  private final ArrayList<Long> durationsMs = new ArrayList<>();

  /** add(mediaSource, initialPlaceholderDurationMs) */
  public void a(a_2 source, long placeholderDurationMs) {
    clips.add(source);
    durationsMs.add(placeholderDurationMs);
  }

  /** build */
  public r_2 b() {
    long[] durationsUs = new long[durationsMs.size()];
    for (int i = 0; i < durationsUs.length; i++) durationsUs[i] = durationsMs.get(i) * 1000L;
    return new r_2(c, clips, durationsUs);
  }
}

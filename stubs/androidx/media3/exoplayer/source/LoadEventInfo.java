/* Stand-in for media3's LoadEventInfo (engine, not served here): the id source of loads. */
package androidx.media3.exoplayer.source;

import java.util.concurrent.atomic.AtomicLong;

public final class LoadEventInfo {
  private static final AtomicLong idSource = new AtomicLong();

  public static long getNewId() {
    return idSource.getAndIncrement();
  }
}

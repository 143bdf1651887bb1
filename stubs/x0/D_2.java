/* Stand-in for media3's LoadEventInfo (engine, not served here): the id source of loads. */
package x0;

import java.util.concurrent.atomic.AtomicLong;

public final class D_2 {
  public static final AtomicLong h = new AtomicLong();
}

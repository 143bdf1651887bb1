/* Stand-in for media3's MediaItem.DrmConfiguration.Builder (not served here): b is the scheme UUID. */
package a0;

import java.util.UUID;

public final class z_2 {
  public UUID b;
}

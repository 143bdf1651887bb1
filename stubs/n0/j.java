/* Stand-in for media3's DefaultDrmSessionManagerProvider (engine, not served here): no DRM. */
package n0;

import androidx.media3.common.MediaItem;

public final class j {
  /** get(mediaItem) */
  public s_2 b(MediaItem mediaItem) {
    return s_2.DRM_UNSUPPORTED;
  }
}

/* Stand-in for media3's DefaultDrmSessionManagerProvider (engine, not served here): no DRM. */
package androidx.media3.exoplayer.drm;

import androidx.media3.common.MediaItem;

public final class DefaultDrmSessionManagerProvider {
  public DrmSessionManager get(MediaItem mediaItem) {
    return DrmSessionManager.DRM_UNSUPPORTED;
  }
}

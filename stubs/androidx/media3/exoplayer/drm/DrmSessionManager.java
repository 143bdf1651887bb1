/* Stand-in for media3's DrmSessionManager (engine, not served here): no DRM. */
package androidx.media3.exoplayer.drm;

public interface DrmSessionManager {
  DrmSessionManager DRM_UNSUPPORTED = new DrmSessionManager() {};
}

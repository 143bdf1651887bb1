/* Stand-in for media3's DrmSessionManager (engine, not served here): no DRM. */
package n0;

public final class s_2 {
  public static final s_2 DRM_UNSUPPORTED = new s_2();
}

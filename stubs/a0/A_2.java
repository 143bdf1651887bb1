/* Stand-in for media3's MediaItem.DrmConfiguration (not served here). */
package a0;

public final class A_2 {
  public A_2(z_2 builder) {}
}

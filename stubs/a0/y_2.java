/* Stand-in for media3's MediaItem.ClippingProperties (not served here): no clipping. */
package a0;

public final class y_2 {
  public y_2(H0.z_2 builder) {}
}

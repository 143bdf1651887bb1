/* Stand-in for media3's MediaItem.ClippingConfiguration.Builder (not served here): no clipping. */
package H0;

public final class z_2 {}

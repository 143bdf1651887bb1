/* Stand-in for media3's MediaItem.LiveConfiguration (not served here). */
package a0;

public final class C_2 {
  public C_2(B_2 builder) {}
}

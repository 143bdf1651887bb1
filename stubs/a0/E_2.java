/* Stand-in for media3's MediaItem.RequestMetadata (not served here): a is EMPTY. */
package a0;

public final class E_2 {
  public static final E_2 a = new E_2();
}

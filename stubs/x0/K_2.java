/* Stand-in for media3's MediaPeriod (engine, not served here): the period of one clip source. */
package x0;

public final class K_2 {
  public final a_2 source;
  public final M_2 id;

  public K_2(a_2 source, M_2 id) {
    this.source = source;
    this.id = id;
  }
}

/* Stand-in for media3's MediaSource.MediaPeriodId (engine, not served here). */
package x0;

public final class M_2 {
  public final Object periodUid;

  public M_2(Object periodUid) {
    this.periodUid = periodUid;
  }
}

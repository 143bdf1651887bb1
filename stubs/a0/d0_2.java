/* Stand-in for media3's Timeline (engine, not served here): one window per entry, with its duration. */
package a0;

public final class d0_2 {
  public final long[] windowDurationsUs;

  public d0_2(long[] windowDurationsUs) {
    this.windowDurationsUs = windowDurationsUs;
  }
}

package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Timestamp helpers. */
public final class Util {
  private Util() {}

  /** value * multiplier / divisor, rounded as asked, without overflow in between. */
  public static long scaleTimestamp(long value, long multiplier, long divisor, RoundingMode mode) {
    return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(multiplier))
        .divide(BigDecimal.valueOf(divisor), 0, mode).longValueExact();
  }
}

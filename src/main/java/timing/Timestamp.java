package timing;

import androidx.media3.common.C;

/**
 * The clock of an MMT-TLV stream. A 32-bit MMTP timestamp (NTP short format: 16 bits of seconds,
 * 16 of fraction) is placed next to the latest full 64-bit NTP time and turned into microseconds
 * from the first time converted.
 */
public final class Timestamp {
  /** Microseconds since 1970 of the first converted time, or C.TIME_UNSET. */
  public long baseTime;
  /** The latest 64-bit NTP time (NTP packets, MPU timestamps), or C.TIME_UNSET. */
  public long referenceTime;

  public Timestamp(long baseTime) {
    this.baseTime = baseTime;
  }

  public void setFirstSampleTimestamp(long ntpTime) {
    referenceTime = ntpTime;
  }

  public boolean hasReferenceTime() {
    return referenceTime != C.TIME_UNSET;
  }

  /** Returns timestamp in microseconds from baseTime, which the first call sets. */
  public long adjust(long timestamp, long reference) {
    // The short format is bits 16..47 of the 64-bit time; take the wrap nearest the reference.
    long near = reference >>> 16;
    long full = (near & ~0xFFFFFFFFL) | (timestamp & 0xFFFFFFFFL);
    if (full - near > 0x80000000L) {
      full -= 0x100000000L;
    } else if (near - full > 0x80000000L) {
      full += 0x100000000L;
    }
    long ntp = full << 16;
    long us = (ntp & 0xFFFFFFFFL) * 1000000L / 4294967296L + ((ntp >>> 32) - 2208988800L) * 1000000L;
    if (baseTime == C.TIME_UNSET) {
      baseTime = us;
    }
    return us - baseTime;
  }
}

/*
 * Decodes a clip information file's bytes into a ClipInfo in three passes. Each pass starts from a
 * big-endian 32-bit address in the header, at offset 8, 12 or 16. The passes yield the summed STC
 * sequence durations, the first program's stream PIDs and coding types, and the entry points of
 * the first EP map. Any read past the data becomes an IOException.
 */
package app.bluray;

import app.dolbyvision.ClipInfo;
import app.dolbyvision.Interval;
import app.dolbyvision.StreamEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Parses a Blu-ray clip information file (.clpi). */
public final class ClipInfoParser {
  private ClipInfoParser() {}

  /**
   * The clip's streams (first program), its presentation duration in 45 kHz ticks (summed over its
   * STC sequences) and the entry points of its first EP map stream, as time in 45 kHz ticks to
   * the byte offset of the source packet.
   */
  public static ClipInfo parse(byte[] data) throws IOException {
    ByteBuffer b = ByteBuffer.wrap(data);
    if (data.length < 40 || !"HDMV".equals(new String(data, 0, 4, StandardCharsets.US_ASCII))) {
      throw new IOException("CLPI: no clip information signature");
    }
    try {
      long duration = 0;
      int p = b.getInt(8) + 5;
      for (int atc = b.get(p++) & 0xFF; atc > 0; atc--) {
        int stc = b.get(p + 4) & 0xFF;
        p += 6;
        for (; stc > 0; stc--, p += 14) {
          // Example: a sequence from 1000 to 46000 adds 45000 ticks, one second at 45 kHz.
          duration += (b.getInt(p + 10) & 0xFFFFFFFFL) - (b.getInt(p + 6) & 0xFFFFFFFFL);
        }
      }
      ArrayList<StreamEntry> streams = new ArrayList<>();
      p = b.getInt(12);
      if ((b.get(p + 5) & 0xFF) > 0) {
        int count = b.get(p + 12) & 0xFF;
        // Each entry is skipped by 3 bytes plus its own length byte.
        for (int i = 0, s = p + 14; i < count; i++, s += 3 + (b.get(s + 2) & 0xFF)) {
          streams.add(new StreamEntry(b.getShort(s) & 0xFFFF, b.get(s + 3) & 0xFF));
        }
      }
      ArrayList<Interval> entryPoints = new ArrayList<>();
      int cpi = b.getInt(16);
      if (cpi > 0 && b.getInt(cpi) > 0 && (b.get(cpi + 7) & 0xFF) > 0) {
        int map = cpi + 6;
        long counts = b.getLong(map + 2) & 0xFFFFFFFFFFFFL;
        // The 48-bit field holds a 16-bit coarse count above an 18-bit fine count.
        int coarseCount = (int) (counts >>> 18) & 0xFFFF;
        int fineCount = (int) counts & 0x3FFFF;
        int start = map + b.getInt(map + 10);
        int fine = start + b.getInt(start);
        for (int c = 0; c < coarseCount; c++) {
          long coarse = b.getLong(start + 4 + 8 * c);
          int first = (int) (coarse >>> 46);
          // The fine entries of a coarse entry run up to the next coarse entry's first index, or
          // to fineCount for the last coarse entry.
          int last = c + 1 < coarseCount ? (int) (b.getLong(start + 12 + 8 * c) >>> 46) : fineCount;
          long coarsePts = (coarse >>> 32) & 0x3FFE;
          long coarseSpn = coarse & 0xFFFE0000L;
          for (int f = first; f < last; f++) {
            int e = b.getInt(fine + 4 * f);
            long pts = (coarsePts << 18) + ((long) ((e >>> 17) & 0x7FF) << 8);
            // Example: coarseSpn 131072 and fine bits 10 give packet 131082, which is byte
            // 25167744, since each source packet is 192 bytes.
            entryPoints.add(new Interval(pts, (coarseSpn + (e & 0x1FFFF)) * 192));
          }
        }
      }
      return new ClipInfo(streams, duration, entryPoints);
    } catch (RuntimeException e) {
      throw new IOException("CLPI: malformed clip information", e);
    }
  }
}

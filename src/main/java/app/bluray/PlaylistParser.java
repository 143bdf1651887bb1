package app.bluray;

import app.dolbyvision.PlaylistEntry;
import app.dolbyvision.Segment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Parses a Blu-ray movie playlist (.mpls). */
public final class PlaylistParser {
  private PlaylistParser() {}

  /**
   * The playlist's play items (clip name, in and out time in 45 kHz ticks) and its entry marks (a
   * Segment each: mark time to mark time plus duration, with the clip name of its play item).
   */
  public static PlaylistEntry parse(String id, byte[] data) throws IOException {
    ByteBuffer b = ByteBuffer.wrap(data);
    if (data.length < 20 || !"MPLS".equals(new String(data, 0, 4, StandardCharsets.US_ASCII))) {
      throw new IOException("MPLS: no playlist signature in " + id);
    }
    try {
      int list = b.getInt(8);
      int marks = b.getInt(12);
      ArrayList<Segment> items = new ArrayList<>();
      int count = b.getShort(list + 6) & 0xFFFF;
      for (int i = 0, p = list + 10; i < count; i++, p += 2 + (b.getShort(p) & 0xFFFF)) {
        String clip = new String(data, p + 2, 5, StandardCharsets.US_ASCII);
        items.add(new Segment(b.getInt(p + 14) & 0xFFFFFFFFL, b.getInt(p + 18) & 0xFFFFFFFFL, clip));
      }
      ArrayList<Segment> chapters = new ArrayList<>();
      int markCount = marks > 0 ? b.getShort(marks + 4) & 0xFFFF : 0;
      for (int i = 0, p = marks + 6; i < markCount; i++, p += 14) {
        int item = b.getShort(p + 2) & 0xFFFF;
        if (b.get(p + 1) != 1 || item >= items.size()) continue;
        long time = b.getInt(p + 4) & 0xFFFFFFFFL;
        chapters.add(new Segment(time, time + (b.getInt(p + 10) & 0xFFFFFFFFL), items.get(item).label));
      }
      return new PlaylistEntry(id, items, chapters);
    } catch (RuntimeException e) {
      throw new IOException("MPLS: malformed playlist " + id, e);
    }
  }
}

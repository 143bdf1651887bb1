package app.titles;

import androidx.media3.datasource.DiscImageReader;

import app.dolbyvision.ClipInfo;
import app.dolbyvision.PlaylistEntry;
import app.dvd.DvdCell;
import app.dvd.DvdTitle;
import app.files.FileEntry;
import app.fs.FileSystem;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A parsed Blu-ray disc (its default playlist, the playlists in play order and the clip infos read
 * so far by clip name), or the session that reads a DVD's title sets from the image (source, file
 * system and, by path, the title set IFOs whose extents are preloaded).
 */
public final class TitleSet {
  private static final int SECTOR = 2048;
  private static final String[] AUDIO_CODECS = {"AC-3", "", "MPEG-1", "MPEG-2", "LPCM", "", "DTS", ""};
  private static final int[] AUDIO_IDS = {0x80, 0, 0xC0, 0xC0, 0xA0, 0, 0x88, 0};

  public final PlaylistEntry first;
  public final List<PlaylistEntry> titles;
  public final HashMap<String, ClipInfo> clipInfos;
  public final DiscImageReader source;
  public final FileSystem fileSystem;
  public final HashMap<String, FileEntry> fileCache;

  /** kind tags the place that makes the set; it is not kept. */
  public TitleSet(PlaylistEntry first, int kind, List<PlaylistEntry> titles, HashMap<String, ClipInfo> clipInfos) {
    this.first = first;
    this.titles = titles;
    this.clipInfos = clipInfos;
    this.source = null;
    this.fileSystem = null;
    this.fileCache = null;
  }

  public TitleSet(DiscImageReader source, FileSystem fileSystem) {
    this.first = null;
    this.titles = null;
    this.clipInfos = null;
    this.source = source;
    this.fileSystem = fileSystem;
    this.fileCache = new HashMap<>();
  }

  /** count sectors of the file at path from its sector `sector` on, fewer at the file's end. */
  public byte[] readBytes(int count, String path, long sector) throws IOException {
    FileEntry fe = fileSystem.getFile(path);
    if (fe == null) throw new FileNotFoundException("DVD: no " + path);
    long from = sector * SECTOR;
    if (from >= fe.size) throw new EOFException("DVD: sector " + sector + " is past the end of " + path);
    byte[] out = new byte[(int) Math.min(fe.size - from, (long) count * SECTOR)];
    long base = 0;
    int done = 0;
    for (int i = 0; i < fe.extentStarts.length && done < out.length; i++) {
      long skip = from + done - base;
      base += fe.extentLengths[i];
      if (skip >= fe.extentLengths[i]) continue;
      int n = (int) Math.min(fe.extentLengths[i] - skip, out.length - done);
      if (fe.extentStarts[i] != -1 && source.read(fe.extentStarts[i] + skip, out, done, n) != n) break;
      done += n;
    }
    if (done < out.length) throw new EOFException("DVD: " + path + " is cut short");
    return out;
  }

  /**
   * Title vtsTtn of the title set whose IFO is at ifoPath: the cells of its program chain (angle
   * blocks by their first angle), with extents as first and last image sectors, their bytes,
   * duration, first and last sector in the title set's VOBs and seamless flag; the names and stream
   * ids of its audio (8) and subtitle (32) streams ("" and -1 when absent); the first and last
   * sectors of its nav packs (VOBUs).
   */
  public DvdTitle readTitle(int vtsTtn, String ifoPath) throws IOException {
    try {
      ByteBuffer mat = ByteBuffer.wrap(readBytes(1, ifoPath, 0));
      if (!"DVDVIDEO-VTS".equals(new String(mat.array(), 0, 12, StandardCharsets.US_ASCII))) {
        throw new IOException("DVD: " + ifoPath + " is no title set");
      }
      ByteBuffer ptt = table(ifoPath, mat.getInt(0xC8), 4);
      if (vtsTtn < 1 || vtsTtn > (ptt.getShort(0) & 0xFFFF)) throw new IOException("DVD: no title " + vtsTtn);
      int pgcn = ptt.getShort(ptt.getInt(4 + 4 * vtsTtn)) & 0xFFFF;
      ByteBuffer pgci = table(ifoPath, mat.getInt(0xCC), 4);
      if (pgcn < 1 || pgcn > (pgci.getShort(0) & 0xFFFF)) throw new IOException("DVD: no program chain " + pgcn);
      int pgc = pgci.getInt(4 + 8 * pgcn);

      // The title set's VOBs (VTS_nn_1.VOB on) as one run of image extents.
      ArrayList<long[]> vobs = new ArrayList<>();
      String prefix = ifoPath.substring(0, ifoPath.length() - 5);
      for (int k = 1; k <= 9; k++) {
        FileEntry vob = fileSystem.getFile(prefix + k + ".VOB");
        if (vob == null) break;
        for (int i = 0; i < vob.extentStarts.length; i++) {
          vobs.add(new long[] {vob.extentStarts[i], vob.extentLengths[i]});
        }
      }
      ArrayList<DvdCell> cells = new ArrayList<>();
      int table = pgc + (pgci.getShort(pgc + 0xE8) & 0xFFFF);
      long lastSector = 0;
      for (int c = 0, count = pgci.get(pgc + 3) & 0xFF; c < count; c++) {
        int p = table + 24 * c;
        int flags = pgci.get(p) & 0xFF;
        if ((flags & 0x30) == 0x10 && (flags & 0xC0) != 0x40) continue;
        long first = pgci.getInt(p + 8) & 0xFFFFFFFFL;
        long last = pgci.getInt(p + 20) & 0xFFFFFFFFL;
        ArrayList<long[]> parts = new ArrayList<>();
        long from = first * SECTOR;
        long to = (last + 1) * SECTOR;
        long base = 0;
        long bytes = 0;
        for (long[] x : vobs) {
          long a = Math.max(from, base);
          long z = Math.min(to, base + x[1]);
          if (a < z && x[0] != -1) {
            parts.add(new long[] {(x[0] + a - base) / SECTOR, (x[0] + z - base) / SECTOR - 1});
            bytes += z - a;
          }
          base += x[1];
        }
        if (bytes != to - from || last < first) throw new IOException("DVD: cell " + (c + 1) + " is outside the VOBs");
        long[] starts = new long[parts.size()];
        long[] ends = new long[parts.size()];
        for (int i = 0; i < starts.length; i++) {
          starts[i] = parts.get(i)[0];
          ends[i] = parts.get(i)[1];
        }
        cells.add(new DvdCell(starts, ends, bytes, timeUs(pgci, p + 4), first, last, (flags & 0x08) != 0));
        lastSector = Math.max(lastSector, last);
      }

      String[] audio = new String[8];
      int[] audioIds = new int[8];
      for (int i = 0; i < 8; i++) {
        int control = pgci.getShort(pgc + 0x0C + 2 * i) & 0xFFFF;
        int a = 0x204 + 8 * i;
        int format = (mat.get(a) & 0xE0) >> 5;
        boolean present = i < (mat.get(0x203) & 0xFF) && (control & 0x8000) != 0 && AUDIO_IDS[format] != 0;
        audioIds[i] = present ? AUDIO_IDS[format] + (control >> 8 & 7) : -1;
        audio[i] = present ? (language(mat, a) + " " + AUDIO_CODECS[format] + " "
            + ((mat.get(a + 1) & 7) + 1) + "ch").trim() : "";
      }
      String[] subtitles = new String[32];
      int[] subtitleIds = new int[32];
      for (int i = 0; i < 32; i++) {
        int control = pgci.getInt(pgc + 0x1C + 4 * i);
        boolean present = i < (mat.get(0x255) & 0xFF) && control < 0;
        subtitleIds[i] = present ? 0x20 + (control >> 24 & 0x1F) : -1;
        subtitles[i] = present ? language(mat, 0x256 + 6 * i) : "";
      }

      ByteBuffer map = table(ifoPath, mat.getInt(0xE4), 0);
      long[] navStarts = new long[Math.max(0, (map.getInt(0) + 1 - 4) / 4)];
      long[] navEnds = new long[navStarts.length];
      for (int i = 0; i < navStarts.length; i++) navStarts[i] = map.getInt(4 + 4 * i) & 0xFFFFFFFFL;
      for (int i = 0; i < navEnds.length; i++) {
        navEnds[i] = i + 1 < navStarts.length ? navStarts[i + 1] - 1 : Math.max(lastSector, navStarts[i]);
      }
      return new DvdTitle(cells, audio, subtitles, null, audioIds, subtitleIds, navStarts, navEnds);
    } catch (RuntimeException e) {
      throw new IOException("DVD: malformed " + ifoPath, e);
    }
  }

  /** An IFO table at sector `sector` whose last byte's offset is stored at endField. */
  private ByteBuffer table(String path, int sector, int endField) throws IOException {
    byte[] head = readBytes(1, path, sector & 0xFFFFFFFFL);
    long end = ByteBuffer.wrap(head).getInt(endField) & 0xFFFFFFFFL;
    return ByteBuffer.wrap(end < head.length ? head : readBytes((int) (end / SECTOR + 1), path, sector & 0xFFFFFFFFL));
  }

  /** A BCD playback time (hours, minutes, seconds, frames with the frame rate in the top bits). */
  private static long timeUs(ByteBuffer b, int p) {
    int rate = (b.get(p + 3) & 0xC0) == 0x40 ? 25 : 30;
    long seconds = bcd(b.get(p)) * 3600L + bcd(b.get(p + 1)) * 60L + bcd(b.get(p + 2));
    return seconds * 1_000_000L + bcd(b.get(p + 3) & 0x3F) * 1_000_000L / rate;
  }

  private static int bcd(int v) {
    return (v >> 4 & 0xF) * 10 + (v & 0xF);
  }

  private static String language(ByteBuffer b, int attributes) {
    char c1 = (char) (b.get(attributes + 2) & 0xFF);
    char c2 = (char) (b.get(attributes + 3) & 0xFF);
    return Character.isLetter(c1) && Character.isLetter(c2) ? "" + c1 + c2 : "";
  }
}

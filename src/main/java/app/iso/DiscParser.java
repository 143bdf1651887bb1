/*
 * Opens Blu-ray and DVD disc images through a DiscImageReader and a FileSystem and builds the
 * title structures playback starts from. For Blu-ray, openBluRay parses the MPLS playlists and
 * drops empty ones or ones with repeated play items. It ranks the rest by the highest codec rank
 * in their first clip, then by duration, and loads clip info for the top playlist. Without usable
 * playlists, each .m2ts file becomes its own playlist. For DVD, openDvd reads the title table from
 * VIDEO_TS.IFO, preloads the title-set IFO files in parallel and picks the longest title.
 */
package app.iso;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaItem.LocalConfiguration;
import androidx.media3.datasource.DiscImageReader;

import app.bluray.PlaylistParser;
import app.disc.TrackSet;
import app.dolbyvision.ClipInfo;
import app.dolbyvision.Interval;
import app.dolbyvision.PlaylistEntry;
import app.dolbyvision.Segment;
import app.dolbyvision.StreamEntry;
import app.dvd.DvdTitle;
import app.extractor.FrameTimeline;
import app.files.FileEntry;
import app.frame.FrameTiming;
import app.fs.FileSystem;
import app.media.AudioOption;
import app.preload.ClipPreloadTask;
import app.titles.TitleSet;
import app.util.PlaylistOrder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.bluray.ClipInfoParser;

/** Format-aware disc parser. */
public abstract class DiscParser {

  public static final String[] indexFilePaths = {"BDMV/index.bdmv", "BDMV/INDEX.BDM"};

  /**
   * Warms the reader's cache for every non-sparse extent of the given files. Extents marked -1 are
   * skipped. If no real extent exists, nothing is preloaded.
   */
  public static void preloadClipRanges(final DiscImageReader dataSource, ArrayList<FileEntry> entries) {
    if (entries.isEmpty()) return;
    long lo = Long.MAX_VALUE;
    long hi = 0;
    for (FileEntry fe : entries) {
      for (int i = 0; i < fe.extentStarts.length; i++) {
        if (fe.extentStarts[i] == -1) continue;
        lo = Math.min(lo, fe.extentStarts[i]);
        hi = Math.max(hi, fe.extentStarts[i] + fe.extentLengths[i]);
      }
    }
    if (lo == Long.MAX_VALUE) return;
    long span = hi - lo;
    // When all extents fall within 4 MiB of each other, one contiguous preload covers them, gaps
    // included. Otherwise each extent is preloaded on its own, so scattered files don't pull in
    // the space between them.
    if (span > 0 && span <= 4L * 1024 * 1024) {
      dataSource.preload(lo, hi);
    } else {
      for (FileEntry fe : entries) {
        for (int i = 0; i < fe.extentStarts.length; i++) {
          if (fe.extentStarts[i] == -1) continue;
          dataSource.preload(fe.extentStarts[i], fe.extentStarts[i] + fe.extentLengths[i]);
        }
      }
    }
  }

  /**
   * Builds at most two audio options from the track set, an index-0 stereo entry from items and an
   * index-1 multi-channel entry from extra. Each option's duration is the sum of its frame
   * durations.
   */
  public static ImmutableList<AudioOption> buildAudioFormats(TrackSet ts) {
    ArrayList<AudioOption> streams = new ArrayList<>(2);
    FrameTimeline first = (FrameTimeline) ts.items;
    FrameTimeline second = (FrameTimeline) ts.extra;
    if (first != null) {
      long duration = 0L;
      for (FrameTiming f : first.frames) {
        duration += f.durationUs;
      }
      // Stereo is the default only when there is no multi-channel timeline; otherwise the
      // multi-channel option is.
      streams.add(new AudioOption(second == null, "Stereo", 0, duration));
    }
    if (second != null) {
      long duration = 0L;
      for (FrameTiming f : second.frames) {
        duration += f.durationUs;
      }
      streams.add(new AudioOption(true, "Multi-channel", 1, duration));
    }
    return ImmutableList.copyOf(streams);
  }

  public static String createCacheKey(MediaItem mediaItem, String suffix) {
    LocalConfiguration lc = Preconditions.checkNotNull(mediaItem.localConfiguration);
    String logical = lc.customCacheKey;
    if (logical == null) logical = lc.uri.toString();
    // The length prefix keeps keys unambiguous even when the URI or custom key contains colons.
    // For example, logical "a:b" with suffix "c" gives "iso:3:a:b:c".
    return ("iso:" + logical.length() + ":" + logical + ":" + suffix);
  }

  /**
   * Binary search over intervals that must be sorted by startUs, returning an end time rather than
   * an index. With intervals [0,10), [10,20), [20,30) and target 15, roundDown takes the last
   * start at or before 15 and returns 20. The other direction takes the first start after 15 and
   * returns 30.
   */
  public static long findTimeOffset(ArrayList<Interval> intervals, long targetUs, boolean roundDown) {
    int lo = 0;
    int hi = intervals.size() - 1;
    int best = -1;
    if (roundDown) {
      while (lo <= hi) {
        int mid = (lo + hi) >>> 1;
        if (intervals.get(mid).startUs <= targetUs) {
          best = mid;
          lo = mid + 1;
        } else {
          hi = mid - 1;
        }
      }
      // No interval starts at or before the target, so the lower bound 0 is returned.
      return best >= 0 ? intervals.get(best).endUs : 0;
    } else {
      while (lo <= hi) {
        int mid = (lo + hi) >>> 1;
        if (intervals.get(mid).startUs > targetUs) {
          best = mid;
          hi = mid - 1;
        } else {
          lo = mid + 1;
        }
      }
      // No interval starts after the target, so Long.MAX_VALUE acts as an open upper bound.
      return best >= 0 ? intervals.get(best).endUs : Long.MAX_VALUE;
    }
  }

  /**
   * Items count as equal when clip label, start and end all match. A key may appear twice; the
   * third occurrence returns true at once, so A, A passes while A, A, A fails.
   */
  public static boolean hasDuplicatePlayItems(ArrayList<Segment> segs) {
    HashMap<String, Integer> counts = new HashMap<>();
    for (Segment p : segs) {
      String key = p.label + ":" + p.startUs + ":" + p.endUs;
      int n = counts.containsKey(key) ? counts.get(key) + 1 : 1;
      if (n > 2) return true;
      counts.put(key, n);
    }
    return false;
  }

  /**
   * Returns a new map holding the existing entries plus clip info for each of the playlist's clips
   * not already present. A clip whose .clpi file is missing, unreadable or fails to list is
   * silently left out.
   */
  public static HashMap<String, ClipInfo> loadClipInfos(
      DiscImageReader dataSource,
      FileSystem fileSystem,
      PlaylistEntry pl,
      HashMap<String, ClipInfo> existing) {
    ArrayList<FileEntry> toLoad = new ArrayList<>();
    HashMap<String, FileEntry> feByName = new HashMap<>();
    for (Segment p : pl.items) {
      String name = p.label;
      if (existing.containsKey(name)) continue;
      try {
        FileEntry fe = fileSystem.getFile("BDMV/CLIPINF/" + name + ".clpi");
        if (fe != null) {
          feByName.put(name, fe);
          toLoad.add(fe);
        }
      } catch (IOException ignored) {
      }
    }
    // File entries are gathered in a first pass so all .clpi ranges can be preloaded together
    // before any parsing reads.
    preloadClipRanges(dataSource, toLoad);
    HashMap<String, ClipInfo> result = new HashMap<>(existing);
    for (Segment p : pl.items) {
      // Checking result, not existing, also skips a clip already parsed earlier in this loop when
      // a playlist repeats it.
      if (result.containsKey(p.label)) continue;
      String name = p.label;
      FileEntry fe = feByName.get(name);
      if (fe == null) continue;
      try {
        byte[] cb = readClipBytes(dataSource, fe);
        result.put(name, ClipInfoParser.parse(cb));
      } catch (IOException ignored) {
      }
    }
    return result;
  }

  /**
   * Throws IOException only when neither playlists nor the .m2ts fallback yield any entry. Clip
   * info parsed while ranking playlists is cached in clipInfos and reused when loading the chosen
   * playlist.
   */
  public static TitleSet openBluRay(DiscImageReader dataSource, FileSystem fileSystem)
      throws IOException {
    HashMap<String, ClipInfo> clipInfos = new HashMap<>();
    ArrayList<FileEntry> mplsFiles = new ArrayList<>();
    ArrayList<String> mplsNames = fileSystem.listFiles("BDMV/PLAYLIST");
    for (String name : mplsNames) {
      // Case-insensitive extension match.
      if (!name.toLowerCase(Locale.US).endsWith(".mpls")) continue;
      FileEntry fe = fileSystem.getFile("BDMV/PLAYLIST/" + name);
      if (fe != null) mplsFiles.add(fe);
    }
    List<PlaylistEntry> parsed;
    if (mplsFiles.isEmpty()) {
      // No MPLS: wrap the .m2ts streams as pseudo-playlists so there is
      // still something to play.
      parsed = buildFallbackPlaylists(fileSystem);
    } else {
      preloadClipRanges(dataSource, mplsFiles);
      ArrayList<PlaylistCandidate> pls = new ArrayList<>();
      for (FileEntry fe : mplsFiles) {
        try {
          String baseName = fe.name;
          // The extension is stripped so the playlist is named by its base file name.
          if (baseName.contains(".")) baseName = baseName.substring(0, baseName.lastIndexOf('.'));
          PlaylistEntry p = PlaylistParser.parse(baseName, readClipBytes(dataSource, fe));
          ArrayList<Segment> items = p.items;
          long duration = 0;
          for (Segment e : items) duration += e.getDurationUs();
          // Playlists with zero total duration or an item repeated three or more times are dropped
          // before ranking.
          if (duration > 0 && !hasDuplicatePlayItems(items)) {
            int maxCt = 0;
            if (!items.isEmpty()) {
              String clipName = items.get(0).label;
              ClipInfo c = clipInfos.get(clipName);
              if (c == null) {
                try {
                  FileEntry cf = fileSystem.getFile("BDMV/CLIPINF/" + clipName + ".clpi");
                  if (cf != null) {
                    byte[] cb = readClipBytes(dataSource, cf);
                    c = ClipInfoParser.parse(cb);
                    clipInfos.put(clipName, c);
                  }
                } catch (IOException ignored) {
                }
              }
              if (c != null) {
                for (StreamEntry s : c.streams) {
                  int ct = 0;
                  // Maps the stream types of the first clip to a small rank; unlisted types rank
                  // 0. The highest rank found becomes maxCt.
                  switch (s.streamType) {
                    case 0x02:
                      ct = 1;
                      break;
                    case 0x1B:
                      ct = 3;
                      break;
                    case 0xEA:
                      ct = 2;
                      break;
                    case 0x24:
                      ct = 4;
                      break;
                    default:
                      break;
                  }
                  if (ct > maxCt) maxCt = ct;
                }
              }
            }
            // Pack the codec rank above bit 40 with the duration capped to 40 bits
            long key = ((long) maxCt << 40) | Math.min(duration, (1L << 40) - 1);
            pls.add(new PlaylistCandidate(p, key));
          }
        } catch (IOException ignored) {
        }
      }
      // If every playlist failed to parse or was filtered out, the stream-file fallback is used
      // instead.
      if (pls.isEmpty()) {
        parsed = buildFallbackPlaylists(fileSystem);
      } else {
        parsed = sortPlaylists(pls);
      }
    }
    if (parsed.isEmpty())
      throw new IOException("Blu-ray: no playable content found (no MPLS playlists or M2TS files)");
    PlaylistEntry firstPl = parsed.get(0);
    // Only the first playlist after sorting gets its clip info filled in here.
    HashMap<String, ClipInfo> infoMap = loadClipInfos(dataSource, fileSystem, firstPl, clipInfos);
    return new TitleSet(firstPl, 4, parsed, infoMap);
  }

  /**
   * Titles whose IFO cannot be read are replaced by empty placeholders, so list positions still
   * match the title table. The longest readable title becomes the default. Only an empty title
   * table leads to the exception.
   */
  public static TrackSet openDvd(DiscImageReader dataSource, FileSystem fileSystem) throws IOException {
    TitleSet session = new TitleSet(dataSource, fileSystem);
    ByteBuffer vmg = ByteBuffer.wrap(session.readBytes(1, "VIDEO_TS/VIDEO_TS.IFO", 0));
    // The title-table offset is a big-endian 32-bit value at 0xC4, widened unsigned so a high bit
    // can't make it negative.
    long titleTab = Integer.toUnsignedLong(vmg.order(ByteOrder.BIG_ENDIAN).getInt(0xC4));
    byte[] titleBytes = session.readBytes(1, "VIDEO_TS/VIDEO_TS.IFO", titleTab);
    ByteBuffer titleBuf = ByteBuffer.wrap(titleBytes).order(ByteOrder.BIG_ENDIAN);
    int totalTitles = titleBuf.getShort(0) & 0xFFFF;

    LinkedHashSet<String> allIfoNames = new LinkedHashSet<>();
    for (int ti = 0; ti < totalTitles; ti++) {
      int base = ti * 12;
      // Each entry is 12 bytes. The loop stops once an entry would run past the bytes read, even
      // if the 16-bit count claims more titles.
      if (base + 20 > titleBytes.length) break;
      int vtsN = titleBuf.get(base + 14) & 0xFF;
      allIfoNames.add(String.format(Locale.US, "VIDEO_TS/VTS_%02d_0.IFO", vtsN));
    }
    // Pre-cache all IFO file entries and preload their extent ranges in parallel
    ArrayList<Long> ifoSectors = new ArrayList<>();
    for (String ifoPath : allIfoNames) {
      FileEntry fe = ((FileSystem) session.fileSystem).getFile(ifoPath);
      if (fe != null) {
        ((HashMap) session.fileCache).put(ifoPath, fe);
        for (int i = 0; i < fe.extentStarts.length; i++) {
          if (fe.extentStarts[i] != -1) ifoSectors.add(fe.extentStarts[i]);
        }
      }
    }
    if (!ifoSectors.isEmpty()) {
      // At most 8 threads, fewer when there are fewer extents to preload.
      ExecutorService pool =
          Executors.newFixedThreadPool(Math.min(ifoSectors.size(), 8));
      try {
        CountDownLatch latch = new CountDownLatch(ifoSectors.size());
        for (long sec : ifoSectors) {
          pool.execute(new ClipPreloadTask(session, sec, latch));
        }
        try {
          // An interrupt ends the wait early but keeps the interrupt flag. Title reading then goes
          // on with whatever was preloaded.
          latch.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      } finally {
        // The finally block always shuts the pool down, so no preload threads outlive this method.
        pool.shutdownNow();
      }
    }
    ArrayList<DvdTitle> titles = new ArrayList<>();
    DvdTitle best = null;
    long bestDuration = -1;
    for (int ti = 0; ti < totalTitles; ti++) {
      int base = ti * 12;
      if (base + 20 > titleBytes.length) break;
      int vtsN = titleBuf.get(base + 14) & 0xFF;
      int vtsTtn = titleBuf.get(base + 15) & 0xFF;
      String ifoPath = String.format(Locale.US, "VIDEO_TS/VTS_%02d_0.IFO", vtsN);
      try {
        DvdTitle title = session.readTitle(vtsTtn, ifoPath);
        titles.add(title);
        long dur = title.getTotalDurationUs();
        if (dur > bestDuration) {
          bestDuration = dur;
          best = title;
        }
      } catch (IOException ignored) {
        // The placeholder keeps 8 audio and 32 subtitle slots, with empty names and ids of -1, and
        // has no cells or times.
        String[] emptyAudio = new String[8];
        Arrays.fill(emptyAudio, "");
        String[] emptySub = new String[32];
        Arrays.fill(emptySub, "");
        int[] emptyAid = new int[8];
        Arrays.fill(emptyAid, -1);
        int[] emptySid = new int[32];
        Arrays.fill(emptySid, -1);
        titles.add(
            new DvdTitle(
                new ArrayList<>(),
                emptyAudio,
                emptySub,
                null,
                emptyAid,
                emptySid,
                new long[0],
                new long[0]));
      }
    }

    // best is still null here only if every title failed, so the first placeholder is chosen.
    if (best == null && !titles.isEmpty()) {
      best = titles.get(0);
    }
    if (best == null) throw new IOException("DVD: no playable titles found");
    return new TrackSet(titles, 11, best);
  }

  /**
   * Reads a file's extents in order into one array of at most 8 MiB; for example, a 10 MiB file
   * yields only its first 8 MiB. Sparse extents read back as zeros.
   */
  public static byte[] readClipBytes(DiscImageReader dataSource, FileEntry fe) throws IOException {
    long maxBytes = 8L * 1024 * 1024;
    int total = (int) Math.min(fe.size, maxBytes);
    byte[] out = new byte[total];
    int pos = 0;
    for (int i = 0; i < fe.extentStarts.length && pos < total; i++) {
      long absLen = fe.extentLengths[i];
      int toRead = (int) Math.min(absLen, total - pos);
      if (fe.extentStarts[i] == -1) {
        // Sparse extent: zeros
        Arrays.fill(out, pos, pos + toRead, (byte) 0);
        pos += toRead;
      } else {
        int read = 0;
        while (read < toRead) {
          int r = dataSource.read(fe.extentStarts[i] + read, out, pos, toRead - read);
          // A short or failed read ends early and returns only the bytes filled so far, not an
          // error.
          if (r <= 0) return pos < total ? Arrays.copyOf(out, pos) : out;
          pos += r;
          read += r;
        }
      }
    }
    // The array is also trimmed when the extents cover less than the file's recorded size.
    return pos < total ? Arrays.copyOf(out, pos) : out;
  }

  /**
   * Sorts the given list in place with PlaylistOrder, so the caller's list order changes, then
   * returns just the playlists.
   */
  public static ArrayList<PlaylistEntry> sortPlaylists(ArrayList<PlaylistCandidate> cands) {
    Collections.sort(cands, new PlaylistOrder(23));
    ArrayList<PlaylistEntry> out = new ArrayList<>(cands.size());
    for (PlaylistCandidate c : cands) out.add(c.playlist);
    return out;
  }

  /** Blu-ray fallback wrapping each .m2ts stream as a playlist. */
  public static ArrayList<PlaylistEntry> buildFallbackPlaylists(FileSystem fs)
      throws IOException {
    ArrayList<PlaylistCandidate> out = new ArrayList<>();
    ArrayList<String> streams = fs.listFiles("BDMV/STREAM");
    for (String name : streams) {
      if (!name.toLowerCase(Locale.US).endsWith(".m2ts")) continue;
      // endsWith ".m2ts" guarantees a dot, so the base name cut is always valid.
      String clipName = name.substring(0, name.lastIndexOf('.'));
      FileEntry fe = fs.getFile("BDMV/STREAM/" + name);
      if (fe != null && fe.size > 0) {
        ArrayList<Segment> mpls_items = new ArrayList<>();
        // Fallback m2ts has no PlayList chapters
        Segment mpls_item = new Segment(0, 0, clipName);
        mpls_items.add(mpls_item);
        List mark_entries = Collections.emptyList();
        PlaylistEntry mpls = new PlaylistEntry(clipName, mpls_items, mark_entries);
        // The ranking key is the stream file's size. Zero-length files were already skipped, so
        // every fallback candidate is non-empty.
        long key = fe.size;
        PlaylistCandidate pc = new PlaylistCandidate(mpls, key);
        out.add(pc);
      }
    }
    return sortPlaylists(out);
  }


}

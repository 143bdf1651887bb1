/*
 * Builds UDF images in Blu-ray, DVD and SACD layouts with DiscImages, runs IsoLoadable.load() on
 * each and reads the DiscSession left in pendingLoader, checking the editions it lists, which one
 * is default, and the clip, cell and frame data behind them. Edition lists are compared as compact
 * strings made by editions(). The SACD test also checks that cancelling, before or after load,
 * leaves pendingLoader empty and no image file open.
 */
package app.iso;

import static app.iso.DiscImages.clpi;
import static app.iso.DiscImages.mpls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import androidx.media3.common.MediaItem;
import app.dolbyvision.ClipInfo;
import app.dvd.DvdCell;
import app.dvd.DvdTitle;
import app.extractor.FrameTimeline;
import app.frame.FrameTiming;
import app.media.AudioOption;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IsoLoadable.load() on images made here hands over the one DiscSession with its editions. */
@RunWith(RobolectricTestRunner.class)
public class IsoLoadableTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final DiscImages.FileSources files = new DiscImages.FileSources();

  private IsoLoadable loadable(File image) {
    Uri uri = Uri.fromFile(image);
    // One URI names both the media item and the image, and files supplies the byte sources whose
    // open count the SACD test checks.
    return new IsoLoadable(MediaItem.fromUri(uri), files, uri);
  }

  private DiscSession load(File image) throws IOException {
    IsoLoadable l = loadable(image);
    l.load();
    // load() runs to completion on this thread and leaves its result in pendingLoader, read here
    // as a DiscSession.
    return (DiscSession) l.pendingLoader.get();
  }

  /** Each edition as "label duration-in-seconds", the default one marked with "*". */
  private static String editions(List<AudioOption> options) {
    StringBuilder b = new StringBuilder();
    for (AudioOption o : options) {
      // durationUs / 1_000_000 truncates to whole seconds, so 30.5 s would print as 30.
      b.append(o.isDefault ? "*" : "").append(o.label).append(' ').append(o.durationUs / 1_000_000).append(';');
    }
    return b.toString();
  }

  @Test
  public void bluRayRanksPlaylistsAndFallsBackToStreams() throws Exception {
    Map<String, byte[]> f = new LinkedHashMap<>();
    f.put("BDMV/index.bdmv", "INDX0200".getBytes());
    // 45000 ticks make one second here, so 60 * s prints as 60.
    long s = 45000;
    f.put("BDMV/PLAYLIST/00001.mpls", mpls(new String[] {"00001"}, new long[] {0}, new long[] {60 * s}));
    f.put("BDMV/PLAYLIST/00002.mpls", mpls(new String[] {"00002"}, new long[] {0}, new long[] {120 * s}));
    // Playlist 3 runs from s to 31 * s, 30 seconds; playlist 4 starts and ends at s, so it is
    // empty.
    f.put("BDMV/PLAYLIST/00003.mpls", mpls(new String[] {"00002"}, new long[] {s}, new long[] {31 * s}));
    f.put("BDMV/PLAYLIST/00004.mpls", mpls(new String[] {"00002"}, new long[] {s}, new long[] {s}));
    String[] thrice = {"00002", "00002", "00002"};
    // Playlist 5 plays clip 00002 three times over.
    f.put("BDMV/PLAYLIST/00005.mpls", mpls(thrice, new long[] {0, 0, 0}, new long[] {s, s, s}));
    long[] epTimes = {0, (1 << 20) + 768};
    // The second entry point of 00001 sits at time (1 << 20) + 768 and packet (1 << 17) + 5.
    f.put("BDMV/CLIPINF/00001.clpi", clpi(0x24, 60 * s, epTimes, new long[] {0, (1 << 17) + 5}));
    f.put("BDMV/CLIPINF/00002.clpi", clpi(0x1B, 120 * s, new long[] {0}, new long[] {0}));
    f.put("BDMV/STREAM/00001.m2ts", new byte[192 * 10]);
    f.put("BDMV/STREAM/00002.m2ts", new byte[192 * 20]);
    DiscSession bd = load(DiscImages.udf(tmp.newFolder(), f));
    // HEVC ranks above H.264; among H.264 the longer playlist leads; empty and thrice-repeated drop.
    assertEquals("*00001 60;00002 120;00003 30;", editions(bd.streams));
    // 0 is the index of the starred first edition, 00001.
    assertEquals(0, bd.defaultTrack);
    ClipInfo info = bd.titleSet.clipInfos.get("00001");
    assertEquals(60 * s, info.durationTicks);
    assertEquals((1 << 20) + 768, info.entryPoints.get(1).startUs);
    // The packet number comes back as a byte offset, multiplied by the 192-byte packet size.
    assertEquals(((1 << 17) + 5) * 192L, info.entryPoints.get(1).endUs);

    // Keeps only the streams and index.bdmv, so the next image has no playlists or clip info.
    f.keySet().removeIf(k -> !k.startsWith("BDMV/STREAM") && !k.equals("BDMV/index.bdmv"));
    // An empty stream, which gets no edition.
    f.put("BDMV/STREAM/00003.m2ts", new byte[0]);
    DiscSession streams = load(DiscImages.udf(tmp.newFolder(), f));
    // Without playlists each non-empty stream is a playlist, the larger first.
    assertEquals("*00002 0;00001 0;", editions(streams.streams));
  }

  @Test
  public void dvdListsTitlesWithTheLongestAsDefault() throws Exception {
    Map<String, byte[]> f = new LinkedHashMap<>();
    // The third entry refers to title set 2, for which no file is written below.
    f.put("VIDEO_TS/VIDEO_TS.IFO", DiscImages.vmg(new int[][] {{1, 1}, {1, 2}, {2, 1}}));
    // Title 1 has cells over sectors 0-9 and 10-19 lasting 10 and 20 s, 30 in all, the second
    // carrying 0x08; title 2 has one 40 s cell over 20-39.
    int[][][] titles = {{{0, 9, 10, 0}, {10, 19, 20, 0x08}}, {{20, 39, 40, 0}}};
    f.put("VIDEO_TS/VTS_01_0.IFO", DiscImages.vts(titles, new int[] {0, 10, 20, 30}));
    byte[] vob = new byte[40 * 2048];
    // Each VOB sector starts with its own index, so a read at a cell's start sector shows which
    // VOB sector the image maps there.
    for (int i = 0; i < 40; i++) vob[i * 2048] = (byte) i;
    f.put("VIDEO_TS/VTS_01_1.VOB", vob);
    File image = DiscImages.udf(tmp.newFolder(), f);
    DiscSession dvd = load(image);
    // Title 3 names a title set that is missing: it stays as an empty placeholder.
    assertEquals("Title 1 30;*Title 2 40;Title 3 0;", editions(dvd.streams));
    // Title 2, the longest at 40 s, is index 1.
    assertEquals(1, dvd.defaultTrack);
    DvdTitle t1 = (DvdTitle) ((ArrayList) dvd.dvdTitles.items).get(0);
    DvdCell second = (DvdCell) t1.cells.get(1);
    assertEquals(true, second.seamless);
    assertEquals(10 * 2048, second.byteCount);
    try (RandomAccessFile r = new RandomAccessFile(image, "r")) {
      r.seek(second.startSectors[0] * 2048);
      // The second cell's first sector holds 10, matching VOB sector 10 wherever the image placed
      // the file.
      assertEquals(10, r.read());
    }
    assertEquals("en AC-3 1ch", t1.audioLabels[0]);
    assertEquals(0x80, t1.audioIds[0]);
    assertEquals(0x20, t1.subtitleIds[0]);
    assertArrayEquals(new long[] {0, 10, 20, 30}, t1.navStartSectors);
  }

  @Test
  public void sacdOffersBothAreasAndCancellingClosesTheImage() throws Exception {
    // Stereo tracks at sectors 1000 and 1050 last 65 and 125 s, 190 in total; the multi-channel
    // area has one 190 s track at 2000.
    File image = DiscImages.sacd(tmp.newFile(), new int[][] {{1000, 50, 65}, {1050, 60, 125}},
        new int[][] {{2000, 100, 190}});
    DiscSession sacd = load(image);
    assertEquals("Stereo 190;*Multi-channel 190;", editions(sacd.streams));
    // The multi-channel edition, index 1, is default.
    assertEquals(1, sacd.defaultTrack);
    FrameTiming second = ((FrameTimeline) sacd.sacdToc.items).frames.get(1);
    // Frame indices count from 1, so the second track reports 2.
    assertEquals(2, second.index);
    assertEquals(1050, second.startSector);
    assertEquals(60, second.sectorCount);
    assertEquals(1, ((FrameTimeline) sacd.sacdToc.extra).codingType);
    // Closing the session releases the image before the cancel checks count open files.
    sacd.close();

    IsoLoadable handedOver = loadable(image);
    handedOver.load();
    // Cancelling after load drops the session it had left in pendingLoader.
    handedOver.cancelLoad();
    assertNull(handedOver.pendingLoader.get());
    IsoLoadable cancelled = loadable(image);
    // Cancelling first makes the later load leave nothing behind.
    cancelled.cancelLoad();
    cancelled.load();
    assertNull(cancelled.pendingLoader.get());
    // No image file remains open after the close and both cancels.
    assertEquals(0, files.open);
  }
}

/*
 * Prepares IsoMediaSource on generated Blu-ray, DVD and SACD images and on a plain file, then
 * checks the timeline's window durations and, through createPeriod, each window's
 * ProgressiveMediaSource: the bytes its data source yields, its extractor factory's seek index and
 * formats, and how periods tie to editions. prepare() selects an edition through the URI fragment
 * and idles the main looper until the source reports a timeline or a load error, which the caller
 * lambda records in a shared field. Some tests call prepareEdition directly on a hand-built
 * DiscSession to control cell grouping and nav packs exactly.
 */
package app.iso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import app.demux.DvdTitleCapabilities;
import app.disc.SeekIndex;
import app.disc.TrackSet;
import app.dvd.DvdCell;
import app.dvd.DvdTitle;
import com.google.common.collect.ImmutableList;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

/** IsoMediaSource prepared on disc images builds each edition's clips. */
@RunWith(RobolectricTestRunner.class)
public class IsoMediaSourceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final DiscImages.FileSources files = new DiscImages.FileSources();
  /**
   * Set by caller on each timeline report and cleared by prepare(), so null means none has arrived
   * yet.
   */
  private Timeline timeline;
  private final MediaSource.MediaSourceCaller caller = (source, t) -> timeline = t;

  /** Prepares a source on the image (with the URI fragment, if any) and waits for its timeline or error. */
  private IsoMediaSource prepare(File image, String fragment) throws Exception {
    // A null fragment leaves the URI without one, so the source picks its default edition.
    Uri uri = Uri.fromFile(image).buildUpon().fragment(fragment).build();
    IsoMediaSource source = new IsoMediaSource(MediaItem.fromUri(uri), files, new DefaultLoadErrorHandlingPolicy());
    timeline = null;
    source.prepareSource(caller, null);
    // Polls at most 2000 times 5 ms, about ten seconds; each pass idles the main looper so work
    // posted to it can run.
    for (int i = 0; i < 2000 && timeline == null && source.loadError == null; i++) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // On timeout the source is returned all the same, and the caller's checks then meet the null
    // timeline or the error.
    return source;
  }

  private static ProgressiveMediaSource clip(IsoMediaSource source, int window) {
    // The window index serves as the period id; the period's source field is the clip's own
    // progressive source.
    return (ProgressiveMediaSource) source.createPeriod(new MediaPeriodId(window), null, 0).source;
  }

  /** All bytes the clip's data source reads. */
  private static byte[] read(ProgressiveMediaSource clip) throws IOException {
    DataSource d = clip.dataSourceFactory.createDataSource();
    d.open(new DataSpec(clip.mediaItem.localConfiguration.uri));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[1000];
    // Reads 1000 bytes at a time until END_OF_INPUT, so the clip's whole byte range is compared.
    for (int n; (n = d.read(buf, 0, buf.length)) != C.RESULT_END_OF_INPUT; ) out.write(buf, 0, n);
    d.close();
    return out.toByteArray();
  }

  private static byte[] pattern(int size, int seed) {
    byte[] b = new byte[size];
    // The i / 251 term shifts the sequence every 251 bytes, so it does not repeat every 256 bytes
    // and a read from a wrong offset fails to match.
    for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + seed + i / 251);
    return b;
  }

  /** The default playlist plays 00001 (cut by entry points), a missing clip, 00002 and 00003; the second plays 00002. */
  private File bluRay() throws Exception {
    Map<String, byte[]> f = new LinkedHashMap<>();
    f.put("BDMV/index.bdmv", "INDX0200".getBytes());
    // 00009 has no clip info and no stream.
    String[] clips = {"00001", "00009", "00002", "00003"};
    // Only 00001 has a real cut, 25600 to 38400; 00002 and 00003 run 0 to 0, so their durations
    // come from elsewhere.
    f.put("BDMV/PLAYLIST/00001.mpls", DiscImages.mpls(clips, new long[] {25600, 0, 0, 0}, new long[] {38400, 45000, 0, 0}));
    f.put("BDMV/PLAYLIST/00002.mpls", DiscImages.mpls(new String[] {"00002"}, new long[] {0}, new long[] {45000}));
    // 00001's entry points at times 0, 25600 and 51200 sit at packets 0, 10 and 30 of its
    // 40-packet stream.
    f.put("BDMV/CLIPINF/00001.clpi", DiscImages.clpi(0x24, 1800000, new long[] {0, 25600, 51200}, new long[] {0, 10, 30}));
    f.put("BDMV/CLIPINF/00002.clpi", DiscImages.clpi(0x1B, 90000, new long[] {0}, new long[] {0}));
    f.put("BDMV/STREAM/00001.m2ts", pattern(192 * 40, 1));
    f.put("BDMV/STREAM/00002.m2ts", pattern(1060, 2));
    // 00003 has no clip info, so only its size can give a duration.
    f.put("BDMV/STREAM/00003.m2ts", pattern(500_000, 3));
    return DiscImages.udf(tmp.newFolder(), f);
  }

  @Test
  public void bluRayImagePlaysTheDefaultPlaylistsClips() throws Exception {
    // The missing 00009 gets no window, so four play items make three; 00002 takes 90000 / 45000 =
    // 2 s and 00003 takes 500000 * 8 bits / 40 Mbit/s = 0.1 s; 00001's in-time 25600 hits the
    // entry at packet 10 and its out-time 38400 is next followed by 51200 at packet 30, giving
    // bytes 10 * 192 to 30 * 192.
    IsoMediaSource source = prepare(bluRay(), null);
    // Play item times (284 ms), else the clip info's 2 s at 45 kHz, else 500000 bytes at 40 Mbit/s.
    assertArrayEquals(new long[] {284_000, 2_000_000, 100_000}, timeline.windowDurationsUs);
    // 00001 reads from the entry point at or before its in-time to the first one after its out-time.
    assertArrayEquals(Arrays.copyOfRange(pattern(192 * 40, 1), 10 * 192, 30 * 192), read(clip(source, 0)));
    // 00002 and 00003 are read in full.
    assertArrayEquals(pattern(1060, 2), read(clip(source, 1)));
    assertArrayEquals(pattern(500_000, 3), read(clip(source, 2)));
    source.releaseSource(caller);
    // Releasing the source leaves no image file open.
    assertEquals(0, files.open);
  }

  @Test
  public void editionsAndPeriodsStayWithTheirPlaylist() throws Exception {
    // The fragment picks the second playlist, 00002, whose 45000 ticks make the single 1 s window.
    IsoMediaSource source = prepare(bluRay(), "edition=1");
    assertArrayEquals(new long[] {1_000_000}, timeline.windowDurationsUs);
    assertEquals(1, source.selectedEdition);
    // A period of edition 1, made while that edition is selected.
    MediaPeriod second = source.createPeriod(new MediaPeriodId(0), null, 0);
    // Builds edition 0 from the prepared session, then selects it.
    IsoMediaSource.prepareEdition(source, 0, source.session);
    source.selectedEdition = 0;
    // Window 2 exists only in edition 0's three-window timeline.
    MediaPeriod first = source.createPeriod(new MediaPeriodId(2), null, 0);
    // Each period goes back to the edition that made it; another edition's source would refuse it.
    source.releasePeriod(second);
    // Both releases succeed even though edition 0 is now selected and second came from edition 1.
    source.releasePeriod(first);
    // A period already released cannot be released again.
    assertThrows(NullPointerException.class, () -> source.releasePeriod(second));
  }

  private static DvdCell cell(long[] starts, long[] ends, long durationUs, long firstVob, long lastVob, boolean seamless) {
    long bytes = 0;
    // Sector ranges are inclusive, so {30, 50} to {34, 54} gives 5 + 5 sectors, 20480 bytes.
    for (int i = 0; i < starts.length; i++) bytes += (ends[i] - starts[i] + 1) * 2048;
    return new DvdCell(starts, ends, bytes, durationUs, firstVob, lastVob, seamless);
  }

  @Test
  public void dvdCellGroupsGetTheirNavSeekIndex() throws Exception {
    Map<String, byte[]> f = new LinkedHashMap<>();
    f.put("VIDEO_TS/VIDEO_TS.IFO", DiscImages.vmg(new int[][] {{1, 1}}));
    // One title: cells over sectors 0-9 (2 s) and 10-19 (3 s, 0x08), with nav packs at sectors 0,
    // 5, 10 and 15.
    f.put("VIDEO_TS/VTS_01_0.IFO", DiscImages.vts(new int[][][] {{{0, 9, 2, 0}, {10, 19, 3, 0x08}}}, new int[] {0, 5, 10, 15}));
    byte[] vob = pattern(20 * 2048, 6);
    f.put("VIDEO_TS/VTS_01_1.VOB", vob);
    IsoMediaSource onImage = prepare(DiscImages.udf(tmp.newFolder(), f), null);
    // The seamless second cell gets its own window because the open group already holds the 2 s
    // first cell.
    assertArrayEquals(new long[] {2_000_000, 3_000_000}, timeline.windowDurationsUs);
    assertArrayEquals(Arrays.copyOfRange(vob, 10 * 2048, 20 * 2048), read(clip(onImage, 1)));
    // Nav packs 10 and 15 fall in the second cell, 0 and 5 sectors in; 5 of its 10 sectors is
    // halfway through its 3 s, 1.5 s.
    SeekIndex index = ((DvdTitleCapabilities) clip(onImage, 1).extractorFactory.info).seekIndex;
    assertArrayEquals(new long[] {0, 5 * 2048}, index.positions);
    assertArrayEquals(new long[] {0, 1_500_000}, index.timesUs);

    File image = tmp.newFile();
    // A 60-sector image read as raw sectors, with no file system.
    byte[] data = pattern(60 * 2048, 4);
    Files.write(image.toPath(), data);
    ArrayList<DvdCell> cells = new ArrayList<>();
    // The two numbers after each duration run 0 to 32 without gaps across the cells, and the nav
    // values below use the same scale.
    cells.add(cell(new long[] {10}, new long[] {19}, 2_000_000, 0, 9, false));
    cells.add(cell(new long[] {20}, new long[] {21}, 500_000, 10, 11, true));
    cells.add(cell(new long[] {30, 50}, new long[] {34, 54}, 3_000_000, 12, 21, true));
    cells.add(cell(new long[] {40}, new long[] {44}, 1_000_000, 22, 26, false));
    cells.add(cell(new long[] {45}, new long[] {45}, 0, 27, 27, true));
    cells.add(cell(new long[] {55}, new long[] {59}, 1_500_000, 28, 32, true));
    // The same array is passed twice to the title; 0 and 5 fall in the first cell's range 0-9, and
    // 28 at the last cell's start.
    long[] nav = {0, 5, 12, 17, 22, 28};
    DvdTitle title = new DvdTitle(cells, new String[8], new String[32], "Main", new int[8], new int[32], nav, nav);
    ArrayList<DvdCell> shortOnly = new ArrayList<>();
    // A lone 0.9 s cell.
    shortOnly.add(cell(new long[] {10}, new long[] {10}, 900_000, 0, 0, true));
    DvdTitle tooShort = new DvdTitle(shortOnly, null, null, null, null, null, nav, nav);
    Uri uri = Uri.fromFile(image);
    TrackSet titles = new TrackSet(new ArrayList<>(Arrays.asList(title, tooShort)), 11, title);
    // A session built by hand: no IFO files, only the TrackSet over the raw image.
    DiscSession session = new DiscSession(MediaItem.fromUri(uri), files, uri, null,
        ImmutableList.of(), 0, null, null, titles, null);
    IsoMediaSource source = new IsoMediaSource(MediaItem.fromUri(uri), files, new DefaultLoadErrorHandlingPolicy());
    source.selectedEdition = 0;
    // prepareEdition fills streamsByEdition for edition 0 without prepareSource; 2 s plus the
    // short 0.5 s make 2.5 s, the seamless 3 s cell opens the next group and with the 1 s cell
    // reaches 4 s, and the seamless 1.5 s cell opens the last.
    IsoMediaSource.prepareEdition(source, 0, session);
    // A seamless long cell opens a group once the open one holds a long cell; short cells stay.
    assertArrayEquals(new long[] {2_500_000, 4_000_000, 1_500_000},
        ((Timeline) source.streamsByEdition.get(0)).windowDurationsUs);
    // The second group's clip, built from the 3 s and 1 s cells.
    ProgressiveMediaSource second = clip(source, 1);
    // Its cells' extents in play order: sectors 30-34, 50-54, 40-44.
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    // The 3 s cell's extents 30-34 and 50-54, then the 1 s cell's 40-44, five sectors each.
    for (int sector : new int[] {30, 50, 40}) expected.write(data, sector * 2048, 5 * 2048);
    assertArrayEquals(expected.toByteArray(), read(second));
    // The seek points sit 0, 5 and 10 sectors into the group at 0, 1.5 and 3 s; 1.5 s is 5 of the
    // 3 s cell's 10 sectors.
    DvdTitleCapabilities caps = (DvdTitleCapabilities) second.extractorFactory.info;
    // Nav packs 12 and 17 of the 10-sector cell, then 22 at the start of the next cell.
    assertArrayEquals(new long[] {0, 5 * 2048, 10 * 2048}, caps.seekIndex.positions);
    assertArrayEquals(new long[] {0, 1_500_000, 3_000_000}, caps.seekIndex.timesUs);
    // The title's name reaches the extractor info and is turned back into a String here.
    assertEquals("Main", new String(caps.name));
    // A title of short cells only leaves nothing to play.
    assertThrows(IOException.class, () -> IsoMediaSource.prepareEdition(source, 1, session));
  }

  private File sacd(int[][] stereo, int[][] multi) throws IOException {
    return DiscImages.sacd(tmp.newFile(), stereo, multi);
  }

  /** The window durations and, per clip, its MIME type and channel count. */
  private String sacdClips(IsoMediaSource source) throws IOException {
    // Rethrows any load error first, so a failed preparation fails the comparison instead of
    // reading a null timeline.
    source.maybeThrowSourceInfoRefreshError();
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < timeline.windowDurationsUs.length; i++) {
      // For SACD clips the factory info is a DiscExtractorFactory, carrying the MIME type and
      // channel count.
      DiscExtractorFactory f = (DiscExtractorFactory) clip(source, i).extractorFactory.info;
      b.append(timeline.windowDurationsUs[i] / 1_000_000).append(' ').append(f.mimeType).append(' ').append(f.channelCount).append(';');
    }
    return b.toString();
  }

  @Test
  public void sacdAreasFallBackToEachOther() throws Exception {
    File both = sacd(new int[][] {{100, 3, 65}, {103, 2, 0}, {105, 4, 5}}, new int[][] {{200, 8, 190}});
    // Stereo tracks at 100 (65 s), 103 (0 s) and 105 (5 s): the 0 s track yields no window, so the
    // area gives two.
    IsoMediaSource stereo = prepare(both, "edition=0");
    assertEquals("65 audio/vnd.dsd 2;5 audio/vnd.dsd 2;", sacdClips(stereo));
    // The clip's extractor reads the track's sectors from its source, one sample each.
    ProgressiveMediaSource track = clip(stereo, 1);
    // Takes the factory's first extractor and feeds it the clip's bytes directly, outside any
    // player.
    Extractor extractor = ((DiscExtractorFactory) track.extractorFactory.info).createExtractors()[0];
    ByteArrayOutputStream samples = new ByteArrayOutputStream();
    StringBuilder log = new StringBuilder();
    extractor.init(new ExtractorOutput() {
      @Override public TrackOutput track(int id, int type) {
        return new TrackOutput() {
          @Override public void format(Format format) {
            // Logs each format as MIME type and channel count.
            log.append(format.sampleMimeType).append(' ').append(format.channelCount).append(';');
          }
          @Override public void sampleData(ParsableByteArray data, int length, int part) {
            // Collects each sample's bytes from the data's current position.
            samples.write(data.getData(), data.getPosition(), length);
          }
          @Override public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData c) {
            // Logs each sample's timestamp only.
            log.append(timeUs).append(';');
          }
        };
      }
      @Override public void endTracks() {}
      @Override public void seekMap(SeekMap seekMap) {}
    });
    DataSource d = track.dataSourceFactory.createDataSource();
    d.open(new DataSpec(track.mediaItem.localConfiguration.uri));
    DefaultExtractorInput input = new DefaultExtractorInput(d::read);
    // Reads until read returns anything but RESULT_CONTINUE.
    while (extractor.read(input, new PositionHolder()) == Extractor.RESULT_CONTINUE) {}
    // The 5 s track's four sectors give four samples 1.25 s apart.
    assertEquals("audio/vnd.dsd 2;0;1250000;2500000;3750000;", log.toString());
    byte[] data = Files.readAllBytes(both.toPath());
    assertArrayEquals(Arrays.copyOfRange(data, 105 * 2048, 109 * 2048), samples.toByteArray());
    // Without a fragment the multi-channel area plays, as DST with six channels.
    assertEquals("190 audio/vnd.dst 6;", sacdClips(prepare(both, null)));
    // Asking for edition 1 on a stereo-only image falls back to stereo.
    assertEquals("65 audio/vnd.dsd 2;", sacdClips(prepare(sacd(new int[][] {{100, 3, 65}}, null), "edition=1")));
    // Asking for edition 0 on a multi-channel-only image falls back to the multi-channel area.
    assertEquals("190 audio/vnd.dst 6;", sacdClips(prepare(sacd(null, new int[][] {{200, 8, 190}}), "edition=0")));
  }

  @Test
  public void nothingPlayableIsThrownByQ() throws Exception {
    // A stereo area whose only track lasts 0 s has nothing playable; the error surfaces through
    // maybeThrowSourceInfoRefreshError.
    IOException e = assertThrows(IOException.class, () -> prepare(sacd(new int[][] {{100, 3, 0}}, null), null).maybeThrowSourceInfoRefreshError());
    assertEquals("SACD: no playable tracks found in stereo area", e.getMessage());
    File garbage = tmp.newFile();
    // A file of pattern bytes with no disc structure also fails preparation with an IOException.
    Files.write(garbage.toPath(), pattern(300 * 2048, 5));
    assertThrows(IOException.class, () -> prepare(garbage, null).maybeThrowSourceInfoRefreshError());
  }
}

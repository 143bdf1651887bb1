/*
 * Checks, one rule per test, the helpers a disc load relies on: time lookups over entry intervals,
 * batched preloading and capped reading of a file's extents from an image, track index validation
 * and default choice, UDF 2.50 mounting through the metadata partition, and cache key building.
 * Images are temporary files read through DiscImageReader over one shared DiscImages.FileSources,
 * and the preload test inspects its opened records to see how many image opens each call makes.
 */
package app.iso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DiscImageReader;
import app.disc.TrackSet;
import app.dolbyvision.Interval;
import app.dolbyvision.PlaylistEntry;
import app.files.FileEntry;
import app.fs.FileSystem;
import app.media.AudioOption;
import app.titles.TitleSet;
import com.google.common.collect.ImmutableList;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules DiscParser and DiscSession apply while a disc loads. */
@RunWith(RobolectricTestRunner.class)
public class DiscRulesTest {
  /**
   * One mebibyte: the int shift is widened to long, so products such as 10 * MIB stay in long
   * arithmetic.
   */
  private static final long MIB = 1 << 20;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Every reader and session in these tests is given this one source, so its opened records show
   * each image open a call causes.
   */
  private final DiscImages.FileSources files = new DiscImages.FileSources();

  /** A reader over a file of the length whose byte i is (byte) i. */
  private DiscImageReader image(long length) throws Exception {
    File f = tmp.newFile();
    try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
      // setLength sizes the file without writing it; only the first 4096 bytes get the (byte) i
      // pattern below, and reads beyond them see whatever the extension holds.
      r.setLength(length);
      byte[] head = new byte[4096];
      for (int i = 0; i < head.length; i++) head[i] = (byte) i;
      // For an image shorter than 4096 bytes, only length bytes of the pattern are written.
      r.write(head, 0, (int) Math.min(head.length, length));
    }
    return new DiscImageReader(files, Uri.fromFile(f));
  }

  /**
   * Builds an entry named f from (start, length) pairs; the tests use a start of -1 for a sparse
   * extent, and an odd trailing value is dropped by the halving.
   */
  private static FileEntry file(long size, long... extents) {
    long[] starts = new long[extents.length / 2];
    long[] lengths = new long[extents.length / 2];
    for (int i = 0; i < starts.length; i++) {
      starts[i] = extents[2 * i];
      lengths[i] = extents[2 * i + 1];
    }
    return new FileEntry("f", size, starts, lengths, false);
  }

  @Test
  public void findTimeOffsetRoundsDownToTheLastStartAndUpToTheNextOne() {
    ArrayList<Interval> eps = new ArrayList<>(Arrays.asList(
        new Interval(0, 100), new Interval(10, 200), new Interval(20, 300)));
    // Reading each interval as (start, value): 15 rounds down to the start 10 and gives 200, while
    // 20 matches its own start and gives 300.
    assertEquals(200, DiscParser.findTimeOffset(eps, 15, true));
    assertEquals(300, DiscParser.findTimeOffset(eps, 20, true));
    // A time before the first start rounds down to 0, not to the first entry's 100.
    assertEquals(0, DiscParser.findTimeOffset(eps, -1, true));
    // Rounding up takes the first start strictly after the time: 15 finds 20 and gives 300, 0
    // finds 10 and gives 200, and 20 finds none and gives Long.MAX_VALUE.
    assertEquals(300, DiscParser.findTimeOffset(eps, 15, false));
    assertEquals(200, DiscParser.findTimeOffset(eps, 0, false));
    assertEquals(Long.MAX_VALUE, DiscParser.findTimeOffset(eps, 20, false));
  }

  @Test
  public void preloadSpansSmallRangesInOneRequestSkippingSparseExtents() throws Exception {
    // Six MiB leaves room for an extent at 5 MiB.
    DiscImageReader source = image(6 * MIB);
    ArrayList<FileEntry> near = new ArrayList<>(Arrays.asList(
        file(150, 0, 100, -1, 50), file(100, 1000, 100)));
    // The sparse -1 extent is skipped, and the ranges 0+100 and 1000+100 lie close enough to be
    // read in one open spanning bytes 0 to 1100.
    DiscParser.preloadClipRanges(source, near);
    assertArrayEquals(new long[] {0, 1100}, files.opened.get(0));
    files.opened.clear();
    DiscParser.preloadClipRanges(source, new ArrayList<>(Arrays.asList(file(200, 0, 100, 5 * MIB, 100))));
    // An extent 5 MiB away gets a second open of its own rather than stretching the first.
    assertEquals(2, files.opened.size());
    assertArrayEquals(new long[] {5 * MIB, 100}, files.opened.get(1));
    files.opened.clear();
    // A file whose extents are all sparse opens nothing.
    DiscParser.preloadClipRanges(source, new ArrayList<>(Arrays.asList(file(50, -1, 50))));
    assertEquals(0, files.opened.size());
    // Preloaded bytes are served without opening the image again.
    byte[] b = new byte[4];
    // Byte 1000 lies in the span the first call preloaded, so that cache outlives later preload
    // calls; the pattern puts (byte) 1000 there.
    assertEquals(4, source.read(1000, b, 0, 4));
    assertEquals(0, files.opened.size());
    assertEquals((byte) 1000, b[0]);
  }

  @Test
  public void readClipBytesCapsAt8MibZeroFillsSparseExtentsAndStopsAtTheEnd() throws Exception {
    DiscImageReader source = image(10 * MIB);
    // A 10 MiB file comes back as only its first 8 MiB.
    assertEquals(8 * MIB, DiscParser.readClipBytes(source, file(10 * MIB, 0, 10 * MIB)).length);
    // The -1 extent yields 4 zero bytes, then the extent at 4 supplies image bytes 4 to 7.
    byte[] sparse = DiscParser.readClipBytes(source, file(8, -1, 4, 4, 4));
    assertArrayEquals(new byte[] {0, 0, 0, 0, 4, 5, 6, 7}, sparse);
    // The image ends 40 bytes into the extent: the bytes read so far come back.
    assertEquals(40, DiscParser.readClipBytes(source, file(100, 10 * MIB - 40, 100)).length);
  }

  @Test
  public void validateTrackConsultsOneSetAndFallsBackToTheDefault() throws Exception {
    ImmutableList<AudioOption> none = ImmutableList.of();
    // For the SACD session, whose set passed last wraps a plain Object, both 1 and -1 come back as
    // 0.
    DiscSession sacd = new DiscSession(null, files, null, null, none, 0, null, null, null,
        new TrackSet(new Object(), 12, null));
    assertEquals(0, sacd.validateTrack(1));
    assertEquals(0, sacd.validateTrack(-1));
    ArrayList<PlaylistEntry> playlists = new ArrayList<>(Arrays.asList(
        new PlaylistEntry("1", new ArrayList<>(), null), new PlaylistEntry("2", new ArrayList<>(), null)));
    // Two playlists: 1 is kept, while 2 is past the end and falls back to 0.
    DiscSession bd = new DiscSession(null, files, null, null, none, 0, null,
        new TitleSet(playlists.get(0), 4, playlists, null), null, null);
    assertEquals(1, bd.validateTrack(1));
    assertEquals(0, bd.validateTrack(2));
    // The DVD session gets 2 as its sixth argument; -1 falls back to that 2, and 1 among three
    // titles is kept.
    DiscSession dvd = new DiscSession(null, files, null, null, none, 2, null, null,
        new TrackSet(new ArrayList<>(Arrays.asList(1, 2, 3)), 11, null), null);
    assertEquals(1, dvd.validateTrack(1));
    assertEquals(2, dvd.validateTrack(-1));

    // findDefaultTrack returns the third constructor value of the option flagged true, 7; with no
    // flag it takes the lone option's 3; an empty list gives -1.
    assertEquals(7, DiscSession.findDefaultTrack(ImmutableList.of(
        new AudioOption(false, "a", 3, 0), new AudioOption(true, "b", 7, 0))));
    assertEquals(3, DiscSession.findDefaultTrack(ImmutableList.of(new AudioOption(false, "a", 3, 0))));
    assertEquals(-1, DiscSession.findDefaultTrack(none));
  }

  /**
   * A UDF 2.50 image as Blu-ray discs have it: the file set, the root (an extended file entry with
   * embedded identifiers) and the file entries lie in the metadata partition; a file's short_ad
   * points into the physical partition at sector 64.
   */
  @Test
  public void filesInTheMetadataPartitionHaveTheirDataInThePhysicalPartition() throws Exception {
    // 257 sectors of 2048 bytes, little-endian as UDF stores its integers.
    ByteBuffer b = ByteBuffer.allocate(257 * 2048).order(ByteOrder.LITTLE_ENDIAN);
    String[] vrs = {"BEA01", "NSR03", "TEA01"};
    // The three volume recognition identifiers go at offset 1 of sectors 16, 17 and 18.
    for (int i = 0; i < 3; i++) b.position((16 + i) * 2048 + 1).put(vrs[i].getBytes());
    b.putShort(256 * 2048, (short) 2).putInt(256 * 2048 + 16, 3 * 2048).putInt(256 * 2048 + 20, 32);
    b.putShort(32 * 2048, (short) 5).putInt(32 * 2048 + 188, 64);
    int lvd = 33 * 2048;
    b.putShort(lvd, (short) 6).putInt(lvd + 212, 2048).putShort(lvd + 256, (short) 1).putInt(lvd + 268, 2);
    b.put(lvd + 440, (byte) 1).put(lvd + 441, (byte) 6).put(lvd + 446, (byte) 2).put(lvd + 447, (byte) 64);
    b.position(lvd + 451).put("*UDF Metadata Partition".getBytes());
    b.putShort(34 * 2048, (short) 8);
    // The metadata file: physical blocks 1 to 4 are metadata blocks 0 to 3.
    b.putShort(64 * 2048, (short) 261).put(64 * 2048 + 27, (byte) 250).putInt(64 * 2048 + 172, 8)
        .putInt(64 * 2048 + 176, 4 * 2048).putInt(64 * 2048 + 180, 1);
    b.putShort(65 * 2048, (short) 256).putInt(65 * 2048 + 404, 1).putShort(65 * 2048 + 408, (short) 1);
    int root = 66 * 2048;
    b.putShort(root, (short) 266).put(root + 27, (byte) 4).putShort(root + 34, (short) 3)
        .putLong(root + 56, 44).putInt(root + 212, 44);
    b.putShort(root + 216, (short) 257).put(root + 216 + 19, (byte) 6).putInt(root + 216 + 24, 2)
        .putShort(root + 216 + 28, (short) 1).position(root + 216 + 38);
    b.put((byte) 8).put("A.TXT".getBytes());
    b.putShort(67 * 2048, (short) 261).putLong(67 * 2048 + 56, 5).putInt(67 * 2048 + 172, 8)
        .putInt(67 * 2048 + 176, 5).putInt(67 * 2048 + 180, 10);
    File f = tmp.newFile();
    Files.write(f.toPath(), b.array());
    FileSystem fs = new FileSystem();
    // Mounting reads the written image through the same shared file source.
    fs.mount(new DiscImageReader(files, Uri.fromFile(f)));
    // The root lists its one file under the name embedded in its identifier.
    assertEquals(Arrays.asList("A.TXT"), fs.listFiles("/"));
    // Looking up a.txt finds the stored A.TXT, so name matching ignores case.
    FileEntry a = fs.getFile("a.txt");
    assertEquals(5, a.size);
    // Sector 74 is the partition start at 64 plus the 10 written into the file entry at sector 67.
    assertEquals(74 * 2048, a.extentStarts[0]);
  }

  @Test
  public void cacheKeysCarryTheLengthOfTheLogicalKey() {
    String a = DiscParser.createCacheKey(MediaItem.fromUri("a:b"), "c");
    // The 3 is the length of the URI a:b; moving the colon between URI and key, as the next line
    // does, changes that number and so the key.
    assertEquals("iso:3:a:b:c", a);
    assertNotEquals(a, DiscParser.createCacheKey(MediaItem.fromUri("a"), "b:c"));
  }
}

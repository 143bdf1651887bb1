package app.iso;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds small disc images for tests: UDF images from a file tree (genisoimage -udf), Blu-ray
 * playlists and clip infos, DVD IFOs and a SACD image, and reads images through a file data source.
 */
public final class DiscImages {
  private DiscImages() {}

  /** A UDF 1.02 image of the files (path to bytes), made by genisoimage in dir. */
  public static File udf(File dir, Map<String, byte[]> files) throws Exception {
    File root = new File(dir, "root");
    for (Map.Entry<String, byte[]> f : files.entrySet()) {
      File out = new File(root, f.getKey());
      out.getParentFile().mkdirs();
      Files.write(out.toPath(), f.getValue());
    }
    File image = new File(dir, "disc.iso");
    Process p = new ProcessBuilder("genisoimage", "-quiet", "-udf", "-o", image.getPath(), root.getPath())
        .redirectErrorStream(true).start();
    String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IOException("genisoimage: " + log);
    return image;
  }

  /** A movie playlist: play item i plays clips[i] from in[i] to out[i] (45 kHz ticks). */
  public static byte[] mpls(String[] clips, long[] in, long[] out) {
    ByteBuffer b = ByteBuffer.allocate(50 + 22 * clips.length);
    b.put("MPLS0200".getBytes(StandardCharsets.US_ASCII)).putInt(40).putInt(0);
    b.position(40);
    b.putInt(6 + 22 * clips.length).putShort((short) 0).putShort((short) clips.length).putShort((short) 0);
    for (int i = 0; i < clips.length; i++) {
      b.putShort((short) 20).put((clips[i] + "M2TS").getBytes(StandardCharsets.US_ASCII));
      b.putShort((short) 1).put((byte) 0).putInt((int) in[i]).putInt((int) out[i]);
    }
    return b.array();
  }

  /**
   * A clip info: one stream of the type, one STC sequence of the duration (45 kHz ticks) and an EP
   * map with entry points at the times (45 kHz ticks, multiples of 256) and source packets.
   */
  public static byte[] clpi(int streamType, long durationTicks, long[] epTimes, long[] epPackets) {
    int n = epTimes.length;
    ByteBuffer b = ByteBuffer.allocate(128 + 12 * n);
    b.put("HDMV0200".getBytes(StandardCharsets.US_ASCII)).putInt(40).putInt(66).putInt(88);
    b.position(45);
    b.put((byte) 1).putInt(0).put((byte) 1).put((byte) 0).putShort((short) 0x1001).putInt(0)
        .putInt(0).putInt((int) durationTicks);
    b.position(71);
    b.put((byte) 1).putInt(0).putShort((short) 0x100).put((byte) 1).put((byte) 0)
        .putShort((short) 0x1011).put((byte) 5).put((byte) streamType);
    b.position(88);
    b.putInt(40).putShort((short) 1).put((byte) 0).put((byte) 1).putShort((short) 0x1011)
        .putShort((short) 0).putInt(n << 18 | n).putInt(14);
    b.putInt(4 + 8 * n);
    for (int i = 0; i < n; i++) {
      b.putInt(i << 14 | (int) (epTimes[i] >> 18) & 0x3FFE).putInt((int) (epPackets[i] & ~0x1FFFFL));
    }
    for (int i = 0; i < n; i++) {
      b.putInt((int) ((epTimes[i] >> 8) & 0x7FF) << 17 | (int) (epPackets[i] & 0x1FFFF));
    }
    return b.array();
  }

  /** A video manager IFO whose title table lists {title set, title in the set} pairs. */
  public static byte[] vmg(int[][] titles) {
    ByteBuffer b = ByteBuffer.allocate(4096);
    b.put("DVDVIDEO-VMG".getBytes(StandardCharsets.US_ASCII)).putInt(0xC4, 1);
    b.position(2048);
    b.putShort((short) titles.length).putShort((short) 0).putInt(7 + 12 * titles.length);
    for (int[] t : titles) b.putInt(0).putShort((short) 0).put((byte) t[0]).put((byte) t[1]).putInt(0);
    return b.array();
  }

  /**
   * A title set IFO: one program chain a title, its cells given as {first sector, last sector,
   * seconds, flags}; one English AC-3 audio stream, one English subtitle, nav packs at the sectors.
   */
  public static byte[] vts(int[][][] titles, int[] navSectors) {
    ByteBuffer b = ByteBuffer.allocate(4 * 2048);
    b.put("DVDVIDEO-VTS".getBytes(StandardCharsets.US_ASCII)).putInt(0xC8, 1).putInt(0xCC, 2).putInt(0xE4, 3);
    b.put(0x203, (byte) 1).put(0x204, (byte) 0x05).put(0x206, (byte) 'e').put(0x207, (byte) 'n');
    b.put(0x255, (byte) 1).put(0x258, (byte) 'e').put(0x259, (byte) 'n');
    b.position(2048);
    b.putShort((short) titles.length).putShort((short) 0).putInt(2047);
    for (int i = 0; i < titles.length; i++) b.putInt(2048 + 8 + 4 * i, 8 + 4 * titles.length + 4 * i);
    for (int i = 0; i < titles.length; i++) b.putShort(2056 + 4 * titles.length + 4 * i, (short) (i + 1));
    b.position(4096);
    b.putShort((short) titles.length).putShort((short) 0).putInt(2047);
    for (int i = 0, pgc = 8 + 8 * titles.length; i < titles.length; pgc += 0xEC + 24 * titles[i++].length) {
      b.putInt(4096 + 8 + 8 * i, 0x81000000).putInt(4096 + 12 + 8 * i, pgc);
      int p = 4096 + pgc;
      b.put(p + 3, (byte) titles[i].length).putShort(p + 0x0C, (short) 0x8000).putInt(p + 0x1C, 0x80000000);
      b.putShort(p + 0xE8, (short) 0xEC);
      for (int c = 0; c < titles[i].length; c++) {
        int[] cell = titles[i][c];
        int q = p + 0xEC + 24 * c;
        int s = cell[2];
        b.put(q, (byte) cell[3]).put(q + 4, (byte) bcd(s / 3600)).put(q + 5, (byte) bcd(s / 60 % 60))
            .put(q + 6, (byte) bcd(s % 60)).put(q + 7, (byte) 0xC0).putInt(q + 8, cell[0]).putInt(q + 20, cell[1]);
      }
    }
    b.position(6144);
    b.putInt(3 + 4 * navSectors.length);
    for (int s : navSectors) b.putInt(s);
    return b.array();
  }

  private static int bcd(int v) {
    return v / 10 << 4 | v % 10;
  }

  /**
   * A SACD image file: master TOC copies at 510, 520 and 530, a stereo DSD area TOC at 540 and a
   * 6-channel DST area TOC at 550 (either left out when its tracks are null); a track is {start
   * sector, sector count, seconds}.
   */
  public static File sacd(File file, int[][] stereo, int[][] multi) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(600 * 2048);
    for (int copy : new int[] {510, 520, 530}) {
      b.position(copy * 2048);
      b.put("SACDMTOC".getBytes(StandardCharsets.US_ASCII));
      b.putInt(copy * 2048 + 64, stereo == null ? 0 : 540).putInt(copy * 2048 + 72, multi == null ? 0 : 550);
    }
    int[][][] areas = {stereo, multi};
    for (int a = 0; a < 2; a++) {
      if (areas[a] == null) continue;
      int at = (540 + 10 * a) * 2048;
      b.position(at);
      b.put((a == 0 ? "TWOCHTOC" : "MULCHTOC").getBytes(StandardCharsets.US_ASCII));
      b.put(at + 21, (byte) (a == 0 ? 2 : 0)).put(at + 32, (byte) (a == 0 ? 2 : 6))
          .put(at + 69, (byte) areas[a].length);
      b.position(at + 2048);
      b.put("SACDTRL1".getBytes(StandardCharsets.US_ASCII));
      b.position(at + 4096);
      b.put("SACDTRL2".getBytes(StandardCharsets.US_ASCII));
      for (int i = 0; i < areas[a].length; i++) {
        int[] t = areas[a][i];
        b.putInt(at + 2048 + 8 + 4 * i, t[0]).putInt(at + 2048 + 1028 + 4 * i, t[1]);
        b.put(at + 4096 + 1028 + 4 * i, (byte) (t[2] / 60)).put(at + 4096 + 1029 + 4 * i, (byte) (t[2] % 60));
      }
    }
    Files.write(file.toPath(), b.array());
    return file;
  }

  /** Data sources over local files; counts those open and records each opened range. */
  public static final class FileSources implements DataSource.Factory {
    public int open;
    public final List<long[]> opened = new ArrayList<>();

    @Override
    public DataSource createDataSource() {
      return new DataSource() {
        RandomAccessFile file;
        long left;
        Uri uri;

        @Override
        public void addTransferListener(TransferListener transferListener) {}

        @Override
        public long open(DataSpec spec) throws IOException {
          file = new RandomAccessFile(new File(spec.uri.getPath()), "r");
          synchronized (FileSources.this) {
            open++;
            opened.add(new long[] {spec.position, spec.length});
          }
          uri = spec.uri;
          file.seek(spec.position);
          left = spec.length == C.LENGTH_UNSET ? file.length() - spec.position : spec.length;
          return left;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
          int n = left <= 0 ? -1 : file.read(buffer, offset, (int) Math.min(length, left));
          if (n > 0) left -= n;
          return n < 0 ? C.RESULT_END_OF_INPUT : n;
        }

        @Override
        public Uri getUri() {
          return uri;
        }

        @Override
        public void close() throws IOException {
          if (file == null) return;
          file.close();
          file = null;
          synchronized (FileSources.this) {
            open--;
          }
        }
      };
    }
  }
}

package app.fs;

import androidx.media3.datasource.DiscImageReader;

import app.files.FileEntry;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The UDF file system of a disc image (UDF 1.02 to 2.60, 2048-byte sectors): volume recognition,
 * anchor, partition and logical volume descriptors, file set, directories, file entries and
 * extended file entries with short, long or embedded allocation descriptors, and the metadata
 * partition of Blu-ray discs. Paths are relative to the root and matched without regard to case.
 */
public final class FileSystem {
  private static final int SECTOR = 2048;

  private DiscImageReader source;
  private int blockSize = SECTOR;
  /** Per partition reference: the start sector of its physical partition. */
  private long[] partitionStarts;
  /** Per partition reference: the metadata file of a metadata partition, else null. */
  private FileEntry[] metadataFiles;
  private final HashMap<String, FileEntry> entries = new HashMap<>();
  private final IdentityHashMap<FileEntry, LinkedHashMap<String, Object[]>> listings =
      new IdentityHashMap<>();

  public void mount(DiscImageReader source) throws IOException {
    this.source = source;
    // Volume recognition: an NSR descriptor within the volume structure descriptors from sector 16.
    boolean nsr = false;
    for (long s = 16; s < 64; s++) {
      String id = new String(read(s * SECTOR, SECTOR), 1, 5, StandardCharsets.ISO_8859_1);
      if (id.startsWith("NSR0")) nsr = true;
      else if (!"CD001 BEA01 TEA01 BOOT2 CDW02".contains(id)) break;
    }
    if (!nsr) throw new IOException("UDF: no NSR descriptor");
    byte[] anchor = read(256L * SECTOR, SECTOR);
    if (u16(anchor, 0) != 2) throw new IOException("UDF: no anchor volume descriptor pointer");
    long vdsLength = u32(anchor, 16);
    long vdsStart = u32(anchor, 20);
    HashMap<Integer, Long> starts = new HashMap<>();
    byte[] lvd = null;
    for (long s = vdsStart; s < vdsStart + vdsLength / SECTOR; s++) {
      byte[] d = read(s * SECTOR, SECTOR);
      int tag = u16(d, 0);
      if (tag == 5) starts.put(u16(d, 22), u32(d, 188));
      else if (tag == 6 && lvd == null) lvd = d;
      else if (tag == 8) break;
    }
    if (lvd == null || starts.isEmpty()) throw new IOException("UDF: no logical volume or partition");
    blockSize = (int) u32(lvd, 212);
    int maps = (int) u32(lvd, 268);
    partitionStarts = new long[maps];
    metadataFiles = new FileEntry[maps];
    long[][] metadataLocations = new long[maps][];
    for (int i = 0, p = 440; i < maps; i++, p += lvd[p + 1] & 0xFF) {
      int type = lvd[p] & 0xFF;
      Long start = starts.get(u16(lvd, p + (type == 1 ? 4 : 38)));
      if (start == null) throw new IOException("UDF: partition map " + i + " names no partition");
      partitionStarts[i] = start;
      String id = new String(lvd, p + 5, 23, StandardCharsets.ISO_8859_1);
      if (type == 2 && id.startsWith("*UDF Metadata Partition")) {
        metadataLocations[i] = new long[] {u32(lvd, p + 40), u32(lvd, p + 44)};
      }
    }
    // The metadata partition's blocks are those of its metadata file, or else of the mirror file.
    for (int i = 0; i < maps; i++) {
      for (int k = 0; metadataLocations[i] != null && metadataFiles[i] == null; k++) {
        try {
          metadataFiles[i] = readEntry(i, metadataLocations[i][k], true, "");
        } catch (IOException e) {
          if (k == 1) throw e;
        }
      }
    }
    // The file set descriptor is named by the long_ad in the logical volume contents use.
    byte[] fsd = read(position(u16(lvd, 256), u32(lvd, 252), false), SECTOR);
    if (u16(fsd, 0) != 256) throw new IOException("UDF: no file set descriptor");
    FileEntry root = readEntry(u16(fsd, 408), u32(fsd, 404), false, "");
    if (!root.directory) throw new IOException("UDF: root is not a directory");
    entries.put("", root);
  }

  /** The entry at path, or null when a part of it does not exist. */
  public FileEntry getFile(String path) throws IOException {
    String key = path.toUpperCase(Locale.ROOT);
    while (key.startsWith("/")) key = key.substring(1);
    FileEntry cached = entries.get(key);
    if (cached != null || key.isEmpty()) return cached;
    int slash = key.lastIndexOf('/');
    FileEntry parent = getFile(slash < 0 ? "" : key.substring(0, slash));
    if (parent == null || !parent.directory) return null;
    Object[] child = listing(parent).get(key.substring(slash + 1));
    if (child == null) return null;
    FileEntry entry = readEntry((Integer) child[1], (Long) child[2], false, (String) child[0]);
    entries.put(key, entry);
    return entry;
  }

  /** The names in the directory at path, empty when there is no such directory. */
  public ArrayList<String> listFiles(String path) throws IOException {
    ArrayList<String> names = new ArrayList<>();
    FileEntry dir = getFile(path);
    if (dir == null || !dir.directory) return names;
    for (Object[] child : listing(dir).values()) names.add((String) child[0]);
    return names;
  }

  /** The directory's file identifiers by upper-case name: {name, partition reference, block}. */
  private LinkedHashMap<String, Object[]> listing(FileEntry dir) throws IOException {
    LinkedHashMap<String, Object[]> out = listings.get(dir);
    if (out != null) return out;
    out = new LinkedHashMap<>();
    byte[] d = readAll(dir);
    for (int p = 0; p + 38 <= d.length && u16(d, p) == 257; ) {
      int characteristics = d[p + 18] & 0xFF;
      int nameLength = d[p + 19] & 0xFF;
      int implementationUse = u16(d, p + 36);
      // Deleted entries and the parent entry are left out.
      if ((characteristics & 0x0C) == 0 && nameLength > 0) {
        String name = dString(d, p + 38 + implementationUse, nameLength);
        out.put(name.toUpperCase(Locale.ROOT), new Object[] {name, u16(d, p + 28), u32(d, p + 24)});
      }
      p += (38 + implementationUse + nameLength + 3) & ~3;
    }
    listings.put(dir, out);
    return out;
  }

  /**
   * Reads the (extended) file entry at block lbn of partition reference ref. A file's short_ads in
   * the metadata partition point into the physical partition behind it, where file data lies.
   */
  private FileEntry readEntry(int ref, long lbn, boolean physical, String name) throws IOException {
    long at = position(ref, lbn, physical);
    byte[] d = read(at, blockSize);
    int tag = u16(d, 0);
    int adOffset;
    int adLength;
    if (tag == 261) {
      adOffset = 176 + (int) u32(d, 168);
      adLength = (int) u32(d, 172);
    } else if (tag == 266) {
      adOffset = 216 + (int) u32(d, 208);
      adLength = (int) u32(d, 212);
    } else {
      throw new IOException("UDF: no file entry at block " + lbn + " (tag " + tag + ")");
    }
    boolean directory = d[27] == 4;
    long size = u64(d, 56);
    int adType = u16(d, 34) & 7;
    ArrayList<long[]> extents = new ArrayList<>();
    if (adType == 3) {
      extents.add(new long[] {at + adOffset, adLength});
    } else if (adType <= 1) {
      readDescriptors(d, adOffset, adLength, adType, ref, physical || !directory, extents);
    } else {
      throw new IOException("UDF: unsupported allocation descriptors in " + name);
    }
    long[] starts = new long[extents.size()];
    long[] lengths = new long[extents.size()];
    for (int i = 0; i < starts.length; i++) {
      starts[i] = extents.get(i)[0];
      lengths[i] = extents.get(i)[1];
    }
    return new FileEntry(name, size, starts, lengths, directory);
  }

  /** Short (adType 0) or long (1) allocation descriptors, following allocation extent descriptors. */
  private void readDescriptors(byte[] d, int off, int len, int adType, int ref, boolean physical,
      ArrayList<long[]> out) throws IOException {
    int step = adType == 0 ? 8 : 16;
    for (int p = off; p + step <= off + len && p + step <= d.length; p += step) {
      long length = u32(d, p) & 0x3FFFFFFFL;
      int kind = (int) (u32(d, p) >>> 30);
      if (length == 0) break;
      long lbn = u32(d, p + 4);
      int r = adType == 0 ? ref : u16(d, p + 8);
      boolean phys = adType == 0 && physical;
      if (kind == 3) {
        byte[] aed = read(position(r, lbn, phys), blockSize);
        if (u16(aed, 0) != 258) throw new IOException("UDF: no allocation extent descriptor");
        readDescriptors(aed, 24, (int) u32(aed, 20), adType, ref, physical, out);
        return;
      }
      // Extents allocated but not recorded, or neither, read as zeros.
      out.add(new long[] {kind == 0 ? position(r, lbn, phys) : -1, length});
    }
  }

  /** The byte offset in the image of block lbn of partition reference ref. */
  private long position(int ref, long lbn, boolean physical) throws IOException {
    if (ref < 0 || ref >= partitionStarts.length) throw new IOException("UDF: no partition " + ref);
    FileEntry meta = metadataFiles[ref];
    if (meta == null || physical) return (partitionStarts[ref] + lbn) * blockSize;
    long off = lbn * blockSize;
    for (int i = 0; i < meta.extentStarts.length; i++) {
      if (off < meta.extentLengths[i]) return meta.extentStarts[i] + off;
      off -= meta.extentLengths[i];
    }
    throw new IOException("UDF: block " + lbn + " is past the metadata partition");
  }

  private byte[] readAll(FileEntry fe) throws IOException {
    byte[] out = new byte[(int) fe.size];
    int pos = 0;
    for (int i = 0; i < fe.extentStarts.length && pos < out.length; i++) {
      int n = (int) Math.min(fe.extentLengths[i], out.length - pos);
      if (fe.extentStarts[i] != -1 && source.read(fe.extentStarts[i], out, pos, n) != n) {
        throw new EOFException("UDF: " + fe.name + " is cut short");
      }
      pos += n;
    }
    return out;
  }

  private byte[] read(long pos, int len) throws IOException {
    byte[] b = new byte[len];
    if (source.read(pos, b, 0, len) != len) throw new EOFException("UDF: image ends before " + (pos + len));
    return b;
  }

  /** An OSTA compressed unicode name: 8 bits or 16 bits (big-endian) a character. */
  private static String dString(byte[] d, int off, int len) {
    return d[off] == 16
        ? new String(d, off + 1, len - 1, StandardCharsets.UTF_16BE)
        : new String(d, off + 1, len - 1, StandardCharsets.ISO_8859_1);
  }

  private static int u16(byte[] d, int p) {
    return (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8;
  }

  private static long u32(byte[] d, int p) {
    return u16(d, p) | (long) u16(d, p + 2) << 16;
  }

  private static long u64(byte[] d, int p) {
    return u32(d, p) | u32(d, p + 4) << 32;
  }
}

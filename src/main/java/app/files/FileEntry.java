package app.files;

/**
 * A file or directory of a disc image's file system: its name, its size in bytes and its extents,
 * as byte offsets in the image (-1 for an extent that is not recorded and reads as zeros) and
 * lengths, in file order.
 */
public final class FileEntry {
  public final String name;
  public final long size;
  public final long[] extentStarts;
  public final long[] extentLengths;
  public final boolean directory;

  public FileEntry(String name, long size, long[] extentStarts, long[] extentLengths, boolean directory) {
    this.name = name;
    this.size = size;
    this.extentStarts = extentStarts;
    this.extentLengths = extentLengths;
    this.directory = directory;
  }
}

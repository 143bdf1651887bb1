package app.iso;

import app.dvd.DvdCell;
import java.util.ArrayList;

/**
 * DVD cells played as one clip: their duration, their extents in the image (byte offsets and
 * lengths, in play order, from each cell's first to last sector) and the bytes in all.
 */
public final class CellGroup {
  public final ArrayList<DvdCell> cells;
  public final long durationUs;
  public final long[] offsets;
  public final long[] lengths;
  public final long totalBytes;

  public CellGroup(ArrayList<DvdCell> cells) {
    this.cells = cells;
    int n = 0;
    long duration = 0;
    for (DvdCell cell : cells) {
      n += cell.startSectors.length;
      duration += cell.durationUs;
    }
    offsets = new long[n];
    lengths = new long[n];
    long total = 0;
    int i = 0;
    for (DvdCell cell : cells) {
      for (int e = 0; e < cell.startSectors.length; e++, i++) {
        offsets[i] = cell.startSectors[e] * 2048L;
        lengths[i] = (cell.endSectors[e] - cell.startSectors[e] + 1) * 2048L;
        total += lengths[i];
      }
    }
    durationUs = duration;
    totalBytes = total;
  }
}

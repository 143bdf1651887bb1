package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads a disc image at byte offsets through the given data source factory. Ranges preloaded with
 * preload(from, to) are kept in memory and served from there; other reads go through one data source
 * that is reopened whenever a read does not follow the previous one.
 */
public final class DiscImageReader {
  private final DataSource.Factory factory;
  private final Uri uri;
  private final TreeMap<Long, byte[]> preloaded = new TreeMap<>();
  private DataSource source;
  private long sourcePosition = -1;
  private boolean closed;

  public DiscImageReader(DataSource.Factory factory, Uri uri) {
    this.factory = factory;
    this.uri = uri;
  }

  /**
   * Reads len bytes at pos into buf, fewer only at the end of the image; returns the count read,
   * or -1 when pos is at or past the end.
   */
  public int read(long pos, byte[] buf, int off, int len) throws IOException {
    int done = 0;
    while (done < len) {
      int n = readPreloaded(pos + done, buf, off + done, len - done);
      if (n == 0) n = readSource(pos + done, buf, off + done, len - done);
      if (n < 0) break;
      done += n;
    }
    return done == 0 && len > 0 ? -1 : done;
  }

  /** Preloads [from, to) with a data source of its own; a failed preload is left to the later read. */
  public void preload(long from, long to) {
    if (to <= from || to - from > Integer.MAX_VALUE) return;
    DataSource s = factory.createDataSource();
    try {
      s.open(new DataSpec(uri, from, to - from));
      byte[] data = new byte[(int) (to - from)];
      int done = 0;
      while (done < data.length) {
        int n = s.read(data, done, data.length - done);
        if (n == C.RESULT_END_OF_INPUT) break;
        done += n;
      }
      if (done < data.length) data = java.util.Arrays.copyOf(data, done);
      synchronized (preloaded) {
        // Of two ranges from one start the longer is kept.
        if (!closed) preloaded.merge(from, data, (a, b) -> a.length >= b.length ? a : b);
      }
    } catch (IOException ignored) {
    } finally {
      try {
        s.close();
      } catch (IOException ignored) {
      }
    }
  }

  public synchronized void close() {
    synchronized (preloaded) {
      closed = true;
      preloaded.clear();
    }
    closeSource();
  }

  private int readPreloaded(long pos, byte[] buf, int off, int len) {
    synchronized (preloaded) {
      Map.Entry<Long, byte[]> e = preloaded.floorEntry(pos);
      if (e == null || pos >= e.getKey() + e.getValue().length) return 0;
      int n = (int) Math.min(len, e.getKey() + e.getValue().length - pos);
      System.arraycopy(e.getValue(), (int) (pos - e.getKey()), buf, off, n);
      return n;
    }
  }

  private synchronized int readSource(long pos, byte[] buf, int off, int len) throws IOException {
    if (closed) throw new IOException("Image reader closed");
    if (source == null || sourcePosition != pos) {
      closeSource();
      source = factory.createDataSource();
      source.open(new DataSpec(uri, pos, C.LENGTH_UNSET));
      sourcePosition = pos;
    }
    int n = source.read(buf, off, len);
    if (n == C.RESULT_END_OF_INPUT) return -1;
    sourcePosition += n;
    return n;
  }

  private void closeSource() {
    if (source == null) return;
    try {
      source.close();
    } catch (IOException ignored) {
    }
    source = null;
  }
}

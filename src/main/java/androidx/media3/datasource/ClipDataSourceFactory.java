/*
 * Presents one clip as a readable range of a disc image by mapping clip positions onto the clip's
 * extents. Each Window from createDataSource wraps its own upstream image source and works one
 * extent at a time: open only fixes the requested range, and the first read opens the extent under
 * the position. Later reads reopen at each extent boundary, or fill zeros for unrecorded extents
 * when sparse. close resets the segment, so a read after close reopens.
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Data sources for one clip of a disc image: the clip's bytes are the window [start, start + length)
 * of its extents (image offsets and lengths, in order), read through the image's data source
 * factory. With sparse set, an extent at offset -1 is unrecorded and reads as zeros.
 */
public final class ClipDataSourceFactory implements DataSource.Factory {
  private final DataSource.Factory upstream;
  public final long[] offsets;
  public final long[] lengths;
  public final long start;
  public final long length;
  private final boolean sparse;

  public ClipDataSourceFactory(DataSource.Factory upstream, long[] offsets, long[] lengths, long start, long length, boolean sparse) {
    this.upstream = upstream;
    this.offsets = offsets;
    this.lengths = lengths;
    this.start = start;
    this.length = length;
    this.sparse = sparse;
  }

  @Override
  public DataSource createDataSource() {
    return new Window(upstream.createDataSource());
  }

  private final class Window implements DataSource {
    private final DataSource image;
    private DataSpec spec;
    private boolean imageOpen;
    private boolean zeros;
    private long position;
    private long end;
    private long segmentEnd;

    Window(DataSource image) {
      this.image = image;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
      image.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
      // A position equal to length is allowed and opens an empty range.
      if (dataSpec.position > length) throw new EOFException("Position past the clip: " + dataSpec.position);
      spec = dataSpec;
      position = dataSpec.position;
      // Example: length 1000, spec position 200 and length 500 give end 700; with the length
      // unset, end is 1000.
      end = dataSpec.length == C.LENGTH_UNSET ? length : Math.min(length, position + dataSpec.length);
      // An empty segment makes the first read open the extent under position.
      segmentEnd = position;
      return end - position;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
      if (readLength == 0) return 0;
      if (position >= end) return C.RESULT_END_OF_INPUT;
      if (position >= segmentEnd) openSegment();
      // Bounding by segmentEnd keeps each read inside one extent, and the cast is in range because
      // readLength is an int.
      int want = (int) Math.min(readLength, segmentEnd - position);
      int read;
      if (zeros) {
        Arrays.fill(buffer, offset, offset + want, (byte) 0);
        read = want;
      } else {
        read = image.read(buffer, offset, want);
        // The window promised these bytes, so an image shorter than its extents is an error, not
        // the end of the clip.
        if (read == C.RESULT_END_OF_INPUT) throw new EOFException("Image ended inside the clip");
      }
      position += read;
      return read;
    }

    /** Opens the extent holding the current position, up to the extent's or the window's end. */
    private void openSegment() throws IOException {
      closeImage();
      long at = start + position;
      int i = 0;
      while (i < lengths.length && at >= lengths[i]) at -= lengths[i++];
      if (i == lengths.length) throw new EOFException("Clip window past its extents");
      // Continuing the example with end 1000, segmentEnd is 80 + min(270, 920) = 350.
      segmentEnd = position + Math.min(lengths[i] - at, end - position);
      zeros = sparse && offsets[i] == -1;
      if (!zeros) {
        // The caller's spec is reused so its other fields carry over, and only position and length
        // change.
        image.open(spec.buildUpon().setPosition(offsets[i] + at).setLength(segmentEnd - position).build());
        imageOpen = true;
      }
    }

    private void closeImage() throws IOException {
      if (imageOpen) {
        imageOpen = false;
        image.close();
      }
    }

    @Override
    public Uri getUri() {
      return spec == null ? null : spec.uri;
    }

    @Override
    public void close() throws IOException {
      // Makes the next read reopen the image at the current position.
      segmentEnd = position;
      closeImage();
    }
  }
}

/*
 * Runs on a Loader background thread to probe a disc image, parse it as SACD, Blu-ray or
 * DVD-Video, and wrap the result in a DiscSession. load() first looks for the SACD master TOC
 * signature. Otherwise it mounts the image's file system, and a Blu-ray index file decides between
 * the Blu-ray and DVD parsers. cancelLoad() may run on another thread at any moment. It shares the
 * cancelled flag and the pendingLoader slot with load(), which checks the flag after each costly
 * step and closes whatever it has opened so far.
 */
package app.iso;

import androidx.media3.exoplayer.upstream.Loader;

import androidx.media3.common.MediaItem;

import android.net.Uri;

import androidx.media3.datasource.DiscImageReader;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import app.frame.SacdMasterToc;
import app.disc.TrackSet;
import app.fs.FileSystem;
import app.titles.TitleSet;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import androidx.media3.exoplayer.source.LoadEventInfo;

public final class IsoLoadable implements Loader.Loadable {

  public final long taskId;

  public final DataSpec dataSpec;

  public final DataSource.Factory dataSource;

  public final MediaItem mediaItem;

  /**
   * Set by cancelLoad(); load() reads it between parsing steps, after building the session and
   * again after publishing it.
   */
  public final AtomicBoolean cancelled = new AtomicBoolean();
  /**
   * Holds the DiscSession once load() publishes it; whichever side takes it out with
   * getAndSet(null) is the one that closes it.
   */
  public final AtomicReference pendingLoader = new AtomicReference();

  public IsoLoadable(MediaItem mediaItem, DataSource.Factory dataSource, Uri uri) {
    this.taskId = LoadEventInfo.getNewId();
    this.dataSpec = new DataSpec(uri);
    this.dataSource = dataSource;
    this.mediaItem = mediaItem;
  }

  @Override
  public final void cancelLoad() {
    cancelled.set(true);
    DiscSession l = (DiscSession) pendingLoader.getAndSet(null);
    if (l != null) l.close();
  }

  @Override
  public final void load() throws IOException {
    Uri u = dataSpec.uri;
    byte[] magic = SacdMasterToc.VD_MAGIC;
    int[] tocSectors = SacdMasterToc.PVD_SECTORS;
    DiscImageReader source = new DiscImageReader(dataSource, u);
    boolean looksSacd = false;
    boolean isBluRay = false;
    boolean cancelledWhileParsing = false;
    TrackSet toc = null;
    FileSystem ufs = null;
    TitleSet bluRay = null;
    TrackSet dvd = null;
    ImmutableList editions = null;
    try {
      // Look for the SACD master TOC signature at each of its copies; read errors mean "not SACD".
      try {
        byte[] h = new byte[8];
        for (int i = 0; i < 3; i++) {
          // Each copy's signature sits at the start of its 2048-byte sector; a short read or
          // mismatch moves on to the next copy, while an IOException at any copy abandons the
          // remaining copies as well.
          if (source.read(tocSectors[i] * 2048L, h, 0, 8) == 8 && Arrays.equals(h, magic)) {
            looksSacd = true;
            break;
          }
        }
      } catch (IOException ignored) {
      }

      if (looksSacd) {
        // Use the first readable TOC copy that carries the signature.
        IOException lastError = null;
        boolean found = false;
        for (int i = 0; i < 3 && !found; i++) {
          try {
            byte[] sector = SacdMasterToc.readToc(source, tocSectors[i]);
            // A copy without the signature is skipped without recording an error, so if every copy
            // fails this way the thrown exception has no cause.
            if (!Arrays.equals(Arrays.copyOf(sector, 8), magic)) continue;
            toc = SacdMasterToc.parse(source, sector);
            found = true;
          } catch (IOException e) {
            lastError = e;
          }
        }
        if (!found) throw new IOException("SACD: no usable master TOC copy", lastError);
        if (cancelled.get()) {
          cancelledWhileParsing = true;
        } else {
          editions = DiscParser.buildAudioFormats(toc);
        }
      } else {
        // Not SACD: mount the file system; a Blu-ray index file selects Blu-ray, otherwise DVD-Video.
        ufs = new FileSystem();
        // Mount failures are not caught here; they reach the outer handler, which closes the image
        // reader.
        ufs.mount(source);
        if (cancelled.get()) {
          cancelledWhileParsing = true;
        } else {
          String[] indexPaths = DiscParser.indexFilePaths;
          for (int i = 0; i < 2; i++) {
            try {
              // A lookup that throws counts the same as an absent index file.
              if (ufs.getFile(indexPaths[i]) == null) continue;
            } catch (IOException e) {
              continue;
            }
            isBluRay = true;
            break;
          }
          if (isBluRay) {
            bluRay = DiscParser.openBluRay(source, ufs);
            if (cancelled.get()) {
              cancelledWhileParsing = true;
            } else {
              editions = EditionLists.forBluRay(bluRay);
            }
          } else {
            dvd = DiscParser.openDvd(source, ufs);
            if (cancelled.get()) {
              cancelledWhileParsing = true;
            } else {
              editions = EditionLists.forDvd(dvd);
            }
          }
        }
      }
    } catch (Throwable t) {
      // No session owns the reader yet, so any failure, including errors and unchecked exceptions,
      // closes it here before rethrowing.
      source.close();
      throw t;
    }

    // A cancel seen during parsing ends the load without a session and without an error.
    if (cancelledWhileParsing) {
      source.close();
      return;
    }

    DiscSession l;
    if (looksSacd) {
      l = new DiscSession(mediaItem, dataSource, u, source, editions,
          DiscSession.findDefaultTrack(editions), null, null, null, toc);
    } else if (isBluRay) {
      l = new DiscSession(mediaItem, dataSource, u, source, editions,
          DiscSession.findDefaultTrack(editions), ufs, bluRay, null, null);
    } else {
      l = new DiscSession(mediaItem, dataSource, u, source, editions,
          DiscSession.findDefaultTrack(editions), ufs, null, dvd, null);
    }

    // From here the session holds the reader, so cleanup closes the session instead of the source.
    if (cancelled.get()) {
      l.close();
      return;
    }
    // Hand the parsed disc over; release it again if cancelled in the meantime.
    pendingLoader.set(l);

    // This covers a cancel that lands between the check above and set. Together with getAndSet in
    // cancelLoad(), the loader is closed exactly once.
    if (cancelled.get()) {
      DiscSession p = (DiscSession) pendingLoader.getAndSet(null);
      if (p != null) p.close();
    }
  }
}

/*
 * Bundles everything one open disc needs: the media item, the data-source factory and URI, the
 * image reader, the file system, the audio options with their default track, and the Blu-ray title
 * set, DVD track set and SACD track set. Callers use validateTrack to map a requested track to one
 * the loaded structures can serve. Closing the session closes only the image reader.
 */
package app.iso;

import android.net.Uri;

import androidx.media3.common.MediaItem;

import androidx.media3.datasource.DiscImageReader;
import androidx.media3.datasource.DataSource;

import app.disc.TrackSet;
import app.fs.FileSystem;
import app.media.AudioOption;
import app.titles.TitleSet;

import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.util.ArrayList;

/** Holds state for an open disc session. */
public final class DiscSession implements Closeable {

  /**
   * Track 0 resolves to sacdToc.items and track 1 to sacdToc.extra, matching the indexes that
   * buildAudioFormats assigns.
   */
  public final MediaItem mediaItem;
  public final DataSource.Factory dataSourceFactory;
  public final Uri uri;
  public final DiscImageReader dataSource;
  public final ImmutableList<AudioOption> streams;
  public final int defaultTrack;
  public final FileSystem fileSystem;
  public final TitleSet titleSet;
  public final TrackSet dvdTitles;
  public final TrackSet sacdToc;

  public DiscSession(
      MediaItem mediaItem,
      DataSource.Factory dataSourceFactory,
      Uri uri,
      DiscImageReader dataSource,
      ImmutableList<AudioOption> streams,
      int defaultTrack,
      FileSystem fileSystem,
      TitleSet titleSet,
      TrackSet dvdTitles,
      TrackSet sacdToc) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
    this.uri = uri;
    this.dataSource = dataSource;
    this.streams = streams;
    this.defaultTrack = defaultTrack;
    this.fileSystem = fileSystem;
    this.titleSet = titleSet;
    this.dvdTitles = dvdTitles;
    this.sacdToc = sacdToc;
  }

  /**
   * Returns the index of the first option flagged default. With no such flag it returns the first
   * option's index, and with no options it returns -1.
   */
  public static int findDefaultTrack(ImmutableList<AudioOption> focus) {
    for (AudioOption stream : focus) {
      if (stream.isDefault) {
        return stream.index;
      }
    }
    return focus.isEmpty() ? -1 : focus.get(0).index;
  }

  /**
   * Only one set is consulted, in the order sacdToc, titleSet, dvdTitles. -1 or any out-of-range
   * track falls back to defaultTrack.
   */
  public final int validateTrack(int track) {
    if (track == -1) {
      return defaultTrack;
    }
    if (sacdToc != null) {
      // With an SACD set present, any track other than 0 or 1 falls back to the default, even if a
      // title set also exists.
      if ((track == 0 && sacdToc.items != null) || (track == 1 && sacdToc.extra != null)) {
        return track;
      }
    } else if (titleSet != null) {
      // The title list is bounds-checked through an ArrayList cast, so a title set without an
      // ArrayList there would fail at this line.
      if (track >= 0 && track < ((ArrayList) titleSet.titles).size()) {
        return track;
      }
    } else if (dvdTitles != null) {
      if (track >= 0 && track < ((ArrayList) dvdTitles.items).size()) {
        return track;
      }
    }
    return defaultTrack;
  }

  @Override
  public void close() {
    // Only the image reader is released; the other fields are left as they are.
    dataSource.close();
  }
}

/*
 * Stand-in for media3's ProgressiveMediaSource (engine, not served here): keeps the clip's media
 * item, data source factory and extractor factory; its periods name it. Loading and demuxing are
 * the engine's and not rebuilt.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class ProgressiveMediaSource extends BaseMediaSource {
  public static final int DEFAULT_LOADING_CHECK_INTERVAL_BYTES = 1024 * 1024;

  public final MediaItem mediaItem;
  public final DataSource.Factory dataSourceFactory;
  public final app.iso.ClipExtractorFactory extractorFactory;

  public ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, app.iso.ClipExtractorFactory extractorFactory,
      DrmSessionManager drmSessionManager, LoadErrorHandlingPolicy loadErrorHandlingPolicy,
      int continueLoadingCheckIntervalBytes, boolean parseSubtitlesDuringExtraction, Object downloadExecutor) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
    this.extractorFactory = extractorFactory;
  }

  /**
   * Empty here, so callers never hear a timeline; media3 prepares the DRM session manager and
   * reports a single-period timeline for the clip.
   */
  @Override
  protected void prepareSourceInternal(TransferListener transferListener) {}

  @Override
  protected void releaseSourceInternal() {}

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
    // The period only holds this source and its id and loads nothing, unlike media3's, which reads
    // and extracts the clip.
    return new MediaPeriod(this, id);
  }

  @Override
  public void releasePeriod(MediaPeriod period) {}
}

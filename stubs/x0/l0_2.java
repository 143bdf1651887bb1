/*
 * Stand-in for media3's ProgressiveMediaSource (engine, not served here): keeps the clip's media
 * item, data source factory and extractor factory; its periods name it. Loading and demuxing are
 * the engine's and not rebuilt.
 */
package x0;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;

public final class l0_2 extends a_2 {
  public final MediaItem mediaItem;
  public final DataSource.Factory dataSourceFactory;
  public final F0.b_2 extractorFactory;

  public l0_2(MediaItem mediaItem, DataSource.Factory dataSourceFactory, F0.b_2 extractorFactory,
      n0.s_2 drmSessionManager, C0.i_2 loadErrorHandlingPolicy, int continueLoadingCheckIntervalBytes,
      boolean parseSubtitlesDuringExtraction, Object downloadExecutor) {
    this.mediaItem = mediaItem;
    this.dataSourceFactory = dataSourceFactory;
    this.extractorFactory = extractorFactory;
  }

  @Override
  public void s(TransferListener transferListener) {}

  @Override
  public void w() {}

  @Override
  public MediaItem l() {
    return mediaItem;
  }

  @Override
  public K_2 d(M_2 id, F1.b_2 allocator, long startPositionUs) {
    return new K_2(this, id);
  }

  @Override
  public void u(K_2 period) {}
}

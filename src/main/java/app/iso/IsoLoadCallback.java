package app.iso;

import androidx.media3.exoplayer.upstream.Loader;
import java.io.IOException;

/**
 * The loader callback of IsoMediaSource (kind 4): takes the disc session that IsoLoadable handed
 * over, keeps it and its editions on the source and builds the selected edition. A load or build
 * error is kept on the source for maybeThrowSourceInfoRefreshError().
 */
public final class IsoLoadCallback implements Loader.Callback<IsoLoadable> {
  public final IsoMediaSource source;

  public IsoLoadCallback(IsoMediaSource source, int kind) {
    this.source = source;
  }

  @Override
  public void onLoadCompleted(IsoLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
    DiscSession session = (DiscSession) loadable.pendingLoader.getAndSet(null);
    // Nothing is handed over when the load was cancelled.
    if (session == null) return;
    source.session = session;
    source.preparedTracks = session.streams;
    // The timeline is passed on only for the selected edition, so it is resolved first.
    source.selectedEdition = session.validateTrack(source.selectedEdition);
    try {
      IsoMediaSource.prepareEdition(source, source.selectedEdition, session);
    } catch (IOException e) {
      source.loadError = e;
    }
  }

  @Override
  public void onLoadError(IsoLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
    source.loadError = error;
  }
}

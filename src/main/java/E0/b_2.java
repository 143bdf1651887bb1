package E0;

import C0.n_2;
import C0.r_2;
import app.iso.DiscSession;
import app.iso.IsoLoadable;
import app.iso.IsoMediaSource;
import java.io.IOException;

/**
 * The loader callback of IsoMediaSource (kind 4): takes the disc session that IsoLoadable handed
 * over, keeps it and its editions on the source and builds the selected edition. A load or build
 * error is kept on the source for q().
 */
public final class b_2 implements r_2.Callback {
  public final IsoMediaSource source;

  public b_2(IsoMediaSource source, int kind) {
    this.source = source;
  }

  @Override
  public void onLoadCompleted(n_2 loadable, long elapsedRealtimeMs, long loadDurationMs) {
    DiscSession session = (DiscSession) ((IsoLoadable) loadable).pendingLoader.getAndSet(null);
    // Nothing is handed over when the load was cancelled.
    if (session == null) return;
    source.sacdLoader = session;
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
  public void onLoadError(n_2 loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
    source.loadError = error;
  }
}

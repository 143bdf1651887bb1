/*
 * Stand-in for media3's Loader (engine, not served here): runs one Loadable on its own thread and
 * reports the result to the callback on the Looper of the thread that started it (on the loading
 * thread when that one has none). An error is fatal: no retry, maybeThrowError throws it.
 */
package androidx.media3.exoplayer.upstream;

import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Loader {
  /** What the Loader runs. */
  public interface Loadable {
    void cancelLoad();

    void load() throws IOException;
  }

  public interface Callback<T extends Loadable> {
    void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs);

    void onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount);
  }

  public interface ReleaseCallback {
    void onLoaderReleased();
  }

  private final ExecutorService executor;
  private volatile Loadable current;
  private volatile boolean released;
  private IOException fatalError;

  public Loader(String name) {
    executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ExoPlayer:Loader:" + name));
  }

  public <T extends Loadable> long startLoading(T loadable, Callback<T> callback, int defaultMinRetryCount) {
    Looper looper = Looper.myLooper();
    Handler handler = looper == null ? null : new Handler(looper);
    long start = System.currentTimeMillis();
    current = loadable;
    executor.execute(() -> {
      IOException error = null;
      try {
        loadable.load();
      } catch (IOException e) {
        error = e;
      } catch (RuntimeException e) {
        error = new IOException("Unexpected " + e, e);
      }
      IOException e = error;
      Runnable done = () -> {
        if (released) return;
        current = null;
        long now = System.currentTimeMillis();
        if (e == null) {
          callback.onLoadCompleted(loadable, now, now - start);
        } else {
          fatalError = e;
          callback.onLoadError(loadable, now, now - start, e, 1);
        }
      };
      if (handler == null) done.run(); else handler.post(done);
    });
    return start;
  }

  public void maybeThrowError() throws IOException {
    if (fatalError != null) throw fatalError;
  }

  /** Cancels the current load; the callback hears nothing more. */
  public void release(ReleaseCallback releaseCallback) {
    released = true;
    Loadable loadable = current;
    if (loadable != null) loadable.cancelLoad();
    if (releaseCallback != null) executor.execute(releaseCallback::onLoaderReleased);
    executor.shutdown();
  }
}

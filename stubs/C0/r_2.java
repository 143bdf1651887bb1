/*
 * Stand-in for media3's Loader (engine, not served here): runs one Loadable on its own thread and
 * reports the result to the callback on the Looper of the thread that started it (on the loading
 * thread when that one has none). An error is fatal: no retry, maybeThrowError throws it.
 */
package C0;

import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class r_2 {
  public interface Callback {
    void onLoadCompleted(n_2 loadable, long elapsedRealtimeMs, long loadDurationMs);

    void onLoadError(n_2 loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount);
  }

  private final ExecutorService executor;
  private volatile n_2 current;
  private volatile boolean released;
  private IOException fatalError;

  public r_2(String name) {
    executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ExoPlayer:Loader:" + name));
  }

  /** startLoading */
  public long f(n_2 loadable, Callback callback, int defaultMinRetryCount) {
    Looper looper = Looper.myLooper();
    Handler handler = looper == null ? null : new Handler(looper);
    long start = System.currentTimeMillis();
    current = loadable;
    executor.execute(() -> {
      IOException error = null;
      try {
        loadable.a();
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

  /** maybeThrowError */
  public void b() throws IOException {
    if (fatalError != null) throw fatalError;
  }

  /** release: cancels the current load; the callback hears nothing more. */
  public void e(Runnable releaseCallback) {
    released = true;
    n_2 loadable = current;
    if (loadable != null) loadable.d();
    if (releaseCallback != null) executor.execute(releaseCallback);
    executor.shutdown();
  }
}

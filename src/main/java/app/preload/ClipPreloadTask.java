package app.preload;

import app.files.FileEntry;
import app.titles.TitleSet;

import java.util.concurrent.CountDownLatch;

/**
 * Preloads the extent that starts at byte `start` of the image, among the files the session has
 * looked up, then counts the latch down.
 */
public final class ClipPreloadTask implements Runnable {
  private final TitleSet session;
  private final long start;
  private final CountDownLatch latch;

  public ClipPreloadTask(TitleSet session, long start, CountDownLatch latch) {
    this.session = session;
    this.start = start;
    this.latch = latch;
  }

  @Override
  public void run() {
    try {
      long length = 0;
      for (FileEntry fe : session.fileCache.values()) {
        for (int i = 0; i < fe.extentStarts.length; i++) {
          if (fe.extentStarts[i] == start) length = Math.max(length, fe.extentLengths[i]);
        }
      }
      if (length > 0) session.source.preload(start, start + length);
    } finally {
      latch.countDown();
    }
  }
}

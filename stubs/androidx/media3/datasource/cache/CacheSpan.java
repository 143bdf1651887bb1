/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource.cache;

import java.io.File;

/** The cached copy of one resource (the stand-in caches whole resources), or a hole when file is null. */
public final class CacheSpan implements Comparable<CacheSpan> {
    public final String key;
    public final long length;
    public final boolean isCached;
    public final File file;
    public final long lastTouchTimestamp;

    public CacheSpan(String key, long length, File file, long lastTouchTimestamp) {
        this.key = key;
        this.length = length;
        this.isCached = file != null;
        this.file = file;
        this.lastTouchTimestamp = lastTouchTimestamp;
    }

    @Override
    public int compareTo(CacheSpan other) {
        int c = Long.compare(lastTouchTimestamp, other.lastTouchTimestamp);
        return c != 0 ? c : key.compareTo(other.key);
    }
}

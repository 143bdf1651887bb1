/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource.cache;

/** Decides which spans leave the cache; told of every span added, removed or read. */
public interface CacheEvictor {
    void onStartFile(Cache cache, String key, long position, long length);

    void onSpanAdded(Cache cache, CacheSpan span);

    void onSpanRemoved(Cache cache, CacheSpan span);

    void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan);
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource.cache;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/** A disk cache of resources by key. */
public interface Cache {
    long getCacheSpace();

    Set<String> getKeys();

    void removeResource(String key);

    void removeSpan(CacheSpan span);

    /**
     * The cached copy of key (touched as just read), or a hole span that locks key for writing, or
     * null while another writer holds key.
     */
    CacheSpan startReadWriteNonBlocking(String key, long position, long length);

    void releaseHoleSpan(CacheSpan holeSpan);

    /** A new file to write key's data into, after room is made for length bytes. */
    File startFile(String key, long position, long length) throws IOException;

    /** Adds a file written after {@link #startFile} as key's cached copy. */
    void commitFile(File file, long length) throws IOException;

    void release();
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource.cache;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

/**
 * Serves a resource from the cache when a complete copy is there; otherwise reads the upstream and,
 * for a read of the whole resource, writes what it reads into the cache, committed when the read
 * reaches the end. With FLAG_IGNORE_CACHE_ON_ERROR a cache failure falls back to the upstream.
 */
public final class CacheDataSource implements DataSource {
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    public static final class Factory implements DataSource.Factory {
        private Cache cache;
        private DataSource.Factory upstreamDataSourceFactory;
        private int flags;

        public Factory setCache(Cache value) { cache = value; return this; }

        public Factory setUpstreamDataSourceFactory(DataSource.Factory value) { upstreamDataSourceFactory = value; return this; }

        public Factory setFlags(int value) { flags = value; return this; }

        @Override
        public CacheDataSource createDataSource() {
            // An upstream factory must be set here; media3 allows none and then reads from the
            // cache only.
            return new CacheDataSource(cache, upstreamDataSourceFactory.createDataSource(), flags);
        }
    }

    private final Cache cache;
    private final DataSource upstream;
    private final boolean ignoreCacheOnError;
    private RandomAccessFile cacheFile;
    private CacheSpan holeSpan;
    private File writeFile;
    private OutputStream writeStream;
    private long written;
    private long bytesRemaining;
    private Uri uri;
    private boolean readingUpstream;

    private CacheDataSource(Cache cache, DataSource upstream, int flags) {
        this.cache = cache;
        this.upstream = upstream;
        this.ignoreCacheOnError = (flags & FLAG_IGNORE_CACHE_ON_ERROR) != 0;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        uri = spec.uri;
        String key = spec.key != null ? spec.key : spec.uri.toString();
        CacheSpan span = null;
        try {
            span = cache.startReadWriteNonBlocking(key, spec.position, spec.length);
            if (span != null && span.isCached) {
                if (spec.position > span.length) throw new IOException("Position beyond the cached resource");
                cacheFile = new RandomAccessFile(span.file, "r");
                cacheFile.seek(spec.position);
                long available = span.length - spec.position;
                bytesRemaining = spec.length == C.LENGTH_UNSET ? available : Math.min(spec.length, available);
                return bytesRemaining;
            }
        } catch (IOException | RuntimeException e) {
            closeCacheFile();
            if (!ignoreCacheOnError) throw e instanceof IOException ? (IOException) e : new IOException(e);
            span = null;
        }
        holeSpan = span;
        readingUpstream = true;
        long length = upstream.open(spec);
        // Only a read of the whole resource from position 0 is written to the cache here; media3
        // caches any requested range.
        if (holeSpan != null && spec.position == 0 && spec.length == C.LENGTH_UNSET) {
            try {
                writeFile = cache.startFile(key, 0, length);
                writeStream = new FileOutputStream(writeFile);
                written = 0;
            } catch (IOException | RuntimeException e) {
                onCacheWriteError(e);
            }
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (!readingUpstream) {
            if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
            int n = cacheFile.read(buffer, offset, (int) Math.min(length, bytesRemaining));
            if (n == -1) return C.RESULT_END_OF_INPUT;
            bytesRemaining -= n;
            return n;
        }
        int n = upstream.read(buffer, offset, length);
        if (writeStream == null) return n;
        try {
            if (n == C.RESULT_END_OF_INPUT) {
                writeStream.close();
                writeStream = null;
                cache.commitFile(writeFile, written);
                writeFile = null;
            } else {
                writeStream.write(buffer, offset, n);
                written += n;
            }
        } catch (IOException | RuntimeException e) {
            onCacheWriteError(e);
        }
        return n;
    }

    private void onCacheWriteError(Exception e) throws IOException {
        discardWrite();
        if (!ignoreCacheOnError) throw e instanceof IOException ? (IOException) e : new IOException(e);
    }

    private void discardWrite() {
        try {
            if (writeStream != null) writeStream.close();
        } catch (IOException ignored) {
            // The partial file is deleted below.
        }
        writeStream = null;
        if (writeFile != null) writeFile.delete();
        writeFile = null;
    }

    private void closeCacheFile() throws IOException {
        if (cacheFile != null) cacheFile.close();
        cacheFile = null;
    }

    @Override
    public Uri getUri() {
        return readingUpstream ? upstream.getUri() : uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return readingUpstream ? upstream.getResponseHeaders() : DataSource.super.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        uri = null;
        // A write not yet committed is dropped, so a read closed before the end leaves nothing
        // cached, where media3 commits what its cache sink has written when it is closed.
        discardWrite();
        if (holeSpan != null) cache.releaseHoleSpan(holeSpan);
        holeSpan = null;
        try {
            closeCacheFile();
            if (readingUpstream) upstream.close();
        } finally {
            readingUpstream = false;
        }
    }
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Routes each open by the URI's scheme: file:// and plain paths to a file source, asset:// (and
 * file:///android_asset/) to the app's assets, anything else (http, https) to the base source.
 */
public final class DefaultDataSource implements DataSource {
    public static final class Factory implements DataSource.Factory {
        private final Context context;
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.context = context.getApplicationContext();
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override
        public DefaultDataSource createDataSource() {
            return new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        }
    }

    private final Context context;
    private final DataSource baseDataSource;
    private DataSource current;

    private DefaultDataSource(Context context, DataSource baseDataSource) {
        this.context = context;
        this.baseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        // A second open without a close swaps in a new source and leaves the old one open, where
        // media3 fails a state check.
        String scheme = spec.uri.getScheme();
        String path = spec.uri.getPath();
        // Content, data, rawresource, android.resource and udp URIs, which media3 opens with its
        // own sources, fall through to the base source here.
        if (scheme == null || scheme.equals("file") || scheme.equals("asset")) {
            current = new LocalDataSource(context,
                    "asset".equals(scheme) || path != null && path.startsWith("/android_asset/"));
        } else {
            current = baseDataSource;
        }
        return current.open(spec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return current.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return current == null ? null : current.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return current == null ? DataSource.super.getResponseHeaders() : current.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        if (current == null) return;
        try {
            current.close();
        } finally {
            current = null;
        }
    }

    /** A local file, or an asset of the app. */
    private static final class LocalDataSource implements DataSource {
        private final Context context;
        private final boolean asset;
        private InputStream stream;
        private Uri uri;
        private long bytesRemaining;

        LocalDataSource(Context context, boolean asset) {
            this.context = context;
            this.asset = asset;
        }

        @Override
        public long open(DataSpec spec) throws IOException {
            uri = spec.uri;
            String path = spec.uri.getPath();
            long available;
            try {
                if (asset) {
                    path = path.startsWith("/android_asset/") ? path.substring(15) : path.replaceFirst("^/", "");
                    stream = context.getAssets().open(path);
                    // The value of available() is taken as the asset's length as it is; media3
                    // treats Integer.MAX_VALUE from it as C.LENGTH_UNSET.
                    available = stream.available();
                } else {
                    stream = new FileInputStream(path);
                    available = ((FileInputStream) stream).getChannel().size();
                }
                if (spec.position > available) {
                    throw new DataSourceException("Position beyond the end: " + spec.position, null,
                            PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
                }
                long skip = spec.position;
                while (skip > 0) skip -= stream.skip(skip);
            } catch (DataSourceException e) {
                throw e;
            } catch (FileNotFoundException e) {
                throw new DataSourceException(e.toString(), e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
            } catch (SecurityException e) {
                throw new DataSourceException(e.toString(), e, PlaybackException.ERROR_CODE_IO_NO_PERMISSION);
            } catch (IOException e) {
                throw new DataSourceException(e.toString(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            }
            bytesRemaining = spec.length != C.LENGTH_UNSET ? spec.length : available - spec.position;
            return bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
            int n;
            try {
                n = stream.read(buffer, offset, (int) Math.min(length, bytesRemaining));
            } catch (IOException e) {
                throw new DataSourceException(e.toString(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            }
            if (n == -1) return C.RESULT_END_OF_INPUT;
            bytesRemaining -= n;
            return n;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            uri = null;
            try {
                if (stream != null) stream.close();
            } finally {
                stream = null;
            }
        }
    }
}

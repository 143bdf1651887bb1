/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads over HttpURLConnection: default and per-request headers, a Range for a sub-range, connect
 * and read timeouts, redirects followed (across http/https only when allowed). Connecting fails
 * with ERROR_CODE_IO_NETWORK_CONNECTION_FAILED (or _TIMEOUT), a status outside 2xx with
 * ERROR_CODE_IO_BAD_HTTP_STATUS, a broken read with ERROR_CODE_IO_UNSPECIFIED.
 */
public final class DefaultHttpDataSource implements HttpDataSource {
    private static final int MAX_REDIRECTS = 20;

    public static final class Factory implements DataSource.Factory {
        private final Map<String, String> defaultRequestProperties = new HashMap<>();
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;

        /** Replaces the headers sent with every request of the sources created from now on. */
        public synchronized Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties.clear();
            defaultRequestProperties.putAll(properties);
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean value) { allowCrossProtocolRedirects = value; return this; }

        public Factory setConnectTimeoutMs(int value) { connectTimeoutMs = value; return this; }

        public Factory setReadTimeoutMs(int value) { readTimeoutMs = value; return this; }

        @Override
        public synchronized DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(new HashMap<>(defaultRequestProperties), allowCrossProtocolRedirects,
                    connectTimeoutMs, readTimeoutMs);
        }
    }

    private final Map<String, String> requestProperties;
    private final boolean allowCrossProtocolRedirects;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private HttpURLConnection connection;
    private InputStream stream;
    private DataSpec dataSpec;
    private long bytesToRead;
    private long bytesRead;

    private DefaultHttpDataSource(Map<String, String> requestProperties, boolean allowCrossProtocolRedirects,
            int connectTimeoutMs, int readTimeoutMs) {
        this.requestProperties = requestProperties;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        dataSpec = spec;
        bytesRead = 0;
        int code;
        try {
            URL url = new URL(spec.uri.toString());
            for (int redirects = 0; ; redirects++) {
                connection = connect(url, spec);
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Any status from 300 to 308 that has a Location header is followed here, 304, 305
                // and 306 included; media3 follows only 300, 301, 302, 303, 307 and 308.
                if (code < 300 || code > 308 || location == null) break;
                connection.disconnect();
                URL next = new URL(url, location);
                if (redirects == MAX_REDIRECTS
                        || (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol()))) {
                    throw new HttpDataSourceException("Redirect not followed: " + next, null, spec,
                            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
                }
                url = next;
            }
        } catch (HttpDataSourceException e) {
            throw e;
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to connect: " + e, e, spec, e instanceof SocketTimeoutException
                    ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        // A 416 fails here like any other status; media3 instead treats a 416 for a position at
        // the resource's end, as given by Content-Range, as an open of zero bytes.
        if (code < 200 || code > 299) {
            String message = connection.getResponseMessage();
            closeConnection();
            throw new InvalidResponseCodeException(code, message, spec);
        }
        // A server that ignores the Range header sends the whole resource: skip to the position.
        long skip = code == 200 ? spec.position : 0;
        // Only Content-Length is read here; media3 also takes the length from a Content-Range
        // header.
        long contentLength = connection.getContentLengthLong();
        bytesToRead = spec.length != C.LENGTH_UNSET ? spec.length
                : contentLength == -1 ? C.LENGTH_UNSET : contentLength - skip;
        try {
            stream = connection.getInputStream();
            while (skip > 0) {
                long skipped = stream.skip(skip);
                // A skip that makes no progress fails with ERROR_CODE_IO_UNSPECIFIED below, where
                // media3 reports ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE.
                if (skipped <= 0) throw new IOException("Unexpected end of input");
                skip -= skipped;
            }
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e.toString(), e, spec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
        return bytesToRead;
    }

    private HttpURLConnection connect(URL url, DataSpec spec) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(connectTimeoutMs);
        c.setReadTimeout(readTimeoutMs);
        c.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> e : requestProperties.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : spec.httpRequestHeaders.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
        if (spec.position != 0 || spec.length != C.LENGTH_UNSET) {
            String end = spec.length == C.LENGTH_UNSET ? "" : Long.toString(spec.position + spec.length - 1);
            c.setRequestProperty("Range", "bytes=" + spec.position + "-" + end);
        }
        if (!spec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) c.setRequestProperty("Accept-Encoding", "identity");
        c.connect();
        return c;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (bytesToRead != C.LENGTH_UNSET) {
            if (bytesRead == bytesToRead) return C.RESULT_END_OF_INPUT;
            length = (int) Math.min(length, bytesToRead - bytesRead);
        }
        int n;
        try {
            n = stream.read(buffer, offset, length);
        } catch (IOException e) {
            throw new HttpDataSourceException(e.toString(), e, dataSpec, e instanceof SocketTimeoutException
                    ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    : PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
        if (n == -1) return C.RESULT_END_OF_INPUT;
        bytesRead += n;
        return n;
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        if (connection == null) return java.util.Collections.emptyMap();
        Map<String, List<String>> headers = new HashMap<>(connection.getHeaderFields());
        headers.remove(null);
        return headers;
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
            throw new HttpDataSourceException(e.toString(), e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        } finally {
            stream = null;
            closeConnection();
        }
    }

    private void closeConnection() {
        if (connection != null) connection.disconnect();
        connection = null;
    }
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import java.util.Collections;
import java.util.Map;

public final class DataSpec {
    public static final int HTTP_METHOD_GET = 1;
    public static final int FLAG_ALLOW_GZIP = 1;

    public final Uri uri;
    public final int httpMethod;
    public final Map<String, String> httpRequestHeaders;
    public final long position;
    public final long length;
    public final String key;
    public final int flags;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET);
    }

    public DataSpec(Uri uri, long position, long length) {
        this(uri, HTTP_METHOD_GET, Collections.emptyMap(), position, length, null, 0);
    }

    private DataSpec(Uri uri, int httpMethod, Map<String, String> headers, long position, long length, String key,
            int flags) {
        this.uri = uri;
        this.httpMethod = httpMethod;
        this.httpRequestHeaders = Collections.unmodifiableMap(headers);
        this.position = position;
        this.length = length;
        this.key = key;
        this.flags = flags;
    }

    public boolean isFlagSet(int flag) {
        return (flags & flag) == flag;
    }

    public Builder buildUpon() {
        return new Builder().setUri(uri).setHttpRequestHeaders(httpRequestHeaders).setPosition(position)
                .setLength(length).setKey(key).setFlags(flags);
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + ", " + key + ", " + flags + "]";
    }

    public static final class Builder {
        private Uri uri;
        private Map<String, String> headers = Collections.emptyMap();
        private long position;
        private long length = C.LENGTH_UNSET;
        private String key;
        private int flags;

        public Builder setUri(Uri value) { uri = value; return this; }

        public Builder setUri(String value) { uri = Uri.parse(value); return this; }

        public Builder setHttpRequestHeaders(Map<String, String> value) { headers = value; return this; }

        public Builder setPosition(long value) { position = value; return this; }

        public Builder setLength(long value) { length = value; return this; }

        public Builder setKey(String value) { key = value; return this; }

        public Builder setFlags(int value) { flags = value; return this; }

        public DataSpec build() {
            return new DataSpec(uri, HTTP_METHOD_GET, headers, position, length, key, flags);
        }
    }
}

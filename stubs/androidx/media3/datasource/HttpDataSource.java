/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource;

import androidx.media3.common.PlaybackException;

/** A data source that reads over HTTP. */
public interface HttpDataSource extends DataSource {
    class HttpDataSourceException extends DataSourceException {
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, Throwable cause, DataSpec dataSpec, int reason) {
            super(message, cause, reason);
            this.dataSpec = dataSpec;
        }
    }

    /** The server answered with a status outside 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String responseMessage, DataSpec dataSpec) {
            super("Response code: " + responseCode + (responseMessage == null ? "" : " " + responseMessage), null,
                    dataSpec, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            this.responseCode = responseCode;
        }
    }
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.datasource;

import java.io.IOException;

/** A data source failure; reason is the PlaybackException error code it maps to. */
public class DataSourceException extends IOException {
    public final int reason;

    public DataSourceException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }
}

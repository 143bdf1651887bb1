/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

import java.io.IOException;

public interface DataReader {
    /** Reads up to length bytes; returns the count read, or C.RESULT_END_OF_INPUT. */
    int read(byte[] buffer, int offset, int length) throws IOException;
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.extractor;

import java.io.IOException;

/** Reads and peeks bytes of a stream; peeked bytes are read again after resetPeekPosition(). */
public interface ExtractorInput {
    int read(byte[] target, int offset, int length) throws IOException;

    boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;

    void readFully(byte[] target, int offset, int length) throws IOException;

    int skip(int length) throws IOException;

    void skipFully(int length) throws IOException;

    int peek(byte[] target, int offset, int length) throws IOException;

    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput) throws IOException;

    void resetPeekPosition();
}

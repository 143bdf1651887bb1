/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.extractor;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/** An ExtractorInput over a DataReader; peeked bytes are buffered until they are read. */
public final class DefaultExtractorInput implements ExtractorInput {
    private final DataReader dataReader;
    private final byte[] scratch = new byte[4096];
    private byte[] peekBuffer = new byte[65536];
    private int peekBufferPosition;
    private int peekBufferLength;

    /**
     * Unlike media3, whose constructor also takes the stream's start position and length and which
     * reports the read and peek positions, this stub takes only the reader and keeps no stream
     * position.
     */
    public DefaultExtractorInput(DataReader dataReader) {
        this.dataReader = dataReader;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        int bytesRead = readFromPeekBuffer(target, offset, length);
        if (bytesRead == 0) {
            bytesRead = readFromUpstream(target, offset, length, 0, true);
        }
        return bytesRead;
    }

    @Override
    public boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException {
        int bytesRead = readFromPeekBuffer(target, offset, length);
        while (bytesRead < length && bytesRead != C.RESULT_END_OF_INPUT) {
            bytesRead = readFromUpstream(target, offset, length, bytesRead, allowEndOfInput);
        }
        return bytesRead != C.RESULT_END_OF_INPUT;
    }

    @Override
    public void readFully(byte[] target, int offset, int length) throws IOException {
        readFully(target, offset, length, false);
    }

    @Override
    public int skip(int length) throws IOException {
        int bytesSkipped = readFromPeekBuffer(null, 0, length);
        if (bytesSkipped == 0) {
            bytesSkipped = readFromUpstream(scratch, 0, Math.min(length, scratch.length), 0, true);
        }
        return bytesSkipped;
    }

    @Override
    public void skipFully(int length) throws IOException {
        int bytesSkipped = readFromPeekBuffer(null, 0, length);
        while (bytesSkipped < length) {
            bytesSkipped += readFromUpstream(scratch, 0, Math.min(length - bytesSkipped, scratch.length), 0, false);
        }
    }

    @Override
    public int peek(byte[] target, int offset, int length) throws IOException {
        ensureSpaceForPeek(length);
        int bytesPeeked = Math.min(peekBufferLength - peekBufferPosition, length);
        if (bytesPeeked == 0) {
            bytesPeeked = readFromUpstream(peekBuffer, peekBufferPosition, length, 0, true);
            if (bytesPeeked == C.RESULT_END_OF_INPUT) {
                return C.RESULT_END_OF_INPUT;
            }
            peekBufferLength += bytesPeeked;
        }
        System.arraycopy(peekBuffer, peekBufferPosition, target, offset, bytesPeeked);
        peekBufferPosition += bytesPeeked;
        return bytesPeeked;
    }

    @Override
    public boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput)
            throws IOException {
        ensureSpaceForPeek(length);
        int bytesPeeked = peekBufferLength - peekBufferPosition;
        while (bytesPeeked < length) {
            bytesPeeked = readFromUpstream(peekBuffer, peekBufferPosition, length, bytesPeeked, allowEndOfInput);
            if (bytesPeeked == C.RESULT_END_OF_INPUT) {
                return false;
            }
            peekBufferLength = peekBufferPosition + bytesPeeked;
        }
        System.arraycopy(peekBuffer, peekBufferPosition, target, offset, length);
        peekBufferPosition += length;
        return true;
    }

    @Override
    public void resetPeekPosition() {
        peekBufferPosition = 0;
    }

    private void ensureSpaceForPeek(int length) {
        int required = peekBufferPosition + length;
        if (required > peekBuffer.length) {
            peekBuffer = Arrays.copyOf(peekBuffer, Math.max(required, peekBuffer.length * 2));
        }
    }

    /** Takes up to length bytes from the peek buffer (copied to target unless it is null). */
    private int readFromPeekBuffer(byte[] target, int offset, int length) {
        int bytesRead = Math.min(peekBufferLength, length);
        if (target != null) {
            System.arraycopy(peekBuffer, 0, target, offset, bytesRead);
        }
        peekBufferLength -= bytesRead;
        peekBufferPosition = 0;
        System.arraycopy(peekBuffer, bytesRead, peekBuffer, 0, peekBufferLength);
        return bytesRead;
    }

    /**
     * Reads into target after the bytesAlreadyRead bytes at offset. Returns the new total, or
     * RESULT_END_OF_INPUT at the end when nothing was read and that is allowed; else an early end
     * throws EOFException.
     */
    private int readFromUpstream(byte[] target, int offset, int length, int bytesAlreadyRead,
            boolean allowEndOfInput) throws IOException {
        // Unlike media3, which throws InterruptedIOException here when the calling thread has been
        // interrupted, this stub does not check for interruption before reading upstream.
        int bytesRead = dataReader.read(target, offset + bytesAlreadyRead, length - bytesAlreadyRead);
        if (bytesRead == C.RESULT_END_OF_INPUT) {
            if (bytesAlreadyRead == 0 && allowEndOfInput) {
                return C.RESULT_END_OF_INPUT;
            }
            throw new EOFException();
        }
        return bytesAlreadyRead + bytesRead;
    }
}

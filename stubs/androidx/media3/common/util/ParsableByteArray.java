/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common.util;

import java.nio.charset.Charset;

/** A byte array read big-endian from position up to limit. */
public final class ParsableByteArray {
    /**
     * Public fields here, which callers can read and write directly; media3 keeps data, position
     * and limit private, reached only through getData(), getPosition(), setPosition(), limit() and
     * setLimit().
     */
    public byte[] data;
    public int position;
    public int limit;

    public ParsableByteArray(int limit) {
        this(new byte[limit], limit);
    }

    public ParsableByteArray(byte[] data) {
        this(data, data.length);
    }

    public ParsableByteArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    public void reset(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        position = 0;
    }

    public byte[] getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    public int limit() {
        return limit;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void setPosition(int position) {
        if (position < 0 || position > limit) throw new IllegalArgumentException("position " + position);
        this.position = position;
    }

    public void setLimit(int limit) {
        if (limit < 0 || limit > data.length) throw new IllegalArgumentException("limit " + limit);
        this.limit = limit;
    }

    public void skipBytes(int length) {
        setPosition(position + length);
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    public int readInt() {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    public long readUnsignedInt() {
        return readInt() & 0xFFFFFFFFL;
    }

    public long readLong() {
        return (long) readInt() << 32 | readUnsignedInt();
    }

    public String readString(int length, Charset charset) {
        String value = new String(data, position, length, charset);
        position += length;
        return value;
    }

    // The names and argument orders some callers use for the members above.
    public int a() {
        return bytesLeft();
    }

    public int B() {
        return readUnsignedByte();
    }

    public int I() {
        return readUnsignedShort();
    }

    public long D() {
        return readUnsignedInt();
    }

    public void P(int length) {
        skipBytes(length);
    }

    public void O(int position) {
        setPosition(position);
    }

    public void N(int limit) {
        setLimit(limit);
    }

    public void M(byte[] data, int limit) {
        reset(data, limit);
    }

    public void replaceData(byte[] data, int limit) {
        reset(data, limit);
    }

    public void copyTo(int offset, int length, byte[] buffer) {
        readBytes(buffer, offset, length);
    }

    public String readString(Charset charset, int length) {
        return readString(length, charset);
    }
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.container;

import java.io.ByteArrayOutputStream;

/** Reads bits of a NAL unit's payload, leaving out its emulation prevention bytes (00 00 03). */
public final class ParsableNalUnitBitArray {
    private final byte[] data;
    private int bitPosition;

    /** Reads data[offset..limit). */
    public ParsableNalUnitBitArray(byte[] data, int offset, int limit) {
        ByteArrayOutputStream unescaped = new ByteArrayOutputStream(limit - offset);
        int zeros = 0;
        for (int i = offset; i < limit; i++) {
            if (zeros >= 2 && data[i] == 3) {
                zeros = 0;
                continue;
            }
            zeros = data[i] == 0 ? zeros + 1 : 0;
            unescaped.write(data[i]);
        }
        this.data = unescaped.toByteArray();
    }

    public void skipBits(int numBits) {
        bitPosition += numBits;
    }

    public boolean readBit() {
        boolean bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7)) & 1) != 0;
        bitPosition++;
        return bit;
    }

    /** Whether a whole Exp-Golomb code lies ahead: its leading zeros, the one and as many bits. */
    public boolean canReadExpGolombCodedNum() {
        int bits = data.length * 8;
        int zeros = 0;
        int position = bitPosition;
        while (position < bits && (data[position >> 3] >> (7 - (position & 7)) & 1) == 0) {
            zeros++;
            position++;
        }
        return position < bits && position + 1 + zeros <= bits;
    }

    public int readUnsignedExpGolombCodedInt() {
        int zeros = 0;
        while (!readBit()) {
            zeros++;
        }
        int value = 0;
        for (int i = 0; i < zeros; i++) {
            value = value << 1 | (readBit() ? 1 : 0);
        }
        return (1 << zeros) - 1 + value;
    }

    // The names some callers use for the members above.
    public void r(int numBits) {
        skipBits(numBits);
    }

    public boolean h() {
        return canReadExpGolombCodedNum();
    }

    public int l() {
        return readUnsignedExpGolombCodedInt();
    }
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.container;

/**
 * Reads bits of a NAL unit's payload in place, stepping over its emulation prevention bytes (the 03
 * of 00 00 03).
 */
public final class ParsableNalUnitBitArray {
    private final byte[] data;
    private final int offset;
    private final int limit;
    private int byteOffset;
    private int bitOffset;

    /** Reads data[offset..limit). */
    public ParsableNalUnitBitArray(byte[] data, int offset, int limit) {
        this.data = data;
        this.offset = offset;
        this.limit = limit;
        byteOffset = offset;
    }

    public void skipBits(int numBits) {
        for (int i = 0; i < numBits; i++) {
            advanceBit();
        }
    }

    public boolean readBit() {
        boolean bit = (data[byteOffset] >> (7 - bitOffset) & 1) != 0;
        advanceBit();
        return bit;
    }

    /** Whether a whole Exp-Golomb code lies ahead: its leading zeros, the one and as many bits. */
    public boolean canReadExpGolombCodedNum() {
        int oldByteOffset = byteOffset;
        int oldBitOffset = bitOffset;
        int zeros = 0;
        boolean one = false;
        while (byteOffset < limit && !(one = readBit())) {
            zeros++;
        }
        skipBits(zeros);
        // The code fits when its last bit is at most the payload's last.
        boolean canRead = one && (byteOffset < limit || byteOffset == limit && bitOffset == 0);
        byteOffset = oldByteOffset;
        bitOffset = oldBitOffset;
        return canRead;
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

    /** Moves one bit on; a byte 03 after two zero bytes of the payload is stepped over. */
    private void advanceBit() {
        if (++bitOffset == 8) {
            bitOffset = 0;
            byteOffset++;
            if (byteOffset < limit && byteOffset - 2 >= offset && data[byteOffset] == 3
                    && data[byteOffset - 1] == 0 && data[byteOffset - 2] == 0) {
                byteOffset++;
            }
        }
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

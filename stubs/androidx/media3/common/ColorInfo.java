/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

public final class ColorInfo {
    public final int colorSpace;
    public final int colorRange;
    public final int colorTransfer;
    public final byte[] hdrStaticInfo;

    private ColorInfo(Builder b) {
        colorSpace = b.colorSpace;
        colorRange = b.colorRange;
        colorTransfer = b.colorTransfer;
        hdrStaticInfo = b.hdrStaticInfo;
    }

    public Builder buildUpon() {
        return new Builder().setColorSpace(colorSpace).setColorRange(colorRange).setColorTransfer(colorTransfer)
                .setHdrStaticInfo(hdrStaticInfo);
    }

    public static final class Builder {
        public int colorSpace = Format.NO_VALUE;
        public int colorRange = Format.NO_VALUE;
        public int colorTransfer = Format.NO_VALUE;
        private byte[] hdrStaticInfo;

        public Builder setColorSpace(int value) { colorSpace = value; return this; }

        public Builder setColorRange(int value) { colorRange = value; return this; }

        public Builder setColorTransfer(int value) { colorTransfer = value; return this; }

        public Builder setHdrStaticInfo(byte[] value) { hdrStaticInfo = value; return this; }

        public ColorInfo build() { return new ColorInfo(this); }
    }
}

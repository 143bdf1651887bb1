/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

/**
 * equals is not overridden, so two instances with the same values are unequal here; media3's
 * ColorInfo compares them by value.
 */
public final class ColorInfo {
    public final int colorSpace;
    public final int colorRange;
    public final int colorTransfer;

    private ColorInfo(Builder b) {
        colorSpace = b.colorSpace;
        colorRange = b.colorRange;
        colorTransfer = b.colorTransfer;
    }

    public Builder buildUpon() {
        return new Builder().setColorSpace(colorSpace).setColorRange(colorRange).setColorTransfer(colorTransfer);
    }

    public static final class Builder {
        public int colorSpace = Format.NO_VALUE;
        public int colorRange = Format.NO_VALUE;
        public int colorTransfer = Format.NO_VALUE;

        public Builder setColorSpace(int value) { colorSpace = value; return this; }

        public Builder setColorRange(int value) { colorRange = value; return this; }

        public Builder setColorTransfer(int value) { colorTransfer = value; return this; }

        public ColorInfo build() { return new ColorInfo(this); }
    }
}

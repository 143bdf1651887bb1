/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Format {
    public static final int NO_VALUE = -1;
    public static final long OFFSET_SAMPLE_RELATIVE = Long.MAX_VALUE;

    public final String id;
    public final String label;
    public final String language;
    public final int selectionFlags;
    public final int roleFlags;
    public final int averageBitrate;
    public final int peakBitrate;
    public final int bitrate;
    public final String codecs;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final int maxInputSize;
    public final List<byte[]> initializationData;
    public final long subsampleOffsetUs;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int rotationDegrees;
    public final float pixelWidthHeightRatio;
    public final ColorInfo colorInfo;
    public final int channelCount;
    public final int sampleRate;
    public final int pcmEncoding;
    public final int accessibilityChannel;

    public Format(Builder b) {
        id = b.id;
        label = b.label;
        language = b.language;
        selectionFlags = b.selectionFlags;
        roleFlags = b.roleFlags;
        averageBitrate = b.averageBitrate;
        peakBitrate = b.peakBitrate;
        bitrate = peakBitrate != NO_VALUE ? peakBitrate : averageBitrate;
        codecs = b.codecs;
        containerMimeType = b.containerMimeType;
        sampleMimeType = b.sampleMimeType;
        maxInputSize = b.maxInputSize;
        initializationData = b.initializationData == null ? Collections.emptyList() : b.initializationData;
        subsampleOffsetUs = b.subsampleOffsetUs;
        width = b.width;
        height = b.height;
        frameRate = b.frameRate;
        rotationDegrees = b.rotationDegrees;
        pixelWidthHeightRatio = b.pixelWidthHeightRatio;
        colorInfo = b.colorInfo;
        channelCount = b.channelCount;
        sampleRate = b.sampleRate;
        pcmEncoding = b.pcmEncoding;
        accessibilityChannel = b.accessibilityChannel;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Format)) return false;
        Format o = (Format) obj;
        if (initializationData.size() != o.initializationData.size()) return false;
        for (int i = 0; i < initializationData.size(); i++) {
            if (!java.util.Arrays.equals(initializationData.get(i), o.initializationData.get(i))) return false;
        }
        return selectionFlags == o.selectionFlags && roleFlags == o.roleFlags && averageBitrate == o.averageBitrate
                && peakBitrate == o.peakBitrate && maxInputSize == o.maxInputSize && subsampleOffsetUs == o.subsampleOffsetUs
                && width == o.width && height == o.height && frameRate == o.frameRate
                && rotationDegrees == o.rotationDegrees && pixelWidthHeightRatio == o.pixelWidthHeightRatio
                && channelCount == o.channelCount && sampleRate == o.sampleRate && pcmEncoding == o.pcmEncoding
                && accessibilityChannel == o.accessibilityChannel && java.util.Objects.equals(id, o.id)
                && java.util.Objects.equals(label, o.label) && java.util.Objects.equals(language, o.language)
                && java.util.Objects.equals(codecs, o.codecs) && java.util.Objects.equals(containerMimeType, o.containerMimeType)
                && java.util.Objects.equals(sampleMimeType, o.sampleMimeType) && java.util.Objects.equals(colorInfo, o.colorInfo);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, language, containerMimeType, sampleMimeType, codecs, width, height, channelCount, sampleRate);
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + containerMimeType + ", " + sampleMimeType + ", " + codecs
                + ", " + bitrate + ", " + language + ", [" + width + ", " + height + ", " + frameRate + "], ["
                + channelCount + ", " + sampleRate + "])";
    }

    public static final class Builder {
        public String id;
        public String label;
        public String language;
        public int selectionFlags;
        public int roleFlags;
        public int averageBitrate = NO_VALUE;
        public int peakBitrate = NO_VALUE;
        public String codecs;
        public String containerMimeType;
        public String sampleMimeType;
        public int maxInputSize = NO_VALUE;
        public List<byte[]> initializationData;
        public long subsampleOffsetUs = OFFSET_SAMPLE_RELATIVE;
        public int width = NO_VALUE;
        public int height = NO_VALUE;
        public float frameRate = NO_VALUE;
        public int rotationDegrees;
        public float pixelWidthHeightRatio = 1f;
        public ColorInfo colorInfo;
        public int channelCount = NO_VALUE;
        public int sampleRate = NO_VALUE;
        public int pcmEncoding = NO_VALUE;
        public int accessibilityChannel = NO_VALUE;

        public Builder() {}

        private Builder(Format f) {
            id = f.id;
            label = f.label;
            language = f.language;
            selectionFlags = f.selectionFlags;
            roleFlags = f.roleFlags;
            averageBitrate = f.averageBitrate;
            peakBitrate = f.peakBitrate;
            codecs = f.codecs;
            containerMimeType = f.containerMimeType;
            sampleMimeType = f.sampleMimeType;
            maxInputSize = f.maxInputSize;
            initializationData = f.initializationData;
            subsampleOffsetUs = f.subsampleOffsetUs;
            width = f.width;
            height = f.height;
            frameRate = f.frameRate;
            rotationDegrees = f.rotationDegrees;
            pixelWidthHeightRatio = f.pixelWidthHeightRatio;
            colorInfo = f.colorInfo;
            channelCount = f.channelCount;
            sampleRate = f.sampleRate;
            pcmEncoding = f.pcmEncoding;
            accessibilityChannel = f.accessibilityChannel;
        }

        public Builder setId(String value) { id = value; return this; }

        public Builder setId(int value) { id = Integer.toString(value); return this; }

        public Builder setLabel(String value) { label = value; return this; }

        public Builder setLanguage(String value) { language = value; return this; }

        public Builder setSelectionFlags(int value) { selectionFlags = value; return this; }

        public Builder setRoleFlags(int value) { roleFlags = value; return this; }

        public Builder setAverageBitrate(int value) { averageBitrate = value; return this; }

        public Builder setPeakBitrate(int value) { peakBitrate = value; return this; }

        public Builder setCodecs(String value) { codecs = value; return this; }

        public Builder setContainerMimeType(String value) { containerMimeType = value; return this; }

        public Builder setSampleMimeType(String value) { sampleMimeType = value; return this; }

        public Builder setMaxInputSize(int value) { maxInputSize = value; return this; }

        public Builder setInitializationData(List<byte[]> value) { initializationData = value; return this; }

        public Builder setSubsampleOffsetUs(long value) { subsampleOffsetUs = value; return this; }

        public Builder setWidth(int value) { width = value; return this; }

        public Builder setHeight(int value) { height = value; return this; }

        public Builder setFrameRate(float value) { frameRate = value; return this; }

        public Builder setRotationDegrees(int value) { rotationDegrees = value; return this; }

        public Builder setPixelWidthHeightRatio(float value) { pixelWidthHeightRatio = value; return this; }

        public Builder setColorInfo(ColorInfo value) { colorInfo = value; return this; }

        public Builder setChannelCount(int value) { channelCount = value; return this; }

        public Builder setSampleRate(int value) { sampleRate = value; return this; }

        public Builder setPcmEncoding(int value) { pcmEncoding = value; return this; }

        public Builder setAccessibilityChannel(int value) { accessibilityChannel = value; return this; }

        public Format build() { return new Format(this); }
    }
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Format {
    public static final int NO_VALUE = -1;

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
    public final List<byte[]> initializationData;
    public final int width;
    public final int height;
    public final ColorInfo colorInfo;
    public final int channelCount;
    public final int sampleRate;

    public Format(Builder b) {
        id = b.id;
        label = b.label;
        // The language is kept exactly as given, while media3's Format normalizes the language tag
        // it is built with, for instance to lower case.
        language = b.language;
        selectionFlags = b.selectionFlags;
        roleFlags = b.roleFlags;
        averageBitrate = b.averageBitrate;
        peakBitrate = b.peakBitrate;
        bitrate = peakBitrate != NO_VALUE ? peakBitrate : averageBitrate;
        codecs = b.codecs;
        containerMimeType = b.containerMimeType;
        sampleMimeType = b.sampleMimeType;
        initializationData = b.initializationData == null ? Collections.emptyList() : b.initializationData;
        width = b.width;
        height = b.height;
        colorInfo = b.colorInfo;
        channelCount = b.channelCount;
        sampleRate = b.sampleRate;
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
                && peakBitrate == o.peakBitrate && width == o.width && height == o.height
                && channelCount == o.channelCount && sampleRate == o.sampleRate && java.util.Objects.equals(id, o.id)
                && java.util.Objects.equals(label, o.label) && java.util.Objects.equals(language, o.language)
                && java.util.Objects.equals(codecs, o.codecs) && java.util.Objects.equals(containerMimeType, o.containerMimeType)
                && java.util.Objects.equals(sampleMimeType, o.sampleMimeType) && java.util.Objects.equals(colorInfo, o.colorInfo);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, language, containerMimeType, sampleMimeType, codecs, width, height, channelCount, sampleRate);
    }

    /**
     * Unlike media3's toString, this leaves out the frame rate and colour info that media3 prints
     * after the width and height.
     */
    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + containerMimeType + ", " + sampleMimeType + ", " + codecs
                + ", " + bitrate + ", " + language + ", [" + width + ", " + height + "], ["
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
        public List<byte[]> initializationData;
        public int width = NO_VALUE;
        public int height = NO_VALUE;
        public ColorInfo colorInfo;
        public int channelCount = NO_VALUE;
        public int sampleRate = NO_VALUE;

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
            initializationData = f.initializationData;
            width = f.width;
            height = f.height;
            colorInfo = f.colorInfo;
            channelCount = f.channelCount;
            sampleRate = f.sampleRate;
        }

        public Builder setId(String value) { id = value; return this; }

        public Builder setId(int value) { id = Integer.toString(value); return this; }

        public Builder setLabel(String value) { label = value; return this; }

        public Builder setLanguage(String value) { language = value; return this; }

        public Builder setSelectionFlags(int value) { selectionFlags = value; return this; }

        public Builder setRoleFlags(int value) { roleFlags = value; return this; }

        public Builder setCodecs(String value) { codecs = value; return this; }

        public Builder setContainerMimeType(String value) { containerMimeType = value; return this; }

        public Builder setSampleMimeType(String value) { sampleMimeType = value; return this; }

        public Builder setInitializationData(List<byte[]> value) { initializationData = value; return this; }

        public Builder setColorInfo(ColorInfo value) { colorInfo = value; return this; }

        public Builder setChannelCount(int value) { channelCount = value; return this; }

        public Builder setSampleRate(int value) { sampleRate = value; return this; }

        public Format build() { return new Format(this); }
    }
}

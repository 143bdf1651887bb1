/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

import android.net.Uri;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;

    private MediaItem(LocalConfiguration localConfiguration) {
        this.localConfiguration = localConfiguration;
    }

    /**
     * Keeps only localConfiguration: mediaId, the clipping and live settings, mediaMetadata and
     * requestMetadata are dropped, while media3's MediaItem stores each of them.
     */
    public MediaItem(String mediaId, ClippingProperties clippingConfiguration, LocalConfiguration localConfiguration,
            LiveConfiguration liveConfiguration, MediaMetadata mediaMetadata, RequestMetadata requestMetadata) {
        this(localConfiguration);
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();

        public Builder setUri(String value) { return setUri(value == null ? null : Uri.parse(value)); }

        public Builder setUri(Uri value) { uri = value; return this; }

        public Builder setMimeType(String value) { mimeType = value; return this; }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> value) {
            // A null list becomes empty here, whereas media3 copies the list into an ImmutableList
            // and so throws on null.
            subtitleConfigurations = value == null ? Collections.emptyList() : value;
            return this;
        }

        public MediaItem build() {
            // The subtitle list is wrapped, not copied, so later edits to the caller's list show
            // through, while media3 takes a copy.
            LocalConfiguration local = uri == null ? null
                    : new LocalConfiguration(uri, mimeType, Collections.unmodifiableList(subtitleConfigurations));
            return new MediaItem(local);
        }
    }

    public static class ClippingConfiguration {
        /** No clipping. */
        public static final class Builder {}
    }

    public static final class ClippingProperties extends ClippingConfiguration {
        public ClippingProperties(ClippingConfiguration.Builder builder) {}
    }

    public static final class DrmConfiguration {
        public static final class Builder {
            public UUID scheme;
        }

        public DrmConfiguration(Builder builder) {}
    }

    public static final class LiveConfiguration {
        public static final class Builder {}

        public LiveConfiguration(Builder builder) {}
    }

    public static final class RequestMetadata {
        public static final RequestMetadata EMPTY = new RequestMetadata();
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final List<SubtitleConfiguration> subtitleConfigurations;
        public final String customCacheKey;

        public LocalConfiguration(Uri uri, String mimeType, List<SubtitleConfiguration> subtitleConfigurations) {
            this(uri, mimeType, null, Collections.emptyList(), null, subtitleConfigurations, C.TIME_UNSET);
        }

        /**
         * drmConfiguration, streamKeys and imageDurationMs are ignored here, unlike media3, which
         * keeps each in a field.
         */
        public LocalConfiguration(Uri uri, String mimeType, DrmConfiguration drmConfiguration, List<?> streamKeys,
                String customCacheKey, List<SubtitleConfiguration> subtitleConfigurations, long imageDurationMs) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.subtitleConfigurations = subtitleConfigurations;
            this.customCacheKey = customCacheKey;
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final int selectionFlags;
        public final int roleFlags;
        public final String label;
        public final String id;

        private SubtitleConfiguration(Builder b) {
            uri = b.uri;
            mimeType = b.mimeType;
            language = b.language;
            selectionFlags = b.selectionFlags;
            roleFlags = b.roleFlags;
            label = b.label;
            id = b.id;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private String language;
            private int selectionFlags;
            private int roleFlags;
            private String label;
            private String id;

            public Builder(Uri uri) { this.uri = uri; }

            public Builder setMimeType(String value) { mimeType = value; return this; }

            public Builder setLanguage(String value) { language = value; return this; }

            public Builder setSelectionFlags(int value) { selectionFlags = value; return this; }

            public Builder setRoleFlags(int value) { roleFlags = value; return this; }

            public Builder setLabel(String value) { label = value; return this; }

            public Builder setId(String value) { id = value; return this; }

            public SubtitleConfiguration build() { return new SubtitleConfiguration(this); }
        }
    }
}

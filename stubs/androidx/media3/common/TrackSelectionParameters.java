/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What the track selector should select: overrides per group, disabled track types, preferences. */
public class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder(null).build();

    public final Map<TrackGroup, TrackSelectionOverride> overrides;
    public final Set<Integer> disabledTrackTypes;
    public final List<String> preferredAudioMimeTypes;

    /**
     * No equals is defined, so two parameter sets with the same contents compare unequal here,
     * unlike media3, which compares them field by field.
     */
    protected TrackSelectionParameters(Builder b) {
        overrides = Collections.unmodifiableMap(new LinkedHashMap<>(b.overrides));
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(b.disabledTrackTypes));
        preferredAudioMimeTypes = b.preferredAudioMimeTypes;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public static class Builder {
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private List<String> preferredAudioMimeTypes = Collections.emptyList();

        protected Builder(TrackSelectionParameters from) {
            if (from == null) return;
            overrides.putAll(from.overrides);
            disabledTrackTypes.addAll(from.disabledTrackTypes);
            preferredAudioMimeTypes = from.preferredAudioMimeTypes;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType);
            else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            overrides.values().removeIf(o -> o.getType() == trackType);
            return this;
        }

        public Builder addOverride(TrackSelectionOverride override) {
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder setPreferredAudioMimeTypes(String... mimeTypes) {
            preferredAudioMimeTypes = Collections.unmodifiableList(Arrays.asList(mimeTypes));
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}

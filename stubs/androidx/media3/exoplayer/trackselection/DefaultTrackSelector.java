/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.exoplayer.trackselection;

import android.content.Context;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Selects at most one group per track type: an override wins, a disabled type selects nothing,
 * otherwise the first track of the first group (text: the first track flagged default or forced).
 */
public class DefaultTrackSelector {
    /** Told when selections must be made again. */
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    /** Audio mode set by the app (field name of the modified media3). */
    public B0.e_2 l;
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    private InvalidationListener listener;

    public DefaultTrackSelector(Context context) {}

    public void init(InvalidationListener listener) {
        this.listener = listener;
    }

    /** Asks for new selections (the modified media3's invalidation; the argument is unused). */
    public void a(Object unused) {
        if (listener != null) listener.onTrackSelectionsInvalidated();
    }

    public TrackSelectionParameters getParameters() {
        return parameters;
    }

    public void setParameters(TrackSelectionParameters value) {
        boolean changed = !value.overrides.equals(parameters.overrides)
                || !value.disabledTrackTypes.equals(parameters.disabledTrackTypes);
        parameters = value;
        if (changed) a(null);
    }

    public void setParameters(Parameters.Builder builder) {
        setParameters(builder.build());
    }

    public Parameters.Builder buildUponParameters() {
        return new Parameters.Builder(parameters);
    }

    public Tracks selectTracks(List<TrackGroup> groups) {
        Set<Integer> typesDone = new HashSet<>();
        for (TrackSelectionOverride o : parameters.overrides.values()) {
            if (groups.contains(o.mediaTrackGroup)) typesDone.add(o.getType());
        }
        List<Tracks.Group> out = new ArrayList<>();
        for (TrackGroup group : groups) {
            boolean[] selected = new boolean[group.length];
            TrackSelectionOverride override = parameters.overrides.get(group);
            boolean disabled = parameters.disabledTrackTypes.contains(group.type);
            if (!disabled && override != null) {
                for (int i : override.trackIndices) if (i < group.length) selected[i] = true;
            } else if (!disabled && !typesDone.contains(group.type)) {
                int pick = defaultTrack(group);
                if (pick >= 0) {
                    selected[pick] = true;
                    typesDone.add(group.type);
                }
            }
            int[] support = new int[group.length];
            Arrays.fill(support, C.FORMAT_HANDLED);
            out.add(new Tracks.Group(group, false, support, selected));
        }
        return new Tracks(out);
    }

    private static int defaultTrack(TrackGroup group) {
        if (group.type != C.TRACK_TYPE_TEXT) return group.length > 0 ? 0 : -1;
        for (int i = 0; i < group.length; i++) {
            Format f = group.getFormat(i);
            if ((f.selectionFlags & (C.SELECTION_FLAG_DEFAULT | C.SELECTION_FLAG_FORCED)) != 0) return i;
        }
        return -1;
    }

    public static final class Parameters {
        private Parameters() {}

        public static final class Builder extends TrackSelectionParameters.Builder {
            /** Flags of the modified media3 (offload of DTS UHD, and one always set). */
            public boolean D;
            public boolean u;

            Builder(TrackSelectionParameters from) {
                super(from);
            }
        }
    }
}

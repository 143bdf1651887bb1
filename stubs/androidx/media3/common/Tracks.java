/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

import com.google.common.collect.ImmutableList;
import java.util.List;

/** The groups of tracks of the current media, with what each track's support and selection are. */
public final class Tracks {
    public static final Tracks EMPTY = new Tracks(ImmutableList.of());

    private final ImmutableList<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = ImmutableList.copyOf(groups);
    }

    public ImmutableList<Group> getGroups() {
        return groups;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tracks && groups.equals(((Tracks) o).groups);
    }

    @Override
    public int hashCode() {
        return groups.hashCode();
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final int[] trackSupport;
        private final boolean[] trackSelected;

        /**
         * adaptiveSupported is dropped, and the array lengths are not checked against the group's
         * length, while media3 stores the flag, counts it in equals and rejects mismatched
         * lengths.
         */
        public Group(TrackGroup mediaTrackGroup, boolean adaptiveSupported, int[] trackSupport, boolean[] trackSelected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length;
            this.trackSupport = trackSupport.clone();
            this.trackSelected = trackSelected.clone();
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }

        public int getType() {
            return mediaTrackGroup.type;
        }

        public Format getTrackFormat(int trackIndex) {
            return mediaTrackGroup.getFormat(trackIndex);
        }

        public int getTrackSupport(int trackIndex) {
            return trackSupport[trackIndex];
        }

        public boolean isTrackSelected(int trackIndex) {
            return trackSelected[trackIndex];
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Group)) return false;
            Group g = (Group) o;
            return mediaTrackGroup.equals(g.mediaTrackGroup) && java.util.Arrays.equals(trackSupport, g.trackSupport)
                    && java.util.Arrays.equals(trackSelected, g.trackSelected);
        }

        @Override
        public int hashCode() {
            return mediaTrackGroup.hashCode() * 31 + java.util.Arrays.hashCode(trackSelected);
        }
    }
}

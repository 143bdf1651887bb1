package app.dolbyvision;

import java.util.HashMap;

/** The video tracks of one title by id, with the base layer each enhancement layer refers to. */
public final class TitleSet {
    public final HashMap<Integer, Track> tracks = new HashMap<>();

    public TitleSet(Track... list) {
        for (Track track : list) {
            tracks.put(track.id, track);
        }
    }

    /**
     * The track named by the reference id, or else the only track that can be the reference; null
     * when none or several can.
     */
    public Track getReferenceTrack(Track track) {
        if (track.referenceTrackId >= 0) {
            Track named = tracks.get(track.referenceTrackId);
            return isReferenceOf(named, track) ? named : null;
        }
        Track found = null;
        for (Track candidate : tracks.values()) {
            if (isReferenceOf(candidate, track)) {
                if (found != null) {
                    return null;
                }
                found = candidate;
            }
        }
        return found;
    }

    /** Whether base is another track without a Dolby Vision config that track's reference id allows. */
    public static boolean isReferenceOf(Track base, Track track) {
        return base != null && base != track && !base.hasDvConfig
                && (track.referenceTrackId < 0 || track.referenceTrackId == base.id);
    }
}

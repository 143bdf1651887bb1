/*
 * Stand-in for media3's TS track id generator (TsPayloadReader.TrackIdGenerator), which no registry
 * here serves: written from this project's callers, with only the members they use.
 */
package tracks;

/** Numbers the tracks of one program: first, first + step, ...; the format id is "program/track". */
public final class TrackIdAllocator {
    private static final int NONE_YET = Integer.MIN_VALUE;

    private final String formatIdPrefix;
    private final int firstTrackId;
    private final int trackIdIncrement;

    public int trackId;
    public String formatId;

    public TrackIdAllocator(int programNumber, int firstTrackId, int trackIdIncrement) {
        this.formatIdPrefix = programNumber + "/";
        this.firstTrackId = firstTrackId;
        this.trackIdIncrement = trackIdIncrement;
        trackId = NONE_YET;
    }

    public void generateNewId() {
        trackId = trackId == NONE_YET ? firstTrackId : trackId + trackIdIncrement;
        formatId = formatIdPrefix + trackId;
    }

    /** Throws when no track has been numbered yet. */
    public void checkInitialized() {
        if (trackId == NONE_YET) {
            throw new IllegalStateException("No track id yet: call generateNewId first");
        }
    }
}

package app.dolbyvision;

/**
 * A video stream of a title as the Dolby Vision output sees it: its id (the PID), its layer (1 for
 * an HDR10 stream, 2 for a Dolby Vision one) and, when the stream carries a Dolby Vision config,
 * the config's fields. nalLengthSize and nalLengthOffset are the config's major and minor version.
 */
public final class Track {
    public final int id;
    public final int layer;
    public final int profile;
    public final int level;
    public boolean hasDvConfig;
    public boolean customConfig;
    /** The id of the base layer track this one enhances, or -1 when not named. */
    public int referenceTrackId = -1;
    public byte[] extraData;
    public int nalLengthSize;
    public int nalLengthOffset;
    public boolean rpuPresent;
    public boolean elPresent;
    public boolean blPresent;
    public int compatibilityId;
    public int signalType;

    public Track(int id, int layer, int profile, int level) {
        this.id = id;
        this.layer = layer;
        this.profile = profile;
        this.level = level;
    }
}

package tracks;

/** Hands out track ids firstTrackId, firstTrackId + increment, ... and format ids "program/track". */
public final class TrackIdAllocator {
  private static final int ID_UNSET = Integer.MIN_VALUE;

  private final String formatIdPrefix;
  private final int firstTrackId;
  private final int trackIdIncrement;

  public int trackId;
  public String formatId;

  public TrackIdAllocator(int programNumber, int firstTrackId, int trackIdIncrement) {
    this.formatIdPrefix = programNumber + "/";
    this.firstTrackId = firstTrackId;
    this.trackIdIncrement = trackIdIncrement;
    trackId = ID_UNSET;
  }

  public void generateNewId() {
    trackId = trackId == ID_UNSET ? firstTrackId : trackId + trackIdIncrement;
    formatId = formatIdPrefix + trackId;
  }

  public void checkInitialized() {
    if (trackId == ID_UNSET) {
      throw new IllegalStateException("generateNewId() must be called before retrieving ids.");
    }
  }
}

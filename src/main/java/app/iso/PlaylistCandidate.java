package app.iso;

import app.dolbyvision.PlaylistEntry;

/** A playlist with its sort key: the higher key plays first. */
public final class PlaylistCandidate {
  public final PlaylistEntry playlist;
  public final long key;

  public PlaylistCandidate(PlaylistEntry playlist, long key) {
    this.playlist = playlist;
    this.key = key;
  }
}

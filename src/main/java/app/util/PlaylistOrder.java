package app.util;

import app.iso.PlaylistCandidate;

import java.util.Comparator;

/** Orders playlist candidates by descending key; equal keys keep their order. */
public final class PlaylistOrder implements Comparator<PlaylistCandidate> {
  /** kind tags the place that makes the comparator; it is not kept. */
  public PlaylistOrder(int kind) {}

  @Override
  public int compare(PlaylistCandidate a, PlaylistCandidate b) {
    return Long.compare(b.key, a.key);
  }
}

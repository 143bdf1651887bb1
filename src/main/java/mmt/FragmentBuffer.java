package mmt;

import androidx.media3.common.util.ParsableByteArray;

/** A signalling message of one packet id being put together from its fragments. */
public final class FragmentBuffer {
  public final ParsableByteArray buffer = new ParsableByteArray(0);
  public boolean assembling;
  public boolean hasSequence;
  public long lastSequenceNumber;

  /** Drops the partial message; further fragments wait for a first one. */
  public void reset() {
    buffer.setPosition(0);
    buffer.setLimit(0);
    assembling = false;
  }
}

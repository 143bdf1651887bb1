package mmt;

/** One MPU of an MPU extended timestamp descriptor, in timescale units. */
public final class PacketMapping {
  /** Subtracted from the MPU presentation time to give the first access unit's decoding time. */
  public final int decodeTimeOffset;
  /** The pts_offset_type: 0 takes durations from the frame rate, else from sampleDurations. */
  public final int durationMode;
  /** Per access unit: presentation minus decoding time. */
  public final int[] presentationOffsets;
  /** Per access unit: decoding time of the next unit minus its own. */
  public final int[] sampleDurations;

  public PacketMapping(
      int decodeTimeOffset, int durationMode, int[] presentationOffsets, int[] sampleDurations) {
    this.decodeTimeOffset = decodeTimeOffset;
    this.durationMode = durationMode;
    this.presentationOffsets = presentationOffsets;
    this.sampleDurations = sampleDurations;
  }
}

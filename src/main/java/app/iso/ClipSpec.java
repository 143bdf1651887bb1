package app.iso;

import app.dolbyvision.ClipInfo;

/**
 * What the engine's M2TS demuxer gets for one Blu-ray play item: the clip info, the byte where the
 * clip's data source starts in the .m2ts file, the in-time (45 kHz ticks) and the duration.
 */
public final class ClipSpec {
  public final ClipInfo clipInfo;
  public final long startOffset;
  public final long startTicks;
  public final long durationUs;

  public ClipSpec(ClipInfo clipInfo, long startOffset, long startTicks, long durationUs) {
    this.clipInfo = clipInfo;
    this.startOffset = startOffset;
    this.startTicks = startTicks;
    this.durationUs = durationUs;
  }
}

package app.extractor;

import app.frame.FrameTiming;

import java.util.ArrayList;

/**
 * A SACD audio area: its type (0 stereo, 1 multi-channel), channel count, coding type (1 DST, 0
 * plain DSD) and tracks. A track is a FrameTiming holding its number, start sector, sector count
 * and duration.
 */
public final class FrameTimeline {
  public final int type;
  public final int channelCount;
  public final int codingType;
  public final ArrayList<FrameTiming> frames;

  public FrameTimeline(int type, int channelCount, int codingType, ArrayList<FrameTiming> frames) {
    this.type = type;
    this.channelCount = channelCount;
    this.codingType = codingType;
    this.frames = frames;
  }
}

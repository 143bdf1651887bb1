package app.dolbyvision;

import java.util.ArrayList;

/**
  * A Blu-ray clip's information file: its streams, its presentation duration in 45 kHz ticks and its
  * entry points, each an Interval from a time (45 kHz ticks) to the byte offset in the .m2ts file.
  */
public final class ClipInfo {
    public final ArrayList<StreamEntry> streams;
    public final long durationTicks;
    public final ArrayList<Interval> entryPoints;

    public ClipInfo(ArrayList<StreamEntry> streams, long durationTicks, ArrayList<Interval> entryPoints) {
        this.streams = streams;
        this.durationTicks = durationTicks;
        this.entryPoints = entryPoints;
    }
}

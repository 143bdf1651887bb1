package app.dolbyvision;

/** An elementary stream of a Blu-ray clip: its PID and stream coding type (0x1B H.264, 0x24 HEVC, ...). */
public final class StreamEntry {
    public final int pid;
    public final int streamType;

    public StreamEntry(int pid, int streamType) {
        this.pid = pid;
        this.streamType = streamType;
    }
}

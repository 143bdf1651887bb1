/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.exoplayer;

/** Buffer durations: keep between min and max buffered, start after bufferForPlayback. */
public final class DefaultLoadControl implements LoadControl {
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;

    private DefaultLoadControl(Builder b) {
        minBufferMs = b.minBufferMs;
        maxBufferMs = b.maxBufferMs;
        bufferForPlaybackMs = b.bufferForPlaybackMs;
        bufferForPlaybackAfterRebufferMs = b.bufferForPlaybackAfterRebufferMs;
    }

    public static final class Builder {
        private int minBufferMs = 50_000;
        private int maxBufferMs = 50_000;
        private int bufferForPlaybackMs = 1000;
        private int bufferForPlaybackAfterRebufferMs = 2000;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(this);
        }
    }
}

/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;

/** The platform audio sink: its output flags and output provider (nothing is played). */
public final class DefaultAudioSink implements AudioSink {
    public final boolean enableFloatOutput;
    public final boolean enableAudioTrackPlaybackParams;
    public final AudioOutputProvider audioOutputProvider;

    private DefaultAudioSink(Builder b) {
        enableFloatOutput = b.enableFloatOutput;
        enableAudioTrackPlaybackParams = b.enableAudioTrackPlaybackParams;
        audioOutputProvider = b.audioOutputProvider;
    }

    public static final class Builder {
        private final Context context;
        private boolean enableFloatOutput;
        private boolean enableAudioTrackPlaybackParams;
        private AudioOutputProvider audioOutputProvider;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setEnableFloatOutput(boolean value) { enableFloatOutput = value; return this; }

        public Builder setEnableAudioTrackPlaybackParams(boolean value) { enableAudioTrackPlaybackParams = value; return this; }

        public Builder setAudioOutputProvider(AudioOutputProvider value) { audioOutputProvider = value; return this; }

        public DefaultAudioSink build() {
            return new DefaultAudioSink(this);
        }
    }
}

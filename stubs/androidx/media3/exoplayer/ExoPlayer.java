/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

/** The player engine: a {@link Player} built from its renderers, load control, track selector and sources. */
public interface ExoPlayer extends Player {
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);

    final class Builder {
        final Context context;
        DefaultTrackSelector trackSelector;
        LoadControl loadControl;
        RenderersFactory renderersFactory;
        MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTrackSelector(DefaultTrackSelector value) { trackSelector = value; return this; }

        public Builder setLoadControl(LoadControl value) { loadControl = value; return this; }

        public Builder setRenderersFactory(RenderersFactory value) { renderersFactory = value; return this; }

        public Builder setMediaSourceFactory(MediaSource.Factory value) { mediaSourceFactory = value; return this; }

        /** The player runs on the calling thread's looper, or the main looper. */
        public ExoPlayer build() {
            Looper looper = Looper.myLooper();
            return new ExoPlayerImpl(this, looper != null ? looper : Looper.getMainLooper());
        }
    }
}

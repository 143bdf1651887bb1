/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common;

import android.view.Surface;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import java.util.List;

/** A media player: its state, playlist and controls, and the listener it tells of every change. */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int DISCONTINUITY_REASON_SEEK = 1;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    /** Set of events reported together to {@link Listener#onEvents}. */
    final class Events {
    }

    /** Commands the player can run. */
    final class Commands {
    }

    /** Where playback is: the playlist item and the position in it. */
    final class PositionInfo {
        public final int mediaItemIndex;
        public final long positionMs;

        /**
         * Holds only the item index and position, while media3's PositionInfo also carries uids,
         * the period index, the content position and ad indices.
         */
        public PositionInfo(int mediaItemIndex, long positionMs) {
            this.mediaItemIndex = mediaItemIndex;
            this.positionMs = positionMs;
        }
    }

    interface Listener {
        /**
         * Events here holds no flags, so a listener cannot ask which changes a call covers, as
         * media3's Events.contains allows.
         */
        default void onEvents(Player player, Events events) {}

        default void onTimelineChanged(Timeline timeline, int reason) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        default void onTracksChanged(Tracks tracks) {}

        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}

        default void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}

        default void onIsLoadingChanged(boolean isLoading) {}

        @Deprecated
        default void onLoadingChanged(boolean isLoading) {}

        default void onAvailableCommandsChanged(Commands availableCommands) {}

        default void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}

        @Deprecated
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onRepeatModeChanged(int repeatMode) {}

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

        default void onPlayerError(PlaybackException error) {}

        default void onPlayerErrorChanged(PlaybackException error) {}

        @Deprecated
        default void onPositionDiscontinuity(int reason) {}

        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

        default void onSeekBackIncrementChanged(long seekBackIncrementMs) {}

        default void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}

        default void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}

        default void onAudioSessionIdChanged(int audioSessionId) {}

        default void onAudioAttributesChanged(AudioAttributes audioAttributes) {}

        default void onVolumeChanged(float volume) {}

        default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}

        default void onDeviceInfoChanged(DeviceInfo deviceInfo) {}

        default void onDeviceVolumeChanged(int volume, boolean muted) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onSurfaceSizeChanged(int width, int height) {}

        default void onRenderedFirstFrame() {}

        @Deprecated
        default void onCues(List<Cue> cues) {}

        default void onCues(CueGroup cueGroup) {}

        default void onMetadata(Metadata metadata) {}
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    void prepare();

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlaying();

    void setRepeatMode(int repeatMode);

    int getRepeatMode();

    void seekTo(int mediaItemIndex, long positionMs);

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();

    void stop();

    void release();

    Tracks getCurrentTracks();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    int getCurrentMediaItemIndex();

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();

    void setVideoSurface(Surface surface);

    void setVolume(float volume);

    float getVolume();
}

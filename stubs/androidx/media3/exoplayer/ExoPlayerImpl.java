/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * The player's state machine on its looper. Preparing loads the current item on a loading thread
 * (IDLE -> BUFFERING, READY once the media's first bytes are in, IDLE with an error when a load
 * fails); the position runs with the clock while playing. Nothing is decoded or rendered, so the
 * duration stays unknown. Listener events are queued and sent in order, also when a listener
 * changes the player from inside a callback.
 */
final class ExoPlayerImpl implements ExoPlayer, DefaultTrackSelector.InvalidationListener {
    private final DefaultTrackSelector trackSelector;
    private final LoadControl loadControl;
    private final Object[] renderers;
    private final MediaSource.Factory mediaSourceFactory;
    private final Handler handler;
    private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ExoPlayer:Loader");
        t.setDaemon(true);
        return t;
    });
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private boolean sending;

    private List<MediaItem> mediaItems = Collections.emptyList();
    private List<TrackGroup> trackGroups = Collections.emptyList();
    private Tracks tracks = Tracks.EMPTY;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private boolean released;
    private int repeatMode = REPEAT_MODE_OFF;
    private int index;
    private long positionMs;
    private long positionAtRealtimeMs;
    private float volume = 1f;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private PlaybackException error;
    private AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
    private boolean handleAudioFocus;
    private boolean handleAudioBecomingNoisy;
    private Surface surface;
    private int loadId;
    private Future<?> loadTask;

    ExoPlayerImpl(Builder builder, Looper looper) {
        trackSelector = builder.trackSelector;
        loadControl = builder.loadControl;
        renderers = builder.renderersFactory.createRenderers();
        mediaSourceFactory = builder.mediaSourceFactory;
        handler = new Handler(looper);
        trackSelector.init(this);
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override public void setAudioAttributes(AudioAttributes value, boolean handleAudioFocus) {
        this.handleAudioFocus = handleAudioFocus;
        if (value.equals(audioAttributes)) return;
        audioAttributes = value;
        send(l -> l.onAudioAttributesChanged(value));
    }

    @Override public void setHandleAudioBecomingNoisy(boolean value) { handleAudioBecomingNoisy = value; }

    @Override public void setVideoSurface(Surface value) { surface = value; }

    @Override
    public void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) {
        cancelLoad();
        mediaItems = new ArrayList<>(items);
        index = startIndex;
        setPosition(startPositionMs == C.TIME_UNSET ? 0 : startPositionMs);
        trackGroups = Collections.emptyList();
        MediaItem item = mediaItems.isEmpty() ? null : mediaItems.get(index);
        send(l -> l.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED));
        updateTracks();
        if (state != STATE_IDLE) startLoad();
    }

    @Override
    public void prepare() {
        if (state != STATE_IDLE || released) return;
        if (error != null) setError(null);
        if (mediaItems.isEmpty()) setState(STATE_ENDED);
        else startLoad();
    }

    private void startLoad() {
        cancelLoad();
        setState(STATE_BUFFERING);
        setLoading(true);
        int id = loadId;
        MediaSource source = mediaSourceFactory.createMediaSource(mediaItems.get(index));
        loadTask = loader.submit(() -> {
            try {
                source.load(groups -> handler.post(() -> onPrepared(id, groups)));
                handler.post(() -> { if (id == loadId) setLoading(false); });
            } catch (IOException | RuntimeException e) {
                handler.post(() -> onLoadError(id, e));
            }
        });
    }

    private void cancelLoad() {
        loadId++;
        if (loadTask != null) loadTask.cancel(true);
        loadTask = null;
    }

    private void onPrepared(int id, List<TrackGroup> groups) {
        if (id != loadId || released) return;
        trackGroups = groups;
        updateTracks();
        setState(STATE_READY);
    }

    private void onLoadError(int id, Exception e) {
        if (id != loadId || released) return;
        setLoading(false);
        int code = e instanceof DataSourceException ? ((DataSourceException) e).reason
                : e instanceof IOException ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                : PlaybackException.ERROR_CODE_UNSPECIFIED;
        PlaybackException playbackError = new PlaybackException("Source error", e, code);
        setError(playbackError);
        send(l -> l.onPlayerError(playbackError));
        setState(STATE_IDLE);
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        updateTracks();
    }

    private void updateTracks() {
        Tracks selected = trackSelector.selectTracks(trackGroups);
        if (selected.equals(tracks)) return;
        tracks = selected;
        send(l -> l.onTracksChanged(selected));
    }

    private void setState(int value) {
        if (value == state) return;
        boolean wasPlaying = isPlaying();
        setPosition(getCurrentPosition());
        state = value;
        boolean pwr = playWhenReady;
        send(l -> l.onPlayerStateChanged(pwr, value));
        send(l -> l.onPlaybackStateChanged(value));
        playingChanged(wasPlaying);
    }

    private void setError(PlaybackException value) {
        error = value;
        send(l -> l.onPlayerErrorChanged(value));
    }

    private void setLoading(boolean value) {
        if (value == loading) return;
        loading = value;
        send(l -> l.onIsLoadingChanged(value));
        send(l -> l.onLoadingChanged(value));
    }

    private void playingChanged(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) send(l -> l.onIsPlayingChanged(playing));
    }

    private void setPosition(long value) {
        positionMs = value;
        positionAtRealtimeMs = SystemClock.elapsedRealtime();
    }

    /** Queues an event for every listener; the outermost call sends the queue in order. */
    private void send(Consumer<Listener> event) {
        events.add(() -> {
            for (Listener l : listeners) event.accept(l);
        });
        if (sending) return;
        sending = true;
        try {
            while (!events.isEmpty()) events.poll().run();
        } finally {
            sending = false;
        }
    }

    @Override public int getPlaybackState() { return state; }

    @Override
    public void setPlayWhenReady(boolean value) {
        if (value == playWhenReady) return;
        boolean wasPlaying = isPlaying();
        setPosition(getCurrentPosition());
        playWhenReady = value;
        send(l -> l.onPlayerStateChanged(value, state));
        send(l -> l.onPlayWhenReadyChanged(value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
        playingChanged(wasPlaying);
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return state == STATE_READY && playWhenReady; }

    @Override
    public void setRepeatMode(int value) {
        if (value == repeatMode) return;
        repeatMode = value;
        send(l -> l.onRepeatModeChanged(value));
    }

    @Override public int getRepeatMode() { return repeatMode; }

    @Override
    public void seekTo(int mediaItemIndex, long value) {
        PositionInfo old = new PositionInfo(index, getCurrentPosition());
        index = mediaItemIndex;
        setPosition(value == C.TIME_UNSET ? 0 : Math.max(0, value));
        PositionInfo now = new PositionInfo(index, positionMs);
        send(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
        send(l -> l.onPositionDiscontinuity(old, now, DISCONTINUITY_REASON_SEEK));
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters value) {
        setPosition(getCurrentPosition());
        playbackParameters = value;
        send(l -> l.onPlaybackParametersChanged(value));
    }

    @Override public PlaybackParameters getPlaybackParameters() { return playbackParameters; }

    @Override
    public void stop() {
        cancelLoad();
        setLoading(false);
        if (error != null) setError(null);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        cancelLoad();
        loader.shutdownNow();
        released = true;
        state = STATE_IDLE;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        surface = null;
    }

    @Override public Tracks getCurrentTracks() { return tracks; }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return trackSelector.getParameters(); }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters value) {
        trackSelector.setParameters(value);
        send(l -> l.onTrackSelectionParametersChanged(value));
    }

    @Override public int getCurrentMediaItemIndex() { return index; }

    @Override public long getDuration() { return C.TIME_UNSET; }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) return positionMs;
        return positionMs + (long) ((SystemClock.elapsedRealtime() - positionAtRealtimeMs) * playbackParameters.speed);
    }

    @Override public long getBufferedPosition() { return getCurrentPosition(); }

    @Override
    public void setVolume(float value) {
        float v = Math.max(0f, Math.min(1f, value));
        if (v == volume) return;
        volume = v;
        send(l -> l.onVolumeChanged(v));
    }

    @Override public float getVolume() { return volume; }
}

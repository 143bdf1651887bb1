package com.valvivik.flutter_ant_video.exoplayer

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory

import k0.M_2
import k0.N
import k0.S_2

/**
 * Builders for the ExoPlayer graph: the renderers factory (decoding + audio
 * sink), the load control, the track selector and the network
 * [DataSource.Factory] instances.
 */
internal object ExoBuild {

    /** Default forward buffer depth (seconds) applied when the user doesn't select one. */
    const val DEFAULT_BUFFER_SECONDS = 100

    /** Absolute floor (seconds) for the forward buffer — see [buildLoadControl]. */
    private const val MIN_BUFFER_SECONDS = 15

    /**
     * [DefaultRenderersFactory] with decoder fallback enabled and extension
     * renderers switched on; its audio sink comes from [buildAudioSinkInternal].
     */
    @OptIn(UnstableApi::class)
    private fun buildRenderersFactory(
        context: Context,
        audioPassThrough: Boolean,
    ): RenderersFactory {
        // The subclass exists so every audio renderer gets its sink from buildAudioSinkInternal,
        // which carries audioPassThrough; the overridden method's own parameters don't include it.
        val factory = object : DefaultRenderersFactory(context) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink =
                buildAudioSinkInternal(
                    context,
                    enableFloatOutput,
                    enableAudioTrackPlaybackParams,
                    audioPassThrough,
                )
        }
        return factory
            // Keep fallback enabled so a primary codec error falls back to the
            // next eligible decoder.
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
    }

    /**
     * Audio sink with the requested float output and playback-params flags.
     * When [enableAudioPassThrough] is false, a separate audio output provider
     * built without a context is installed.
     */
    @OptIn(UnstableApi::class)
    private fun buildAudioSinkInternal(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
        enableAudioPassThrough: Boolean,
    ): AudioSink {
        val base = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        // The output provider is replaced only when pass-through is off; otherwise the builder
        // keeps its own provider.
        if (!enableAudioPassThrough) {
            val softwareFallback = M_2(null)
            // The field is assigned only while it is null, so an existing value is kept.
            if (softwareFallback.b == null) {
                softwareFallback.b = S_2(softwareFallback.a)
            }
            base.setAudioOutputProvider(N(softwareFallback))
        }
        return base.build()
    }

    /** Network stack: 8s connect + read timeouts, follow cross-protocol redirects. */
    @OptIn(UnstableApi::class)
    fun buildHttpDataSourceFactory(): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(8000)
            .setReadTimeoutMs(8000)

    /**
     * Wraps the HTTP factory in an upstream DefaultDataSource so `file://` /
     * `asset://` URIs also work.
     */
    @OptIn(UnstableApi::class)
    fun buildUpstreamDataSourceFactory(
        context: Context,
        httpDataSourceFactory: DefaultHttpDataSource.Factory,
    ): DataSource.Factory =
        DefaultDataSource.Factory(context, httpDataSourceFactory)

    /**
     * Forward buffer depth (seconds) → min and max buffer of the load control.
     * Non-positive values fall back to [DEFAULT_BUFFER_SECONDS]; values below
     * [MIN_BUFFER_SECONDS] are raised to it.
     */
    @OptIn(UnstableApi::class)
    private fun buildLoadControl(bufferSeconds: Int): LoadControl {
        // Non-positive input selects the default, e.g. 0 or -5 gives 100 s.
        val target = if (bufferSeconds <= 0) DEFAULT_BUFFER_SECONDS else bufferSeconds
        // Floor at 15 s, e.g. 10 becomes 15, while 40 stays 40.
        val minBufferSeconds = if (target < MIN_BUFFER_SECONDS) MIN_BUFFER_SECONDS else target
        // Seconds to milliseconds, e.g. the default 100 s becomes 100000 ms.
        val minBufferMs = minBufferSeconds * 1000

        // Min and max buffer are equal, so loading aims at one fixed depth. Playback starts with 1
        // s buffered, or 2 s after a rebuffer.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ minBufferMs,
                /* maxBufferMs = */ minBufferMs,
                /* bufferForPlaybackMs = */ 1000,
                /* bufferForPlaybackAfterRebufferMs = */ 2000,
            )
            .build()
    }

    /**
     * The full ExoPlayer instance: track selector + load control + renderers +
     * a media source factory reading through [dataSourceFactory].
     */
    @OptIn(UnstableApi::class)
    fun buildPlayer(
        context: Context,
        dataSourceFactory: DataSource.Factory,
        bufferSeconds: Int,
        enableOffloadAc4: Boolean,
        enableOffloadDtsUhd: Boolean,
        enableAudioPassThrough: Boolean,
    ): ExoPlayer {
        // Each call builds a new selector, load control and renderers factory, so nothing here is
        // shared between players.
        val trackSelector = buildTrackSelector(context, enableOffloadAc4, enableOffloadDtsUhd)
        val loadControl = buildLoadControl(bufferSeconds)
        val renderersFactory = buildRenderersFactory(context, enableAudioPassThrough)

        val mediaSourceFactory =
            DefaultMediaSourceFactory(
                /* dataSourceFactory = */ dataSourceFactory,
                /* extractorsFactory = */ buildExtractorsFactory(),
            )

        val player = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        // Let the player manage audio focus.
        player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus = */ true)
        // Pause when the audio output becomes noisy (e.g. headphones unplugged).
        player.setHandleAudioBecomingNoisy(true)
        return player
    }

    /**
     * Only the MPEG-TS timestamp search window is changed from the defaults.
     */
    @OptIn(UnstableApi::class)
    private fun buildExtractorsFactory(): ExtractorsFactory {
        val ext = DefaultExtractorsFactory()
        // Timestamp search window for MPEG-TS: 6000 packets of 188 bytes.
        ext.setTsExtractorTimestampSearchBytes(1128000)
        return ext
    }

    /** Track selector; optionally prefers AAC (`audio/mp4a-latm`) audio tracks. */
    @OptIn(UnstableApi::class)
    private fun buildTrackSelector(
        context: Context,
        enableOffloadAc4: Boolean,
        enableOffloadDtsUhd: Boolean,
    ): DefaultTrackSelector {
        // Parameters are built from the selector's current ones, so fields not set below keep
        // their existing values.
        val trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .apply {
                        // AAC is preferred only when enableOffloadAc4 is true; when it is false,
                        // no preferred audio MIME type is set here.
                        if (enableOffloadAc4) setPreferredAudioMimeTypes(MimeTypes.AUDIO_AAC)
                        D = enableOffloadDtsUhd
                        u = true
                    },
            )
        }

        val mode = B0.e_2()
        // The write and the a(null) call happen only when the value differs, so an equal value
        // leaves the selector untouched.
        if (mode != trackSelector.l) {
            trackSelector.l = mode
            trackSelector.a(null)
        }
        return trackSelector
    }

    /** Maps a playback error code to a MIME type, or null for other codes. */
    fun mimeTypeForError(errorCode: Int): String? =
        when (errorCode) {
            // These codes map to the HLS playlist MIME type.
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "application/x-mpegURL"
            // These codes map to the generic binary type.
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "application/octet-stream"
            else -> null
        }

}

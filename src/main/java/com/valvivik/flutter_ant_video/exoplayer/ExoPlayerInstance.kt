/*
 * Wraps one media3 ExoPlayer as a single video instance and reports all its activity through the
 * emit callback as maps keyed by "event". Each public control method first checks released and
 * then works on the player. open, addExternalSubtitle and the format retry in onPlayerError all go
 * through prepare, which rebuilds one MediaItem from the stored url, headers, mime type and
 * subtitle list. Listener callbacks turn state, duration, tracks, video size, cues and errors into
 * events, and a main-looper ticker reports position every 250 ms. Bitmap subtitle cues are
 * PNG-encoded on one background thread and posted back to the main thread, where a generation
 * counter drops stale batches.
 */
package com.valvivik.flutter_ant_video.exoplayer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.Cache
import androidx.media3.exoplayer.ExoPlayer
import com.google.common.collect.ImmutableList
import io.flutter.view.TextureRegistry
import java.io.ByteArrayOutputStream
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * 一个 ExoPlayer 实例对应一个视频 instance，按 `RenderMode` 选渲染目标。
 *
 * 生命周期：
 *  - init：准备底层 player，处于 Idle，**不 prepare**。
 *  - dispose：是"完全释放"，不可再用。
 *  - stop()：停止播放并清空，保留实例，open/attachSurface 后可复用。
 *  - open()：启动点，关闭循环后准备并（可选）立即播放。
 */
@OptIn(UnstableApi::class)
class ExoPlayerInstance(
    private val context: Context,
    private val renderMode: RenderMode,
    registry: TextureRegistry?,
    private val emit: (Map<String, Any?>) -> Unit,
    private val audioPassThrough: Boolean = false,
    cacheSize: Int = 0,
    bufferSeconds: Int = 0,
) : Player.Listener {

    // HTTP 工厂 + 上游工厂 + 可选持久缓存（cacheSize > 0 才启用，dispose 时 release）。
    private val httpDataSourceFactory = ExoBuild.buildHttpDataSourceFactory()
    /**
     * Built on the HTTP factory above; the player reads through this directly when no cache is
     * configured.
     */
    private val upstreamDataSourceFactory = ExoBuild.buildUpstreamDataSourceFactory(context, httpDataSourceFactory)
    /**
     * The cache is acquired only for a positive cacheSize, and dispose calls ExoCache.release()
     * exactly once for an instance that acquired one here.
     */
    private val cache: Cache? = if (cacheSize > 0) ExoCache.acquire(context, cacheSize) else null
    /**
     * Exists only alongside the cache; open writes its liveMode for each new media, and without a
     * cache that liveMode flag is never set.
     */
    private val cacheRouter: ExoCacheDataSourceFactory? =
        cache?.let { ExoCacheDataSourceFactory(upstreamDataSourceFactory, it) }
    /**
     * Fixed for the instance's lifetime because cache is a val set at construction.
     */
    val cacheEnabled: Boolean
        get() = cache != null
    /**
     * Media is read through the cache router when it exists, otherwise through the upstream
     * factory; bufferSeconds and audioPassThrough are passed through unchanged.
     */
    private val player: ExoPlayer = ExoBuild.buildPlayer(
        context, cacheRouter ?: upstreamDataSourceFactory,
        bufferSeconds, false, false, audioPassThrough,
    )

    /**
     * Main-looper handler used for both the position ticker and posting encoded cues back; dispose
     * clears everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created only in TEXTURE mode with a registry; otherwise it stays null and video reaches the
     * screen only through attachSurface.
     */
    private val surfaceProducer: TextureRegistry.SurfaceProducer? =
        if (renderMode == RenderMode.TEXTURE && registry != null) registry.createSurfaceProducer() else null

    /**
     * Null whenever no surface producer was created, for example in any non-TEXTURE render mode.
     */
    val textureId: Long? = surfaceProducer?.id()

    /**
     * Set once by dispose and never reset; every public control method and the surface callbacks
     * return early once it is true.
     */
    private var released = false
    private var externalSurface: Surface? = null
    // 当前 media 上下文（open 时记录，reprepare / retry 复用）。
    private var currentUrl: String? = null
    /**
     * Reapplied to the HTTP factory on each prepare, so new headers take effect only through a
     * later open.
     */
    private var currentHeaders: Map<String, String> = emptyMap()
    // 挂外挂字幕新建的 MediaItem 要重播整条 item，记当前 mime 以复用。
    private var currentMimeType: String? = null
    // 外挂字幕：addExternalSubtitle 时填，onTracksChanged 命中 label 后清。
    private var pendingSubtitleLabel: String? = null
    /**
     * Cleared by open, appended by addExternalSubtitle and copied into every rebuilt MediaItem, so
     * earlier external subtitles survive later additions and format retries.
     */
    private var currentSubtitles: ArrayList<MediaItem.SubtitleConfiguration> = ArrayList()
    // 按错误码换 mime 重试只做一次。
    private var formatRetried = false
    // 每批 cue 的序号，过期的异步结果不再回流。
    private var cueGeneration = 0L
    // 位图字幕的 PNG 编码放在单线程后台 executor。
    private val cueEncoder: ExecutorService = Executors.newSingleThreadExecutor(ThreadFactory { runnable ->
        val thread = Thread(runnable, "exo-cue-encoder")
        // A daemon thread does not keep the process alive on its own; dispose also shuts the
        // executor down.
        thread.isDaemon = true
        thread
    })
    /**
     * Keyed by Bitmap object identity rather than content, read and replaced only on the encoder
     * thread, and it keeps just the bitmaps of the latest batch.
     */
    private var encodedCueCache = IdentityHashMap<Bitmap, ByteArray>()

    /**
     * The listener is registered first so no player event is missed, and the producer starts at
     * the 1280x720 placeholder size until onVideoSizeChanged reports real dimensions.
     */
    init {
        player.addListener(this)
        surfaceProducer?.let { producer ->
            producer.setSize(PLACEHOLDER_WIDTH, PLACEHOLDER_HEIGHT)
            // The producer may replace its surface; the callback hands each new surface to the
            // player and clears the output on cleanup, but only while the instance is live.
            producer.setCallback(object : TextureRegistry.SurfaceProducer.Callback {
                override fun onSurfaceAvailable() { if (!released) player.setVideoSurface(producer.surface) }
                override fun onSurfaceCleanup() { if (!released) player.setVideoSurface(null) }
            })
            player.setVideoSurface(producer.surface)
        }
        // The ticker starts at construction, before any open, so position events are also sent
        // while the player is idle.
        startPositionTicker()
    }

    // 位置轮询：周期性回报 position / buffered。
    private fun startPositionTicker() {
        // The runnable reposts itself, so it keeps running until released is set or dispose clears
        // the handler.
        handler.post(object : Runnable {
            override fun run() {
                if (released) return
                // Negative positions are clamped to 0, so the host never receives a value below
                // zero.
                val posMs = player.currentPosition.coerceAtLeast(0L)
                val bufferedMs = player.bufferedPosition.coerceAtLeast(0L)
                emit(mapOf("event" to "position", "position" to posMs, "buffered" to bufferedMs))
                // Rescheduled at the end of each run, so the actual interval is 250 ms plus the
                // time emit takes.
                handler.postDelayed(this, POSITION_INTERVAL_MS)
            }
        })
    }

    /** 绑定 Surface 作为渲染目标；stop 后亦可复用。 */
    fun attachSurface(surface: Surface) {
        if (released) return
        externalSurface = surface
        // In TEXTURE mode a later onSurfaceAvailable or onVideoSizeChanged sets the producer's
        // surface on the player again, replacing this one.
        player.setVideoSurface(surface)
    }

    fun detachSurface() {
        if (released) return
        externalSurface = null
        player.setVideoSurface(null)
    }

    /**
     * 打开媒体。从 [startPositionMs] 开播，关闭循环。重复 open 会清掉外挂字幕，
     * 走同一条 prepare 路径。
     */
    fun open(
        url: String,
        headers: Map<String, String>,
        startPositionMs: Long,
        liveMode: Boolean,
        currentMimeType: String?,
        autoPlay: Boolean,
    ) {
        // Every piece of per-media state is reset here, so the retry budget, pending subtitle
        // selection and external subtitles of an earlier media never carry into this one.
        if (released) return
        currentUrl = url
        currentHeaders = headers
        this.currentMimeType = currentMimeType
        currentSubtitles.clear()
        formatRetried = false
        pendingSubtitleLabel = null
        // Only takes effect when a cache router exists; without a cache the flag is not stored
        // anywhere.
        cacheRouter?.liveMode = liveMode
        // 重复 open：重置循环模式。
        player.repeatMode = Player.REPEAT_MODE_OFF
        // prepare reads the fields set above, so they must be assigned before this call.
        prepare(startPositionMs, autoPlay)
    }

    /**
     * These only toggle playWhenReady and never prepare, so they have no effect on playback until
     * open or a prepare has loaded media.
     */
    fun play() { if (!released) player.playWhenReady = true }
    fun pause() { if (!released) player.playWhenReady = false }

    /**
     * 停止播放：不 release player、不 destroy surfaceProducer，保留实例，之后可再 open/attachSurface 复用。
     */
    fun stop() {
        if (released) return
        // The stored url, headers, mime type and subtitles are kept; the next open calls prepare
        // again.
        player.stop()
    }

    fun seek(positionMs: Long) {
        if (released) return
        // Seeks inside the current item; a negative request such as -500 becomes 0.
        player.seekTo(player.currentMediaItemIndex, positionMs.coerceAtLeast(0L))
    }

    fun setSpeed(value: Double) {
        if (released) return
        // Speeds below 0.1 are raised to 0.1 (0.05 gives 0.1), there is no upper bound, and the
        // current pitch is kept.
        val speed = if (value < 0.1) 0.1 else value
        player.playbackParameters = PlaybackParameters(speed.toFloat(), player.playbackParameters.pitch)
    }

    fun setVolume(value: Double) {
        if (released) return
        // Takes a 0–100 scale: 50 gives 0.5, 150 is capped at 1.0 and -10 becomes 0.0.
        player.volume = (value / 100.0).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * 运行期把字幕轨加进**当前这条 MediaItem**，立即 `prepare` 重建。MIME 未给出时按 url 后缀猜，
     * 猜不中回退 SubRip。true 表示 “加轨动作已提交”（不代表 cue 一定有）。
     */
    fun addExternalSubtitle(url: String, mimeType: String?, label: String?, select: Boolean): Boolean {
        // Subtitles can only be attached after open has stored a url.
        if (released || currentUrl == null) return false
        return try {
            val finalLabel = label?.takeIf { it.isNotBlank() } ?: url.substringAfterLast('/', url)
            // An explicit non-blank mime type wins; otherwise guessSubtitleMimeType picks one from
            // the url's suffix.
            val finalMime = mimeType?.takeIf { it.isNotBlank() } ?: guessSubtitleMimeType(url)
            val config = MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
                .setMimeType(finalMime)
                .setLabel(finalLabel)
                .also { b -> if (select) b.setSelectionFlags(C.SELECTION_FLAG_DEFAULT) }
                .build()
            // Duplicates are not checked, and applyPendingSubtitle selects the first text track
            // whose label matches, so two subtitles with the same label resolve to the earlier
            // track.
            currentSubtitles.add(config)
            // The label is remembered only when select is true; onTracksChanged later selects the
            // matching track and clears it.
            if (select) pendingSubtitleLabel = finalLabel
            // The whole item is rebuilt from the current position and keeps playWhenReady, so
            // it plays on after buffering and stays paused when paused.
            prepare(player.currentPosition, player.playWhenReady)
            // Success means the rebuild was submitted; a subtitle that fails to load shows up only
            // through later track or error events.
            true
        } catch (e: Exception) {
            // If prepare throws after the add, the config stays in currentSubtitles and is
            // included again on the next rebuild.
            Log.e(TAG, "addExternalSubtitle failed: $url", e)
            false
        }
    }

    /**
     * 切换轨道。`SUBTITLE_OFF_ID` 走 `setTrackTypeDisabled(TEXT, true)`；`AUTO_ID` 清 override + 解
     * disabled；其它按 `group:track` 坐标定位（[onTracksChanged] 回流时附带）应用该轨 override。
     */
    fun selectTrack(type: String, id: String) {
        if (released) return
        // An unknown type string leaves the track selection unchanged.
        val trackType = trackTypeOf(type) ?: return
        val builder = player.trackSelectionParameters.buildUpon()
        // The off id applies to text only; passing it for audio or video does nothing.
        if (id == SUBTITLE_OFF_ID) {
            if (trackType != C.TRACK_TYPE_TEXT) return
            builder.setTrackTypeDisabled(trackType, true)
        } else if (id == AUTO_ID) {
            // Auto clears both this type's overrides and its disabled flag, handing the choice
            // back to the player's track selector.
            builder.clearOverridesOfType(trackType)
            builder.setTrackTypeDisabled(trackType, false)
        } else {
            // An id that fails to parse or does not match the current tracks leaves the parameters
            // unchanged.
            val (group, track) = findTrack(trackType, id) ?: return
            builder.setTrackTypeDisabled(trackType, false)
            val override = TrackSelectionOverride(
                group.mediaTrackGroup, ImmutableList.of(track),
            )
            // Earlier overrides of this type are removed first, so at most one override per type
            // remains; selecting "2:0" after "1:1" replaces the old override.
            builder.clearOverridesOfType(override.mediaTrackGroup.type)
            builder.addOverride(override)
        }
        // The parameters live on the player and open does not reset them, so a disabled text type
        // or a type override is still present after the next open.
        player.trackSelectionParameters = builder.build()
    }

    /** 切换单曲循环。 */
    fun setLooping(looping: Boolean) {
        if (released) return
        // open always resets this to off, so looping must be set again after each open.
        player.repeatMode = if (looping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    /** 完全释放：之后不再使用该实例。 */
    fun dispose() {
        // A second call returns immediately, so dispose is safe to repeat.
        if (released) return
        released = true
        // This stops the position ticker and drops cue results that were posted but have not yet
        // run.
        handler.removeCallbacksAndMessages(null)
        // Queued encode tasks are discarded and a running one is interrupted, so no new cue batch
        // is posted after this.
        cueEncoder.shutdownNow()
        // 顺序：先摘监听 → 解 surface → 释放 player → 释放缓存 → 释放 surfaceProducer。
        player.removeListener(this)
        player.setVideoSurface(null)
        player.release()
        // 释放本实例对缓存的引用。stop() 期间不释放——复用时续用。
        if (cache != null) ExoCache.release()
        externalSurface = null
        // The callback is cleared before the producer is released so no surface callback reaches
        // the player after release.
        surfaceProducer?.setCallback(null)
        surfaceProducer?.release()
    }

    // ---- Player.Listener ----

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        emit(mapOf("event" to "playing", "value" to isPlaying))
    }

    /**
     * A state event is sent on every change; duration is sent once READY, and ENDED only emits
     * "completed" without restarting or seeking.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        emitState()
        if (playbackState == Player.STATE_READY) emitDuration()
        if (playbackState == Player.STATE_ENDED) {
            // 只做信号通知，由调用方决策。
            emit(mapOf("event" to "completed"))
        }
    }

    /**
     * Play and pause requests also produce a state event, because that event carries
     * playWhenReady.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        emitState()
    }

    /**
     * The track list emitted here comes from this callback's Tracks, so right after a pending
     * subtitle is applied it may still show the previous selection until the next onTracksChanged.
     */
    override fun onTracksChanged(tracks: Tracks) {
        // 外挂字幕 prepare 后刚注入的轨此处命中 label，立即 selectTrack 点亮一次，后续用户再手动选
        // 不受影响（pendingSubtitleLabel 成功后置空）。
        applyPendingSubtitle(tracks)
        emitTracks(tracks)
        // Duration is sent here as well as at READY; it is 0 while unknown.
        emitDuration()
    }

    /**
     * The event is sent even for zero sizes, while the producer is resized only for positive ones,
     * for example 1920x1080 replacing the 1280x720 placeholder.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        val w = videoSize.width
        val h = videoSize.height
        if (w > 0 && h > 0) {
            surfaceProducer?.let { producer ->
                producer.setSize(w, h)
                player.setVideoSurface(producer.surface) // 尺寸变化后重新设置 surface
            }
        }
        emit(mapOf("event" to "videoSize", "width" to w, "height" to h))
    }

    override fun onCues(cueGroup: CueGroup) {
        // generation 序号：用户已换下一批字幕后，旧批次的回流直接作废，防止乱序闪旧字幕。
        // 从 cueGroup 提取文本行 + bitmap。
        val generation = ++cueGeneration
        val cues = cueGroup.cues
        // Text cues are trimmed and blank ones dropped, so " Hi " gives "Hi" and "  " gives
        // nothing.
        val lines = cues.mapNotNull { it.text?.toString() }.map { it.trim() }.filter { it.isNotEmpty() }
        val bitmapCues = cues.filter { it.bitmap != null }
        // A batch with no bitmaps is emitted at once on the callback thread without touching the
        // executor.
        if (bitmapCues.isEmpty()) {
            emitCues(generation, lines, emptyList())
            return
        }
        // 把 PNG 编码投到单线程 executor，避免阻塞回调线程。同一 bitmap identity 复用
        // 缓存里的 PNG bytes。完成后 post 回主线程 emit，generation 在那里再校验一次。
        cueEncoder.execute { encodeCueBitmapsAndPost(bitmapCues, generation, lines) }
    }

    /**
     * Runs only on the single encoder thread, which is the only code that reads or writes
     * encodedCueCache.
     */
    private fun encodeCueBitmapsAndPost(
        bitmapCues: List<Cue>,
        generation: Long,
        lines: List<String>,
    ) {
        // 翻新缓存：只保留当前 cue 集合中 bitmap 的 PNG。
        val newCache = IdentityHashMap<Bitmap, ByteArray>()
        val bitmapsOut = ArrayList<Map<String, Any?>>()
        for (cue in bitmapCues) {
            val bitmap = cue.bitmap ?: continue
            // A bitmap already encoded for the previous batch reuses its bytes; a bitmap whose
            // encoding fails is left out of the event.
            val bytes = encodedCueCache[bitmap] ?: encodePng(bitmap)
            if (bytes != null) {
                newCache[bitmap] = bytes
                bitmapsOut.add(describeBitmapCue(cue, bitmap, bytes))
            }
        }
        // Replacing the map drops bitmaps that are no longer shown: with {b1, b2} followed by {b2,
        // b3}, b2 is reused, b3 is encoded and b1 is forgotten.
        encodedCueCache = newCache
        // Emitting on the main thread runs the generation check against the latest onCues call.
        handler.post { emitCues(generation, lines, bitmapsOut) }
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {}
    override fun onRenderedFirstFrame() {}
    @Deprecated("Deprecated in Java")
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    @Deprecated("Deprecated in Java")
    override fun onLoadingChanged(isLoading: Boolean) {}
    /**
     * The list-based onCues stays empty; cues are handled only by the CueGroup overload above.
     */
    @Deprecated("Deprecated in Java")
    override fun onCues(cues: List<Cue>) {}
    /**
     * The state value is the raw Player.STATE_* integer.
     */
    private fun emitState() {
        emit(mapOf("event" to "state", "state" to player.playbackState, "playWhenReady" to player.playWhenReady))
    }

    private fun emitDuration() {
        val dur = player.duration
        // An unknown duration such as C.TIME_UNSET is sent as 0.
        val durMs = if (dur == C.TIME_UNSET) 0L else dur.coerceAtLeast(0L)
        emit(mapOf("event" to "duration", "value" to durMs))
    }

    private fun emitCues(generation: Long, lines: List<String>, bitmaps: List<Map<String, Any?>>) {
        // Drops batches produced for an earlier onCues call as well as any that arrive after
        // dispose.
        if (released || generation != cueGeneration) return
        emit(mapOf("event" to "cues", "lines" to lines, "bitmaps" to bitmaps))
    }

    /**
     * Ids count positions in the full group list, including groups of other types, so they match
     * findTrack's lookup in player.currentTracks; with groups [video, audio, text] the text track
     * is "2:0".
     */
    private fun emitTracks(tracks: Tracks) {
        val audio = mutableListOf<Map<String, Any?>>()
        val video = mutableListOf<Map<String, Any?>>()
        val text = mutableListOf<Map<String, Any?>>()
        var selAudio: String? = null
        var selVideo: String? = null
        var selText: String? = null
        tracks.groups.forEachIndexed { groupIndex, group ->
            val type = group.type
            val bucket = when (type) {
                C.TRACK_TYPE_AUDIO -> audio
                C.TRACK_TYPE_VIDEO -> video
                C.TRACK_TYPE_TEXT -> text
                else -> return@forEachIndexed
            }
            for (trackIndex in 0 until group.length) {
                val id = "$groupIndex:$trackIndex"
                val format = group.getTrackFormat(trackIndex)
                val selected = group.isTrackSelected(trackIndex)
                // A track whose format exceeds the device's capabilities still counts as
                // supported; every other support level counts as unsupported.
                val supported = when (group.getTrackSupport(trackIndex)) {
                    C.FORMAT_HANDLED, C.FORMAT_EXCEEDS_CAPABILITIES -> true
                    else -> false
                }
                bucket += describeTrack(id, format, selected, supported)
                // If several tracks of one type are selected, the last one scanned becomes that
                // type's selected id.
                if (selected) {
                    when (type) {
                        C.TRACK_TYPE_AUDIO -> selAudio = id
                        C.TRACK_TYPE_VIDEO -> selVideo = id
                        C.TRACK_TYPE_TEXT -> selText = id
                    }
                }
            }
        }
        // When text tracks exist but none is selected, the selection is reported as the off id.
        if (selText == null && text.isNotEmpty()) selText = SUBTITLE_OFF_ID
        emit(
            mapOf(
                "event" to "tracks",
                "audio" to audio,
                "video" to video,
                "text" to text,
                "selectedAudio" to selAudio,
                "selectedVideo" to selVideo,
                "selectedText" to selText,
            )
        )
    }

    /**
     * Only the first text track whose label matches is selected; with no match the label stays
     * pending for later onTracksChanged calls until open clears it or another select replaces it.
     */
    private fun applyPendingSubtitle(tracks: Tracks) {
        val label = pendingSubtitleLabel ?: return
        for ((groupIndex, group) in tracks.groups.withIndex()) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (trackIndex in 0 until group.length) {
                if (group.getTrackFormat(trackIndex).label == label) {
                    pendingSubtitleLabel = null
                    // The label is cleared before selecting, and selectTrack resolves the id
                    // against player.currentTracks, whose group order is the one scanned here.
                    selectTrack("text", "$groupIndex:$trackIndex")
                    return
                }
            }
        }
    }

    /**
     * Falls back to the average bitrate when the peak bitrate is unset, and stays null when
     * neither is known.
     */
    private fun describeTrack(id: String, format: Format, selected: Boolean, supported: Boolean): Map<String, Any?> {
        val bitrate = format.bitrate.takeIf { it != Format.NO_VALUE }
            ?: format.averageBitrate.takeIf { it != Format.NO_VALUE }
        return mapOf(
            "id" to id,
            "title" to (format.label ?: format.id),
            "language" to format.language,
            "codec" to (format.codecs ?: format.sampleMimeType),
            "width" to format.width.takeIf { it != Format.NO_VALUE },
            "height" to format.height.takeIf { it != Format.NO_VALUE },
            "channels" to format.channelCount.takeIf { it != Format.NO_VALUE },
            "sampleRate" to format.sampleRate.takeIf { it != Format.NO_VALUE },
            "bitrate" to bitrate,
            "selected" to selected,
            "supported" to supported,
        )
    }

    /**
     * Unset position and size values become null, so the host can tell "not given" apart from 0.
     */
    private fun describeBitmapCue(cue: Cue, bitmap: Bitmap, bytes: ByteArray): Map<String, Any?> {
        return mapOf(
            "bytes" to bytes,
            "width" to bitmap.width,
            "height" to bitmap.height,
            "position" to dimenOrNull(cue.position),
            "positionAnchor" to typeOrNull(cue.positionAnchor),
            "line" to dimenOrNull(cue.line),
            "lineType" to typeOrNull(cue.lineType),
            "lineAnchor" to typeOrNull(cue.lineAnchor),
            "size" to dimenOrNull(cue.size),
            "bitmapHeight" to dimenOrNull(cue.bitmapHeight),
        )
    }

    private fun dimenOrNull(value: Float): Double? = if (value == Cue.DIMEN_UNSET) null else value.toDouble()

    private fun typeOrNull(value: Int): Int? = if (value == Cue.TYPE_UNSET) null else value

    private fun encodePng(bitmap: Bitmap): ByteArray? {
        var bytes: ByteArray? = null
        try {
            // The initial capacity is only an estimate: a 400x100 ARGB_8888 bitmap has 160000
            // bytes, so the stream starts at 20000 bytes and grows as needed.
            val stream = ByteArrayOutputStream(bitmap.byteCount / 8)
            // PNG is lossless, so the quality value of 100 has no effect.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                bytes = stream.toByteArray()
            }
        } catch (e: Exception) {
            // A failure is logged and gives null, and the caller then leaves this cue out of the
            // event.
            Log.e(TAG, "encode subtitle bitmap failed", e)
        }
        return bytes
    }

    // id 形如 "group:track"；类型或下标不符时返回 null。
    private fun findTrack(trackType: Int, id: String): Pair<Tracks.Group, Int>? {
        // "1:0" splits into group 1 and track 0; "1:0:2", "1" and "a:0" are rejected.
        val parts = id.split(':')
        if (parts.size != 2) return null
        val groupIndex = parts[0].toIntOrNull() ?: return null
        val trackIndex = parts[1].toIntOrNull() ?: return null
        val group = player.currentTracks.groups.getOrNull(groupIndex) ?: return null
        // The group must have the requested type and the track index must be below the group's
        // length, so "0:0" pointing at a video group returns null for an audio request.
        if (group.type == trackType && trackIndex < group.length) {
            return Pair(group, trackIndex)
        }
        return null
    }

    private fun guessSubtitleMimeType(url: String): String {
        // Matching ignores case, so ".VTT" gives text/vtt; only the very end of the url is
        // checked, so "x.vtt?t=1" falls through to SubRip.
        val lower = url.lowercase(Locale.ROOT)
        return when {
            lower.endsWith(".vtt") -> "text/vtt"
            lower.endsWith(".ssa") || lower.endsWith(".ass") -> "text/x-ssa"
            lower.endsWith(".ttml") || lower.endsWith(".xml") || lower.endsWith(".dfxp") -> "application/ttml+xml"
            else -> "application/x-subrip"
        }
    }

    /**
     * These are the only type strings selectTrack accepts.
     */
    private fun trackTypeOf(type: String): Int? = when (type) {
        "audio" -> C.TRACK_TYPE_AUDIO
        "video" -> C.TRACK_TYPE_VIDEO
        "text" -> C.TRACK_TYPE_TEXT
        else -> null
    }

    /**
     * Does nothing before the first open, since there is no url yet.
     */
    private fun prepare(startPositionMs: Long, autoPlay: Boolean) {
        val url = currentUrl ?: return
        // The headers are set before the item is built, so every request made for this prepare
        // uses them.
        httpDataSourceFactory.setDefaultRequestProperties(currentHeaders)  // 当前请求头

        // 外挂字幕随 item 重建。
        val subConfigs = if (currentSubtitles.isNotEmpty()) ImmutableList.copyOf(currentSubtitles.toList())
        else ImmutableList.of<MediaItem.SubtitleConfiguration>()
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(url))
            .setMimeType(currentMimeType)  // null 让 ExoPlayer 探测
            .setSubtitleConfigurations(subConfigs)
            .build()

        // Replaces the whole playlist with this single item at index 0, clamping a negative start
        // position to 0.
        player.setMediaItems(ImmutableList.of(mediaItem), 0, startPositionMs.coerceAtLeast(0L))
        // Set before prepare so that playback starts as soon as the player becomes ready when
        // autoPlay is true.
        player.playWhenReady = autoPlay
        player.prepare()
    }

    override fun onEvents(player: Player, events: Player.Events) {}

    override fun onPlayerError(error: PlaybackException) {
        // BEHIND_LIVE_WINDOW：回到默认位置重新 prepare。
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Seeking to C.TIME_UNSET goes to the item's default position, which for a live stream
            // is its live edge; this path never emits an error event.
            player.seekTo(player.currentMediaItemIndex, C.TIME_UNSET)
            player.prepare()
            return
        }
        // 按错误码换一个 mime 重新 prepare，只试一次防死循环。
        val retryMime = ExoBuild.mimeTypeForError(error.errorCode)
        // A retry happens only when the error code maps to a mime, none has been tried since open,
        // the mime differs from the current one, and a url is set. The retry keeps playWhenReady.
        if (retryMime != null && !formatRetried && retryMime != currentMimeType && currentUrl != null) {
            // The flag is set before preparing, so if the retried mime fails too, the next error
            // skips this branch and is reported.
            formatRetried = true
            currentMimeType = retryMime
            // Resumes from the current position and keeps the current play/pause intent.
            prepare(player.currentPosition, player.playWhenReady)
            return
        }
        // Reached when neither the live-window recovery nor the one-time mime retry applies; the
        // library message is used when present, otherwise the constant's name.
        emit(
            mapOf(
                "event" to "error",
                "code" to error.errorCode,
                "message" to (error.message ?: errorCodeName(error.errorCode)),
            )
        )
    }

    /**
     * Errors are handled in onPlayerError; this callback and the remaining no-op overrides below
     * are ignored.
     */
    override fun onPlayerErrorChanged(error: PlaybackException?) {}
    @Deprecated("Deprecated in Java")
    override fun onPositionDiscontinuity(reason: Int) {}
    override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {}
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}
    override fun onAudioSessionIdChanged(audioSessionId: Int) {}
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}
    override fun onMetadata(metadata: Metadata) {}
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}
    override fun onVolumeChanged(volume: Float) {}

    companion object {
        private const val TAG = "ExoPlayerInstance"
        /**
         * 250 ms gives about four position events per second.
         */
        private const val POSITION_INTERVAL_MS = 250L
        /**
         * Used only until the first video size with positive dimensions arrives.
         */
        private const val PLACEHOLDER_WIDTH = 1280
        private const val PLACEHOLDER_HEIGHT = 720
        /**
         * Public so callers can send these values; neither contains a colon, so they cannot be
         * confused with "group:track" ids.
         */
        const val AUTO_ID = "auto"
        const val SUBTITLE_OFF_ID = "no"

        /**
         * Maps a code to its constant's name for use as an error message; codes of 1000000 and
         * above are reported as custom, and anything else unknown is reported as invalid.
         */
        private fun errorCodeName(code: Int): String = when (code) {
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "ERROR_CODE_IO_FILE_NOT_FOUND"
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "ERROR_CODE_IO_NO_PERMISSION"
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
            PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "ERROR_CODE_DECODER_INIT_FAILED"
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED -> "ERROR_CODE_DECODER_QUERY_FAILED"
            PlaybackException.ERROR_CODE_DECODING_FAILED -> "ERROR_CODE_DECODING_FAILED"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
            PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
            PlaybackException.ERROR_CODE_DRM_UNSPECIFIED -> "ERROR_CODE_DRM_UNSPECIFIED"
            PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
            PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
            PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR -> "ERROR_CODE_DRM_CONTENT_ERROR"
            PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
            PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> "ERROR_CODE_DRM_SYSTEM_ERROR"
            PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED -> "ERROR_CODE_DRM_DEVICE_REVOKED"
            PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
            PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED ->
                "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
            PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED ->
                "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
            PlaybackException.ERROR_CODE_TIMEOUT -> "ERROR_CODE_TIMEOUT"
            PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
            PlaybackException.ERROR_CODE_REMOTE_ERROR -> "ERROR_CODE_REMOTE_ERROR"
            PlaybackException.ERROR_CODE_INVALID_STATE -> "ERROR_CODE_INVALID_STATE"
            PlaybackException.ERROR_CODE_BAD_VALUE -> "ERROR_CODE_BAD_VALUE"
            PlaybackException.ERROR_CODE_CONTENT_ALREADY_PLAYING -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
            PlaybackException.ERROR_CODE_END_OF_PLAYLIST -> "ERROR_CODE_END_OF_PLAYLIST"
            PlaybackException.ERROR_CODE_SKIP_LIMIT_REACHED -> "ERROR_CODE_SKIP_LIMIT_REACHED"
            PlaybackException.ERROR_CODE_CONCURRENT_STREAM_LIMIT -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
            PlaybackException.ERROR_CODE_PARENTAL_CONTROL_RESTRICTED -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
            PlaybackException.ERROR_CODE_AUTHENTICATION_EXPIRED -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
            PlaybackException.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
            PlaybackException.ERROR_CODE_NOT_AVAILABLE_IN_REGION -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
            PlaybackException.ERROR_CODE_NOT_SUPPORTED -> "ERROR_CODE_NOT_SUPPORTED"
            PlaybackException.ERROR_CODE_PERMISSION_DENIED -> "ERROR_CODE_PERMISSION_DENIED"
            PlaybackException.ERROR_CODE_SETUP_REQUIRED -> "ERROR_CODE_SETUP_REQUIRED"
            PlaybackException.ERROR_CODE_DISCONNECTED -> "ERROR_CODE_DISCONNECTED"
            PlaybackException.ERROR_CODE_UNSPECIFIED -> "ERROR_CODE_UNSPECIFIED"
            in 1000000..Int.MAX_VALUE -> "custom error code"
            else -> "invalid error code"
        }
    }
}

/*
 * Bridges a Flutter method channel to ExoPlayerInstance objects kept by integer id. A create call
 * allocates the id, an event channel named with that id, and the player; all later player calls
 * find the player through playerId. Player events pass through emitEvent to the main thread and
 * reach the Dart sink, or are buffered until the first listen. Cache stats and clearing run on one
 * background thread and reply through the main handler. onAttachedToEngine must run before any
 * call, because it sets the context, messenger and executor that the handlers read.
 */
package com.valvivik.flutter_ant_video.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * ExoPlayer 后端插件：管理播放器实例、各自的事件通道以及磁盘缓存操作。
 */
class ExoPlayerPlugin : FlutterPlugin, MethodCallHandler {
    companion object {
        private const val CHANNEL = "flutter_ant_video/exo_player"
        private const val EVENT_CHANNEL_PREFIX = "flutter_ant_video/exo_player/events"
        private const val TAG = "ExoPlayerPlugin"
        /**
         * This caps the events buffered for each player; once the cap is passed, the oldest
         * entries are dropped first.
         */
        private const val MAX_PENDING_EVENTS = 64
    }

    private lateinit var channel: MethodChannel
    private var messenger: BinaryMessenger? = null
    private var textureRegistry: TextureRegistry? = null
    /**
     * Set in onAttachedToEngine; reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Ids start at 1 and only grow, so a disposed id is never handed out again by this plugin
     * object.
     */
    private var nextPlayerId = 1

    /**
     * These maps are touched by the method handler, the stream callbacks and deliverEvent, which
     * all run on the main thread.
     */
    private val players = mutableMapOf<Int, ExoPlayerInstance>()
    private val eventChannels = mutableMapOf<Int, EventChannel>()
    private val eventSinks = mutableMapOf<Int, EventChannel.EventSink>()

    /** Flutter 订阅 EventChannel 之前 playerId 的事件暂存，首次 listen 时回放，避免丢事件。 */
    private val pendingEvents = mutableMapOf<Int, MutableList<Map<String, Any?>>>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        messenger = binding.binaryMessenger
        textureRegistry = binding.textureRegistry
        // The thread is a daemon, so a queued cache task does not hold up JVM exit.
        cacheExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "exo-cache-io").apply { isDaemon = true }
        }

        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }

        // 注册 PlatformView 工厂：Flutter 侧 AndroidView(viewType: 'flutter_ant_video/exo_surface_view', creationParams: {playerId})。
        binding.platformViewRegistry.registerViewFactory(
            ExoSurfaceViewFactory.VIEW_TYPE,
            ExoSurfaceViewFactory { id -> players[id] },
        )

        Log.d(TAG, "ExoPlayerPlugin attached")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // The keys are copied first because disposePlayer removes entries from players, and doing
        // that while iterating the live key set would fail.
        players.keys.toList().forEach { disposePlayer(it) }
        // shutdown still lets a task that is already queued finish, and that task still posts its
        // reply through mainHandler.
        cacheExecutor?.shutdown()
        cacheExecutor = null
        messenger = null
        textureRegistry = null
    }

    /**
     * create, cacheStats and clearCache need no player. Every other method needs a playerId that
     * maps to a live player, or it gets INVALID_PLAYER.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "create" -> {
                handleCreate(call, result)
                return
            }
            "cacheStats" -> {
                handleCacheStats(result)
                return
            }
            "clearCache" -> {
                handleClearCache(result)
                return
            }
        }

        val playerId = call.argument<Int>("playerId")
        val player = playerId?.let { players[it] }
        if (playerId == null || player == null) {
            // When the id is missing, the message reads "Player null not found".
            result.error("INVALID_PLAYER", "Player $playerId not found", null)
            return
        }

        when (call.method) {
            "open" -> {
                val url = call.argument<String>("url")
                val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()
                // Dart integers can arrive as Integer or Long, so the value is read as Number and
                // widened; a missing value means 0.
                val startMs = (call.argument<Number>("startPositionMs")?.toLong()) ?: 0L
                val isLive = call.argument<Boolean>("isLive") ?: false
                val mimeType = call.argument<String>("mimeType")
                // Playback starts on open unless play is explicitly false.
                val autoPlay = call.argument<Boolean>("play") ?: true
                if (url.isNullOrBlank()) {
                    result.error("INVALID_ARGS", "url is required", null)
                    return
                }
                player.open(url, headers, startMs, isLive, mimeType, autoPlay)
                result.success(null)
            }
            "play" -> {
                player.play()
                result.success(null)
            }
            "seek" -> {
                val positionMs = (call.argument<Number>("positionMs")?.toLong()) ?: 0L
                player.seek(positionMs)
                result.success(null)
            }
            "stop" -> {
                player.stop()
                result.success(null)
            }
            "pause" -> {
                player.pause()
                result.success(null)
            }
            "selectTrack" -> {
                val type = call.argument<String>("type")
                val id = call.argument<String>("id")
                if (type == null || id == null) {
                    result.error("INVALID_ARGS", "type and id are required", null)
                    return
                }
                player.selectTrack(type, id)
                result.success(null)
            }
            "addExternalSubtitle" -> {
                // 运行时挂载外挂字幕，把挂载结果回传给 Dart；url 为空直接回 false。
                val url = call.argument<String>("url")
                if (url.isNullOrBlank()) {
                    result.success(false)
                } else {
                    result.success(
                        player.addExternalSubtitle(
                            url,
                            call.argument<String>("mimeType"),
                            call.argument<String>("title"),
                            call.argument<Boolean>("select") ?: true,
                        ),
                    )
                }
            }
            "setVolume" -> {
                // A missing volume falls back to 100.0, and a missing speed below falls back to
                // 1.0.
                player.setVolume((call.argument<Number>("volume")?.toDouble()) ?: 100.0)
                result.success(null)
            }
            "setLooping" -> {
                player.setLooping(call.argument<Boolean>("looping") ?: false)
                result.success(null)
            }
            "setSpeed" -> {
                player.setSpeed((call.argument<Number>("speed")?.toDouble()) ?: 1.0)
                result.success(null)
            }
            "dispose" -> {
                // After dispose, a later call with the same id gets INVALID_PLAYER.
                disposePlayer(playerId)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun handleCreate(call: MethodCall, result: Result) {
        val messenger = this.messenger
        if (messenger == null) {
            result.error("NOT_ATTACHED", "Plugin is not attached to an engine", null)
            return
        }

        // Only renderMode 1 selects SurfaceView; null or any other value, such as 0 or 2, gives
        // TEXTURE.
        val renderMode = when (call.argument<Int>("renderMode")) {
            1 -> RenderMode.SURFACE_VIEW
            else -> RenderMode.TEXTURE
        }
        val audioPassThrough = call.argument<Boolean>("audioPassThrough") ?: false
        // Missing sizes become 0 and are passed on unchanged; the log below reports the cache
        // through player.cacheEnabled, not through this number.
        val cacheSizeMb = call.argument<Int>("cacheSizeMb") ?: 0
        val bufferSeconds = call.argument<Int>("bufferSeconds") ?: 0

        // The id is used up before the player is built, so a failed create still skips that
        // number.
        val id = nextPlayerId++
        val eventChannel = EventChannel(
            messenger,
            "$EVENT_CHANNEL_PREFIX/$id",
        )
        // The stream handler exists before the player does, so events the constructor emits are
        // buffered under this id rather than lost.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
                if (sink == null) return
                // A repeated listen replaces the sink; buffered events are replayed only once,
                // because remove empties the buffer.
                eventSinks[id] = sink
                // 冲刷首次 listen 之前积压的事件。
                pendingEvents.remove(id)?.forEach { sink.success(it) }
            }

            override fun onCancel(arguments: Any?) {
                // After cancel, new events are buffered again until the next listen.
                eventSinks.remove(id)
            }
        })
        eventChannels[id] = eventChannel

        try {
            // The callback captures id, not the player, so events are routed correctly even before
            // players[id] is set.
            val player = ExoPlayerInstance(
                appContext,
                renderMode,
                textureRegistry,
                { event -> emitEvent(id, event) },
                audioPassThrough = audioPassThrough,
                cacheSize = cacheSizeMb,
                bufferSeconds = bufferSeconds,
            )
            players[id] = player
            val textureId = player.textureId
            val cacheLabel = if (player.cacheEnabled) "${cacheSizeMb}MB" else "off"
            Log.d(TAG, "player $id created, renderMode=$renderMode texture=$textureId passThrough=$audioPassThrough cache=$cacheLabel buffer=${bufferSeconds}s")
            // Dart uses playerId for later calls and as the event channel suffix.
            result.success(mapOf("playerId" to id, "textureId" to player.textureId))
        } catch (e: Exception) {
            Log.e(TAG, "create player failed", e)
            // Undo the channel setup so a failed id leaves no handler, sink or buffered events
            // behind.
            eventChannel.setStreamHandler(null)
            eventChannels.remove(id)
            eventSinks.remove(id)
            pendingEvents.remove(id)
            result.error("CREATE_FAILED", e.message ?: e.toString(), null)
        }
    }

    /** 事件统一在主线程投递：已在主线程直接投递，否则经 mainHandler 转发。 */
    private fun emitEvent(playerId: Int, event: Map<String, Any?>) {
        // On the main thread the event is delivered synchronously; from other threads it is
        // posted, and posted events keep the handler queue's order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverEvent(playerId, event)
        } else {
            mainHandler.post { deliverEvent(playerId, event) }
        }
    }

    private fun deliverEvent(playerId: Int, event: Map<String, Any?>) {
        val sink = eventSinks[playerId]
        if (sink != null) {
            sink.success(event)
            return
        }
        // 未 listen（position / cues 事件丢弃，其余暂存）
        if (event["event"] == "position" || event["event"] == "cues") return
        val pending = pendingEvents.getOrPut(playerId) { mutableListOf() }
        pending.add(event)
        // For example, with 64 stored, adding a 65th makes the size 65, and the oldest is removed,
        // leaving 64.
        while (pending.size > MAX_PENDING_EVENTS) pending.removeAt(0)
    }

    private fun disposePlayer(playerId: Int) {
        // The player is disposed before its stream handler is cleared, so any event it emits
        // synchronously on the main thread during dispose still finds the sink.
        players.remove(playerId)?.dispose()
        eventChannels.remove(playerId)?.setStreamHandler(null)
        eventSinks.remove(playerId)
        pendingEvents.remove(playerId)
    }
    // 磁盘缓存 IO 跑在独立的 named daemon 线程，结果经 mainHandler 回到主线程再回复 Dart。
    private var cacheExecutor: ExecutorService? = null

    private fun handleCacheStats(result: Result) {
        // A local copy is used so the executor that passed the null check is the one that runs the
        // task.
        val executor = cacheExecutor
        if (executor == null) {
            result.error("NOT_ATTACHED", "Plugin is not attached to an engine", null)
            return
        }
        // appContext is read here on the main thread, so the background task does not touch the
        // field.
        val context = appContext
        // The single thread runs tasks one at a time in submit order, so a stats request queued
        // after clearCache sees the cleared state.
        executor.execute {
            val stats = mapOf(
                "usedBytes" to ExoCache.usedBytes(context),
                "limitBytes" to ExoCache.limitBytes(),
            )
            mainHandler.post { result.success(stats) }
        }
    }

    private fun handleClearCache(result: Result) {
        val executor = cacheExecutor
        if (executor == null) {
            result.error("NOT_ATTACHED", "Plugin is not attached to an engine", null)
            return
        }
        val context = appContext
        executor.execute {
            val cleared = ExoCache.clear(context)
            mainHandler.post { result.success(cleared) }
        }
    }

}

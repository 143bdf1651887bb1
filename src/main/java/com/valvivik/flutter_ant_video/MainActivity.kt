/*
 * Collects file paths from incoming view and share intents, keeping only video files or .js/.py
 * scripts, and hands them to Flutter over the file-open MethodChannel. Paths gather in
 * pendingFiles until Dart calls getInitialFiles, which drains them. Once the channel exists, the
 * same paths are also pushed through onNewFiles. configureFlutterEngine registers plugins, starts
 * the jar proxy on its own thread and answers TV-detection calls. finish() is skipped while
 * FinishGuard's time window is open and the call stack holds com.github.catvod classes.
 */
package com.valvivik.flutter_ant_video

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log

import com.valvivik.flutter_ant_video.exoplayer.ExoPlayerPlugin
import com.ryanheise.audioservice.AudioServiceActivity

import guard.FinishGuard

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

class MainActivity : AudioServiceActivity() {

    companion object {
        /**
         * Each entry includes its leading dot, so only a real extension matches, never a bare name
         * ending in "mp4".
         */
        private val VIDEO_EXTENSIONS = setOf(
            ".3gp", ".asf", ".avi", ".flv", ".m2ts", ".m4v", ".mkv",
            ".mov", ".mp4", ".mpeg", ".mpg", ".mts", ".ogv", ".rm",
            ".rmvb", ".ts", ".webm", ".wmv"
        )

        /**
         * The value is lowercased first, so "/sdcard/A.MP4" becomes "/sdcard/a.mp4" and matches
         * ".mp4". Locale.US keeps the lowercasing the same on every device locale.
         */
        private fun isVideoFile(value: String): Boolean {
            val lower = value.lowercase(Locale.US)
            return VIDEO_EXTENSIONS.any { lower.endsWith(it) }
        }

        /**
         * This is the same suffix test as isVideoFile, limited to .js and .py.
         */
        private fun isScriptFile(value: String): Boolean {
            val lower = value.lowercase(Locale.US)
            return lower.endsWith(".js") || lower.endsWith(".py")
        }
    }

    private val tvDetectionChannelName = "flutter_ant_video/tv_detection"
    private val externalPlayerChannelName = "flutter_ant_video/external_player"
    private val fileOpenChannelName = "flutter_ant_video/file_open"
    private val youtubeHttpChannelName = "flutter_ant_video/youtube_http"

    /**
     * queueOpenedFiles appends here and the getInitialFiles handler copies and clears it. Entries
     * are not deduplicated across separate intents.
     */
    private val pendingFiles = mutableListOf<String>()
    private val jarHost by lazy { Executors.newSingleThreadExecutor() }
    /**
     * This stays null until configureFlutterEngine assigns it, and while it is null
     * queueOpenedFiles only queues.
     */
    private var fileOpenChannel: MethodChannel? = null
    /**
     * Gathers URIs from the data field (VIEW), EXTRA_STREAM (SEND or SEND_MULTIPLE) and any
     * clipData, then maps each one to a path string or drops it. A null intent, or an unknown
     * action with no clipData, yields an empty list.
     */
    private fun extractIntentPaths(intent: Intent?): List<String> {
        if (intent == null) return emptyList()
        val uris = mutableListOf<Uri>()

        when (intent.action) {
            Intent.ACTION_VIEW -> {
                intent.data?.let { uris.add(it) }
            }

            Intent.ACTION_SEND -> {
                val stream: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
                if (stream != null) uris.add(stream)
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                val streams = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                if (streams != null) uris.addAll(streams)
            }
        }
        // clipData is read for every action, so a shared URI can be added twice here. distinct at
        // the end collapses the duplicate.
        intent.clipData?.let { clipData ->
            for (index in 0 until clipData.itemCount) {
                val uri = clipData.getItemAt(index).uri
                if (uri != null) uris.add(uri)
            }
        }

        return uris
            .mapNotNull { uri ->
                val displayName = try {
                    // If the display-name lookup throws, the name becomes null and the remaining
                    // checks still run on the path and last segment.
                    contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                    }
                } catch (e: Exception) {
                    null
                }
                val lastSegment = uri.lastPathSegment
                val mimeType = contentResolver.getType(uri)
                // The MIME test ignores case, so "Video/MP4" counts as video.
                val hasVideoMime = mimeType?.lowercase(Locale.US)?.startsWith("video/") == true
                val hasVideoPath = uri.path?.let { isVideoFile(it) } == true ||
                    displayName?.let { isVideoFile(it) } == true ||
                    lastSegment?.let { isVideoFile(it) } == true

                // The script check wins over the video check. A URI whose path, display name or
                // last segment ends in .js or .py is treated as a script even if its MIME type is
                // video.
                val scriptPath = uri.path?.takeIf { isScriptFile(it) }
                    ?: displayName?.takeIf { isScriptFile(it) }
                    ?: lastSegment?.takeIf { isScriptFile(it) }
                if (scriptPath != null) {
                    // A file: URI is returned only if its own path is script-like. If only the
                    // display name matched, the result is null and the URI is dropped.
                    if (uri.scheme == "file") {
                        uri.path?.takeIf { isScriptFile(it) }
                    } else {
                        // Only a script-like display name or last path segment is used as the copy's name
                        val spiderName = displayName?.takeIf { isScriptFile(it) }
                            ?: lastSegment?.takeIf { isScriptFile(it) }
                        // Other schemes are copied into the cache, and the copy's absolute path is
                        // returned. The result is null when no script-like name exists or the copy
                        // fails.
                        spiderName?.let { copyOpenedSpiderFile(uri, it) }
                    }
                } else if (!hasVideoMime && !hasVideoPath) {
                    // URIs that are neither scripts nor videos are dropped here.
                    null
                } else if (uri.scheme == "file") {
                    uri.path
                } else {
                    // For content URIs, this tries the MediaStore DATA column for a real file path
                    // and uses it only if that file exists. Otherwise the URI string itself is
                    // passed on.
                    try {
                        contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                            val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                        }
                    } catch (e: Exception) {
                        null
                    }
                        ?.takeIf { File(it).exists() }
                        ?: uri.toString()
                }
            }
            .distinct()
    }

    /**
     * Writes the content into cacheDir/external_spiders and overwrites any earlier copy with the
     * same name. It returns null if openInputStream gives null or any step throws.
     */
    private fun copyOpenedSpiderFile(uri: Uri, displayName: String): String? {
        return try {
            val dir = File(cacheDir, "external_spiders").apply {
                if (!exists()) mkdirs()
            }
            // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe
            // become underscores. For example, "a:b?.js" turns into "a_b_.js".
            val target = File(dir, displayName.replace(Regex("[\\\\/:*?\"<>|]"), "_"))
            contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
                target.absolutePath
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Copy opened spider file failed: $uri", e)
            null
        }
    }

    /**
     * An empty list does nothing. Paths are always queued, even when they are also pushed, so the
     * same paths can reach Dart both through onNewFiles and a later getInitialFiles.
     */
    private fun queueOpenedFiles(paths: List<String>) {
        if (paths.isEmpty()) return
        pendingFiles.addAll(paths)
        Log.d("MainActivity", "Queued opened files: $paths")
        val channel = fileOpenChannel ?: return
        // Flutter requires MethodChannel calls on the platform (main) thread, so the push is
        // posted to the main looper with the channel captured at queue time.
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod(
                "onNewFiles",
                mapOf("filePaths" to paths),
            )
        }
    }

    override fun getInitialRoute(): String {
        return "/"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this newest one.
        setIntent(intent)
        val paths = extractIntentPaths(intent)
        if (paths.isEmpty()) return
        queueOpenedFiles(paths)
    }

    /**
     * Returns true if any one of three signals holds: the leanback feature, no touchscreen, or
     * television UI mode on API 26 and up. A touchscreen tablet in normal UI mode returns false.
     */
    private fun isTelevision(): Boolean {
        val pm = packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
            if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        }
        return false
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val jarSpiderPlugin = com.valvivik.flutter_ant_video.jarspider.JarSpiderPlugin()
        flutterEngine.plugins.add(jarSpiderPlugin)
        // startProxy runs on a separate thread named JarProxyBoot, so engine setup does not wait
        // for it.
        Thread({ jarSpiderPlugin.startProxy(this) }, "JarProxyBoot").start()
        flutterEngine.plugins.add(ExoPlayerPlugin())

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, tvDetectionChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isTelevision" -> result.success(isTelevision())
                    else -> result.notImplemented()
                }
            }

        // This channel and youtube_http answer every call with notImplemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, externalPlayerChannelName)
            .setMethodCallHandler { _, result ->
                result.notImplemented()
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, youtubeHttpChannelName)
            .setMethodCallHandler { _, result ->
                result.notImplemented()
            }

        // File open channel
        fileOpenChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, fileOpenChannelName).also { ch ->
            ch.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getInitialFiles" -> {
                        // The queue is copied before it is cleared, so the returned list keeps its
                        // entries. A second call returns an empty list unless new files have
                        // arrived.
                        val files = pendingFiles.toList()
                        pendingFiles.clear()
                        result.success(files)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        // This runs after fileOpenChannel is assigned, so files from the launching intent are both
        // queued and pushed via onNewFiles.
        queueOpenedFiles(extractIntentPaths(intent))

    }

    override fun finish() {
        // Suppression applies only while the current uptime is at or before
        // FinishGuard.suppressUntil. After that, finish always proceeds.
        if (SystemClock.uptimeMillis() <= FinishGuard.suppressUntil) {
            // The current thread's stack trace shows whether any frame on the calling chain
            // belongs to a catvod class.
            val fromJarStack = Thread.currentThread().stackTrace.any {
                val cls = it.className
                cls.startsWith("com.github.catvod.") ||
                    cls.startsWith("com.github.catvod.spider.") ||
                    cls.startsWith("com.github.catvod.api.") ||
                    cls.startsWith("com.github.catvod.utils.")
            }
            if (fromJarStack) {
                Log.d("MainActivity", "Suppress MainActivity.finish() requested by jar UI flow")
                return
            }
        }
        super.finish()
    }
}

package com.valvivik.flutter_ant_video.exoplayer

import android.content.Context
import android.util.Log

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

import java.io.File

/**
 * Process-wide ExoPlayer [Cache] singleton.
 *
 * One [SimpleCache] on an LRU evictor, refcounted by active players: opened on
 * the first activation, reopened with a new limit only when no player holds it.
 * While players hold it the cache can't be wiped (`clear` returns false).
 */
@OptIn(UnstableApi::class)
object ExoCache {
    private const val TAG = "ExoCache"
    private const val DIR_NAME = "exo_media"
    private const val MIN_SIZE_MB = 32
    private const val MB = 1024L * 1024L

    /**
     * cacheBytes is 0 whenever cache is null; closeLocked resets both together.
     */
    private var cache: SimpleCache? = null
    private var cacheBytes: Long = 0

    /** Active players referencing [cache]; while > 0 the LRU can't be cleared/resized. */
    private var users: Int = 0

    private fun cacheDir(context: Context): File = File(context.cacheDir, DIR_NAME)

    /** True when [file] is a regular file (not a folder, not missing). */
    fun isRegularFile(file: File): Boolean = file.isFile

    private fun directorySize(dir: File): Long =
        if (!dir.isDirectory) 0L
        else dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /** Current LRU limit in bytes; 0 while the cache is closed. */
    @Synchronized
    fun limitBytes(): Long = cacheBytes

    /**
     * Callers already hold the object monitor. The fields are reset even if release throws, so a
     * later open can still proceed.
     */
    private fun closeLocked() {
        try {
            cache?.release()
        } catch (e: Exception) {
            Log.e(TAG, "release cache failed", e)
        }
        cache = null
        cacheBytes = 0
    }

    /**
     * Take a reference to the shared [Cache], opening it (or reopening on a limit change while
     * no player uses it). The limit is clamped to a 32 MB floor. Null when the cache can't be
     * opened. Pair every non-null result with [release].
     */
    @Synchronized
    fun acquire(context: Context, limitMb: Int): Cache? {
        // Floor at 32 MB, e.g. 10 becomes 32, while 256 gives 256 × 1048576 = 268435456 bytes.
        val safe = if (limitMb < MIN_SIZE_MB) MIN_SIZE_MB else limitMb
        val bytes = safe.toLong() * MB

        val open = cache
        if (open != null) {
            // Can't resize while other players hold references; keep serving the active limit.
            if (bytes == cacheBytes || users > 0) {
                // A caller asking for a different limit here still gets the old one; limitBytes
                // reports the limit actually in force.
                users++
                return open
            }
            closeLocked() // no users → safe to resize
        }

        // If opening fails, cache stays null, so the next acquire tries to open again.
        return try {
            val evictor = LeastRecentlyUsedCacheEvictor(bytes)
            val db = StandaloneDatabaseProvider(context)
            val c = SimpleCache(cacheDir(context), evictor, db)
            cache = c
            cacheBytes = bytes
            // The new instance has exactly one holder, this caller.
            users = 1
            val limit = bytes / MB
            val used = c.cacheSpace / MB
            Log.d(TAG, "cache opened: ${limit}MB used=${used}MB")
            c
        } catch (e: Exception) {
            Log.e(TAG, "open cache failed", e)
            null
        }
    }

    /** Drop one reference when a player using the shared cache stops. */
    @Synchronized
    fun release() {
        // The guard stops an extra release from driving the count below zero. A cache at zero
        // users stays open and is closed only by a later resize.
        if (users > 0) users--
    }

    /** Bytes held by the open cache, or the size of the cache directory while it is closed. */
    @Synchronized
    fun usedBytes(context: Context): Long {
        cache?.let { return it.cacheSpace }
        // Not opened yet — just sum the directory without keeping it open.
        return directorySize(cacheDir(context))
    }

    /**
     * Wipe every cached entry, or delete the cache directory when the cache is closed. Returns
     * false (without touching disk) when players still hold the cache, so the caller can ask the
     * user to stop playback first, and false when the wipe fails.
     */
    @Synchronized
    fun clear(context: Context): Boolean {
        if (users > 0) {
            Log.w(TAG, "clear skipped: $users player(s) still using the cache")
            return false
        }
        return try {
            val c = cache
            if (c != null) {
                // The keys are copied first, so removing entries doesn't change the set being
                // iterated.
                for (key in c.keys.toList()) c.removeResource(key)
            } else {
                // The directory and its database index are removed without opening the cache.
                SimpleCache.delete(cacheDir(context), StandaloneDatabaseProvider(context))
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "clear cache failed", e)
            false
        }
    }
}

package com.valvivik.flutter_ant_video.exoplayer

import android.net.Uri

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource

import java.util.Locale

/**
 * [DataSource.Factory] that serves progressive HTTP(S) media through the disk
 * [Cache], filling it from [upstream]. Live streams, local hosts and
 * playlists/manifests bypass the cache and go straight to [upstream].
 *
 * Both DataSources are handed to [RoutingDataSource], which picks one per
 * request.
 */
@OptIn(UnstableApi::class)
class ExoCacheDataSourceFactory(
    private val upstream: DataSource.Factory,
    cache: Cache,
) : DataSource.Factory {

    private val cached: DataSource.Factory = CacheDataSource.Factory().apply {
        setCache(cache)
        setUpstreamDataSourceFactory(upstream)
        // After a cache read or write error, the request continues from the upstream instead of
        // failing.
        setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    private companion object {
        // Path extensions of playlists and manifests, which are never cached.
        val PLAYLIST_EXTENSIONS = setOf("m3u8", "m3u", "mpd", "ism", "isml", "manifest")
    }

    /** True for remote HTTP(S) media that is neither a playlist nor a manifest, outside live mode. */
    private fun shouldCache(uri: Uri): Boolean {
        // liveMode is read each time shouldCache runs, so a change affects later routing
        // decisions.
        if (liveMode) return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host
        if (host != null) {
            val normalized = host.lowercase(Locale.ROOT)
            // Loopback hosts are always read from upstream.
            if (normalized == "127.0.0.1" || normalized == "localhost" || normalized == "::1") return false
        }
        // "/v/Index.M3U8" gives "m3u8", which is skipped. A path without a dot gives "", and
        // "/a.b/file" gives "b/file"; both are cached. A null path gives null, which is also
        // cached.
        val ext = uri.path?.lowercase(Locale.ROOT)?.substringAfterLast('.', "")
        return ext !in PLAYLIST_EXTENSIONS
    }

    /** When set, every request goes straight to the upstream and nothing is cached. */
    @Volatile
    var liveMode: Boolean = false

    /**
     * Each call creates a fresh cached and upstream source pair.
     */
    override fun createDataSource(): DataSource =
        // Each request is routed to the cached or the upstream source by [shouldCache].
        RoutingDataSource(
            cached.createDataSource(),
            upstream.createDataSource(),
        ) { spec -> shouldCache(spec.uri) }
}

/*
 * Provides a media3 DataSource that decides on each open whether bytes come from the caching
 * source or the direct one, then forwards read, uri and headers to whichever source was opened.
 */
package com.valvivik.flutter_ant_video.exoplayer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * 数据源路由器：每次 open 按 [useCache] 在 [cached] 与 [direct] 之间选底层。
 * 当前 stream 用 [current] 记住，close 后清空。
 */
@UnstableApi
internal class RoutingDataSource(
    private val cached: DataSource,
    private val direct: DataSource,
    private val useCache: (DataSpec) -> Boolean,
) : DataSource {
    private var current: DataSource? = null

    override fun addTransferListener(transferListener: TransferListener) {
        // Listeners go to both sources because it is not known which one will serve until open.
        cached.addTransferListener(transferListener)
        direct.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val source = if (useCache(dataSpec)) cached else direct
        current = source
        return source.open(dataSpec)
    }

    /**
     * Before open or after close, read reports end of input instead of failing.
     */
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
        current?.read(buffer, offset, readLength) ?: C.RESULT_END_OF_INPUT

    override fun getUri(): Uri? = current?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = current?.responseHeaders ?: emptyMap()

    override fun close() {
        current?.let {
            // current is cleared before closing, so even a throwing close leaves no stale source
            // behind.
            current = null
            it.close()
        }
    }
}

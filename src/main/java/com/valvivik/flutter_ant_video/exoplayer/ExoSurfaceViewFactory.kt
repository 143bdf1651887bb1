/*
 * Builds one ExoSurfaceView per platform view request, reading playerId from the creation params
 * and sharing the plugin's lookup.
 */
package com.valvivik.flutter_ant_video.exoplayer

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class ExoSurfaceViewFactory(
    private val lookup: (Int) -> ExoPlayerInstance?,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    companion object {
        const val VIEW_TYPE = "flutter_ant_video/exo_surface_view"
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *>
        // A missing or non-numeric playerId becomes -1, which no plugin id matches because ids
        // start at 1, so that view never attaches.
        val playerId = (params?.get("playerId") as? Number)?.toInt() ?: -1
        return ExoSurfaceView(context, playerId, lookup)
    }
}

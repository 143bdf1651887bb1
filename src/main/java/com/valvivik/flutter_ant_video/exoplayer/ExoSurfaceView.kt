/*
 * Shows a player's video in a SurfaceView that Flutter embeds as a platform view. The player is
 * looked up by id on every surface callback, so a player created after the view can still get the
 * surface.
 */
package com.valvivik.flutter_ant_video.exoplayer

import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import io.flutter.plugin.platform.PlatformView

/**
 * SurfaceView PlatformView：按 playerId 经 [lookup] 找到播放器，随 surface 生命周期挂载 / 卸载 surface。
 *
 * [lookup] 可能返回 null（播放器尚不存在），此时回调什么都不做。
 * dispose 时调用 [ExoPlayerInstance.detachSurface]。
 */
internal class ExoSurfaceView(
    context: Context,
    private val playerId: Int,
    private val lookup: (Int) -> ExoPlayerInstance?,
) : PlatformView, SurfaceHolder.Callback {
    private val surfaceView = SurfaceView(context)

    init {
        surfaceView.holder.addCallback(this)
    }

    override fun getView(): View = surfaceView

    /**
     * The callback is removed first, so no surface callback reaches the player after the view is
     * disposed.
     */
    override fun dispose() {
        surfaceView.holder.removeCallback(this)
        lookup(playerId)?.detachSurface()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // 若 player 已存在直接挂 surface。
        lookup(playerId)?.attachSurface(holder.surface)
    }

    /**
     * Each size or format change hands over the same surface again, which also covers a player
     * created after surfaceCreated.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        lookup(playerId)?.attachSurface(holder.surface)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        lookup(playerId)?.detachSurface()
    }
}

package com.valvivik.flutter_ant_video.exoplayer

/** Where a player renders: a Flutter texture, or the platform view's SurfaceView. */
enum class RenderMode {
    TEXTURE,
    SURFACE_VIEW,
}

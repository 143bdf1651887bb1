package com.valvivik.flutter_ant_video.jarspider

import android.content.Context
import android.util.Log
import com.github.catvod.Proxy
import fi.iki.elonen.NanoHTTPD
import java.net.ServerSocket

/**
 * Owns the singleton [LocalProxyServer] instance.
 *
 * [start] is idempotent: if the server is already alive, it returns
 * the running port instead of starting a second instance.
 */
object ProxyServerManager {

    val shellActions = setOf(
        "file", "push", "cast", "sync", "search", "setting", "refresh", "control",
        "danmaku",
    )

    @Volatile
    var server: LocalProxyServer? = null

    @Volatile
    var jarLoader: JarLoader? = null

    @Volatile
    var appContext: Context? = null

    /** Spawn (or reuse) the local proxy. Returns the bound port, or -1 on failure. */
    @Synchronized
    fun start(context: Context, jarLoader: JarLoader?): Int {
        val existing = server
        if (existing?.isAlive == true) {
            Log.d("LocalProxyServer", "already running on port ${Proxy.getPort()}")
            return Proxy.getPort()
        }
        this.appContext = context.applicationContext
        this.jarLoader = jarLoader
        // Try ports 9978..9998 in turn and take the first one that can be bound.
        var chosen = -1
        for (candidate in 9978..9998) {
            val ok = try {
                ServerSocket(candidate).use { true }
            } catch (e: Exception) {
                false
            }
            if (ok) { chosen = candidate; break }
        }
        if (chosen < 0) {
            Log.e("LocalProxyServer", "No free port in range 9978..9998")
            return -1
        }
        return try {
            val newServer = LocalProxyServer(chosen)
            newServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, /* daemon */ true)
            server = newServer
            Proxy.set(chosen)
            Log.i("LocalProxyServer", "Started on port $chosen")
            chosen
        } catch (e: Exception) {
            Log.e("LocalProxyServer", "Failed to start on port $chosen", e)
            -1
        }
    }

}

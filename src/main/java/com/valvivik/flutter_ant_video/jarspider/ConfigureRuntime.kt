/*
 * Applies runtime settings from a Flutter method call, then replies on the main thread, where
 * channel results must be delivered.
 */
package com.valvivik.flutter_ant_video.jarspider

import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun configureRuntime(
    plugin: JarSpiderPlugin,
    call: MethodCall,
    result: MethodChannel.Result,
) {
    try {
        plugin.applyRuntimeConfig(call)
        withContext(Dispatchers.Main) { result.success(null) }
    } catch (e: Exception) {
        Log.e("JarSpiderPlugin", "configureRuntime failed", e)
        withContext(Dispatchers.Main) {
            // Failures reach Dart with code CONFIGURE_RUNTIME, the exception message and the full
            // stack trace as details.
            result.error("CONFIGURE_RUNTIME", e.message, e.stackTraceToString())
        }
    }
}

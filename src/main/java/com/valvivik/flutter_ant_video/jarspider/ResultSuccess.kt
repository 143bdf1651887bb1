/*
 * Completes a method-channel call with a null success, switching to the main thread first.
 */
package com.valvivik.flutter_ant_video.jarspider

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resultSuccess(result: MethodChannel.Result) {
    withContext(Dispatchers.Main) { result.success(null) }
}

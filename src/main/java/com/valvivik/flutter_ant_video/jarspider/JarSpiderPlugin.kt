/*
 * Bridges a Flutter method channel to spider objects that JarLoader builds from jar URLs, and
 * starts a local proxy server. onAttachedToEngine fills the lateinit fields, and onMethodCall then
 * dispatches each call by its method name. Jar loading, spider calls and runtime configuration run
 * on an IO coroutine scope and send their reply from the Main dispatcher, while clearCache and
 * getProxyPort reply on the calling thread. applyRuntimeConfig resets the shared OkHttp settings,
 * then refills headers, proxies and DNS hosts from the call's arguments.
 */
package com.valvivik.flutter_ant_video.jarspider

import reader.ArgReader
import android.content.Context
import android.os.SystemClock
import android.util.Log
import guard.FinishGuard
import com.github.catvod.bean.Header
import com.github.catvod.bean.Proxy
import com.github.catvod.net.OkHttp
import com.github.catvod.utils.Util
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JarSpiderPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var jarLoader: JarLoader
    private lateinit var appContext: Context
    /**
     * Shared by every asynchronous call; coroutines launched here run on IO threads, so each reply
     * is sent from within withContext(Main).
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Clears OkHttp first so headers, proxies and hosts from an earlier call are not stacked on
     * top of new ones. Each section is optional: missing or invalid JSON skips only that section.
     * Hosts are stringified and trimmed, with nulls and blanks dropped, so [" a.com ", null, ""]
     * becomes ["a.com"]; with no list at all, addAll receives an empty list.
     */
    internal fun applyRuntimeConfig(call: MethodCall) {
        OkHttp.get().clear()
        parseRuntimeJson(call.argument<String>("headersJson"))?.let {
            OkHttp.responseInterceptor().addAll(Header.arrayFrom(it))
        }
        parseRuntimeJson(call.argument<String>("proxyJson"))?.let {
            OkHttp.selector().addAll(Proxy.arrayFrom(it))
        }
        val hosts = call.argument<List<*>>("hosts")?.mapNotNull { it?.toString()?.trim() }
            ?.filter { it.isNotEmpty() }.orEmpty()
        OkHttp.dns().addAll(hosts)
    }

    /**
     * Trims the text, then returns null for null, blank or unparsable input, so callers skip that
     * section through ?.let.
     */
    private fun parseRuntimeJson(raw: String?): JsonElement? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        return try {
            JsonParser.parseString(text)
        } catch (e: Exception) {
            // The text may carry headers or proxy credentials, so it is not logged.
            Log.w("JarSpiderPlugin", "Invalid runtime config json", e)
            null
        }
    }

    /** Starts the local proxy (MainActivity calls it once the plugin is attached). */
    fun startProxy(context: Context) {
        // Reads jarLoader, so onAttachedToEngine must have run first or the lateinit access
        // throws.
        ProxyServerManager.start(context, jarLoader)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        binding.activity
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        binding.activity
    }

    override fun onDetachedFromActivity() {}
    override fun onDetachedFromActivityForConfigChanges() {}

    /**
     * Sets the lateinit fields that every handler and startProxy read; the handler is registered
     * only after jarLoader exists.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        jarLoader = JarLoader(appContext)
        channel = MethodChannel(binding.binaryMessenger, "com.example.flutter_ant_video/jar_spider")
        channel.setMethodCallHandler(this)
        Log.d("JarSpiderPlugin", "JarSpiderPlugin attached")
    }

    /**
     * Only unregisters the handler; coroutines already running on scope are not cancelled and may
     * still reply.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "configureRuntime" -> {
                scope.launch {
                    configureRuntime(this@JarSpiderPlugin, call, result)
                }
            }
            "getSpider" -> {
                // An empty or missing jarUrl answers success(null) without loading anything.
                val jarUrl = call.argument<String>("jarUrl") ?: ""
                if (jarUrl.isEmpty()) {
                    result.success(null)
                    return
                }
                scope.launch {
                    try {
                        val md5Index = jarUrl.indexOf(";md5;")
                        // The key is computed from the whole jarUrl string, including any ";md5;"
                        // suffix, so the same jar with a different suffix gets a different key.
                        val jarKey = Util.md5(jarUrl)
                        // Checksum given after ";md5;" in the url, if any
                        val expectedMd5 = if (md5Index >= 0) jarUrl.substring(md5Index + 5) else null
                        jarLoader.loadJar(jarKey, jarUrl)
                        // Flutter requires Result replies on the platform thread, hence the switch
                        // back to Main after the IO work.
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            result.success(mapOf("code" to 1, "message" to "成功"))
                        }
                    } catch (e: Exception) {
                        Log.e("JarSpiderPlugin", "loadJar failed", e)
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            result.error("JAR_LOAD", e.message, null)
                        }
                    }
                }
            }
            "clearCache" -> {
                // Runs synchronously on the calling thread before replying.
                jarLoader.clearCache()
                result.success(null)
            }
            "getProxyPort" -> {
                val existing = com.github.catvod.Proxy.getPort()
                // Reuses the running proxy's port when it is positive; otherwise it starts the
                // server and replies with whatever port start returns.
                val port = if (existing > 0) existing else ProxyServerManager.start(appContext, jarLoader)
                result.success(port)
            }
            "invokeSpider" -> {
                val siteKey = call.argument<String>("siteKey") ?: ""
                val cspApi = call.argument<String>("cspApi") ?: ""
                val ext = call.argument<String>("ext") ?: ""
                val jarUrl = call.argument<String>("jarUrl") ?: ""
                val method = call.argument<String>("method") ?: ""
                val args = call.argument<List<Any?>>("args") ?: emptyList()

                // Only siteKey and cspApi are checked. An empty method still reaches the when
                // below, where the else branch throws, and the caller receives INVOKE_FAILED.
                if (siteKey.isEmpty() || cspApi.isEmpty()) {
                    result.error("INVALID_ARGS", "siteKey and cspApi are required", null)
                    return
                }

                scope.launch {
                    try {
                        if (method == "detailContent" || method == "action") {
                            // For detailContent and action, sets a deadline 12 seconds ahead on
                            // the uptime clock before the spider is created and called.
                            FinishGuard.suppressUntil = SystemClock.uptimeMillis() + 12_000L
                            Log.d("JarUiGuard", "Suppress host finish for jar UI method=$method")
                        }
                        // Spider creation runs on the IO thread; the spider method itself then
                        // runs on Default.
                        val spider = jarLoader.createSpider(siteKey, cspApi, ext, jarUrl)
                        val response = withContext(kotlinx.coroutines.Dispatchers.Default) {
                            // Arguments are positional; ArgReader reads each value by its index in
                            // args.
                            when (method) {
                                "homeContent" -> spider.homeContent(ArgReader.boolean(0, args))
                                "homeVideoContent" -> spider.homeVideoContent()
                                "categoryContent" -> spider.categoryContent(
                                    ArgReader.string(0, args),
                                    ArgReader.string(1, args),
                                    ArgReader.boolean(2, args),
                                    args.getOrNull(3).let { raw ->
                                        (raw as? Map<*, *>)?.let { source ->
                                            HashMap<String, String>().apply {
                                                // Keeps only entries whose key and value are both
                                                // non-null, converting each to a string, so {"a": 1,
                                                // null: "x"} becomes {"a": "1"}. A missing or
                                                // non-map fourth argument yields an empty map.
                                                source.forEach { (k, v) ->
                                                    if (k != null && v != null) put(k.toString(), v.toString())
                                                }
                                            }
                                        } ?: HashMap()
                                    },
                                )
                                "detailContent" -> spider.detailContent(ArgReader.stringList(0, args))
                                "searchContent" -> {
                                    // With more than two args, the third is passed to the
                                    // three-argument overload; otherwise the two-argument overload
                                    // is used.
                                    if (args.size > 2) {
                                        spider.searchContent(
                                            ArgReader.string(0, args),
                                            ArgReader.boolean(1, args),
                                            ArgReader.string(2, args),
                                        )
                                    } else {
                                        spider.searchContent(ArgReader.string(0, args), ArgReader.boolean(1, args))
                                    }
                                }
                                "playerContent" -> spider.playerContent(
                                    ArgReader.string(0, args),
                                    ArgReader.string(1, args),
                                    ArgReader.stringList(2, args),
                                )
                                "liveContent" -> spider.liveContent(ArgReader.string(0, args))
                                "isVideoFormat" -> spider.isVideoFormat(ArgReader.string(0, args)).toString()
                                "manualVideoCheck" -> spider.manualVideoCheck().toString()
                                "action" -> spider.action(ArgReader.string(0, args)) ?: ""
                                else -> throw IllegalArgumentException("Unsupported spider method: $method")
                            }
                        }
                        // The response is whatever the chosen branch produced: boolean results
                        // become their "true"/"false" strings, and a null from action becomes "".
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            result.success(response)
                        }
                    } catch (e: Exception) {
                        Log.e("JarSpiderPlugin", "invokeSpider failed: method=$method siteKey=$siteKey", e)
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            // Error details carry the full stack trace string, and the log line
                            // records the method and siteKey for matching.
                            result.error("INVOKE_FAILED", e.message, e.stackTraceToString())
                        }
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

}

/*
 * Turns jar references into class loaders and spider instances, then sends proxy and action
 * requests to them. loadJar resolves a spec to a local read-only file, optionally md5-checked: an
 * asset copy, a download or a local path. It then builds one DexClassLoader per jar key, runs the
 * jar's Init once and records its static proxy method. createSpider hashes the jar URL into that
 * key, loads the jar and caches one spider per jar and site key. proxyRequest and dispatchAction
 * search these caches in a fixed priority order, and clearCache resets all of it so later calls
 * rebuild from disk or network.
 */
package com.valvivik.flutter_ant_video.jarspider

import android.content.Context
import android.util.Log

import com.github.catvod.Init
import com.github.catvod.crawler.Spider
import com.github.catvod.crawler.SpiderNull
import com.github.catvod.net.OkHttp
import com.github.catvod.net.SslCompat
import com.github.catvod.utils.Asset
import com.github.catvod.utils.Path
import com.github.catvod.utils.Util

import dalvik.system.DexClassLoader

import java.io.File
import java.io.IOException
import java.lang.reflect.Method
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads CatVod spider JARs via DexClassLoader, calls init(Context, String), proxy(), and action().
 */
class JarLoader(context: Context) {

    /**
     * Application context, so cached loaders and spiders never hold on to an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Keyed by jar key; each loader is reused by every spider created from that jar.
     */
    private val loaders = ConcurrentHashMap<String, DexClassLoader>()
    /**
     * Keyed by "<jarKey>_<siteKey>", so the same site key in two different jars yields two
     * separate spiders.
     */
    private val spiders = ConcurrentHashMap<String, Spider>()
    /**
     * Only jars that contain a Proxy class get an entry; this key set is what proxyRequest walks
     * as its last fallback.
     */
    private val proxyMethods = ConcurrentHashMap<String, Method>()
    /**
     * Site key to its latest spider key; a later createSpider for the same site from another jar
     * overwrites the mapping.
     */
    private val spiderKeysBySite = ConcurrentHashMap<String, String>()
    /**
     * Per-jar lock objects; clearCache does not remove them, so a jar key keeps the same lock for
     * the loader's lifetime.
     */
    private val jarLocks = ConcurrentHashMap<String, Any>()
    /**
     * Keys present here skip the Init step on later registerLoader calls until clearCache empties
     * the set.
     */
    private val initializedJars = ConcurrentHashMap.newKeySet<String>()
    /**
     * Jar of the latest createSpider call, set even on a cache hit; proxyRequest tries this jar's
     * Proxy before any other jar.
     */
    @Volatile private var currentJarKey: String? = null
    /**
     * Spider key of the latest createSpider that returned a real spider; dispatchAction tries it
     * right after the site match.
     */
    @Volatile private var recentSpiderKey: String? = null

    init {
        Init.set(appContext)
        SslCompat.install()
        // Delete every plain file directly under cacheDir.
        try {
            // Subdirectories are left alone and any exception is swallowed, so construction never
            // fails at this step.
            appContext.cacheDir?.listFiles()?.filter { it.isFile }?.forEach { stub ->
                stub.delete()
                Log.d("JarLoader", "Cleared stale native stub: ${stub.name}")
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Run the jar's com.github.catvod.spider.Init once and discover its Proxy
     * (com.github.catvod.spider.Proxy#proxy).
     */
    private fun registerLoader(jarKey: String, loader: DexClassLoader) {
        // An error that escapes to the outer catch leaves the key unrecorded, so Init is attempted
        // again on the next load.
        if (!initializedJars.contains(jarKey)) {
            try {
                val initCls = try {
                    loader.loadClass("com.github.catvod.spider.Init")
                } catch (_: ClassNotFoundException) {
                    null
                }
                if (initCls == null) {
                    Log.d("JarLoader", "No com.github.catvod.spider.Init in jar (ok)")
                } else {
                    // Set `app` on the instance returned by Init.get() to the application context.
                    try {
                        val getMethod = initCls.getDeclaredMethod("get")
                        getMethod.isAccessible = true
                        val instance = getMethod.invoke(null)
                        val appField = initCls.getDeclaredField("app")
                        appField.isAccessible = true
                        appField.set(instance, appContext)
                    } catch (_: Exception) {
                        // Ignore; init(Context) might still work.
                    }

                    try {
                        val initMethod = initCls.getMethod("init", Context::class.java)
                        initMethod.invoke(null, appContext)
                    } catch (e: ReflectiveOperationException) {
                        // A missing or failing init(Context) still counts as run, so it is not retried on each load.
                        Log.w("JarLoader", "com.github.catvod.spider.Init.init(Context) missing or failed", e)
                    }
                }
                initializedJars.add(jarKey)
            } catch (t: Throwable) {
                Log.e("JarLoader", "invokeInit failed", t)
            }
        }

        // A jar without a Proxy class stores nothing here, so every later loadJar for it looks the
        // class up again.
        if (!proxyMethods.containsKey(jarKey)) {
            try {
                val proxyCls = loader.loadClass("com.github.catvod.spider.Proxy")
                // Only a public proxy(Map) is found; invokeProxy later calls it statically with a
                // null receiver.
                val method = proxyCls.getMethod("proxy", Map::class.java)
                proxyMethods[jarKey] = method
                Log.d("JarLoader", "Registered proxy method for key=$jarKey")
            } catch (_: ClassNotFoundException) {
                Log.d("JarLoader", "No com.github.catvod.spider.Proxy in jar (ok)")
            } catch (t: Throwable) {
                Log.e("JarLoader", "invokeProxy failed for key=$jarKey", t)
            }
        }
    }

    fun loadJar(jarKey: String, jarPath: String) {
        // computeIfAbsent hands every caller for the same key one shared lock object, even when
        // calls race.
        val lock = jarLocks.computeIfAbsent(jarKey) { Object() }
        // Fast path without taking the lock first: an already loaded jar only re-runs
        // registerLoader, whose Init and proxy steps skip work already recorded.
        if (loaders.containsKey(jarKey)) {
            // Under the jar's lock, so a load that is still running the jar's Init finishes first.
            loaders[jarKey]?.let { synchronized(lock) { registerLoader(jarKey, it) } }
            return
        }
        synchronized(lock) {
            // Checked again under the lock because another thread may have built the loader while
            // this one waited.
            if (loaders.containsKey(jarKey)) {
                loaders[jarKey]?.let { registerLoader(jarKey, it) }
                return
            }
            // An unresolvable jar leaves no loader, so createSpider returns SpiderNull and a later
            // call tries resolving again.
            val jarFile = resolveJar(jarPath) ?: return
            // The jar cache directory serves both as the optimized-dex output directory and as the
            // native library search path.
            val optimizedDir = Path.jar().absolutePath
            val loader = DexClassLoader(
                jarFile.absolutePath,
                optimizedDir,
                optimizedDir,
                appContext.classLoader,
            )
            // Stored before registerLoader runs, so a concurrent fast-path caller can see it and
            // then waits on the lock until Init completes.
            loaders[jarKey] = loader
            registerLoader(jarKey, loader)
            Log.i("JarLoader", "Loaded jar key=$jarKey from $jarPath (init=true)")
        }
    }

    /**
     * Instantiate `com.github.catvod.spider.<name>` from the jar at [jarUrl], where `<name>` is
     * [cspApi] without its `csp_` prefix. Spiders are cached per jar and site key.
     */
    fun createSpider(siteKey: String, cspApi: String, ext: String, jarUrl: String): Spider {
        // The whole jarUrl is hashed, including any ;md5; suffix, so the same jar with a different
        // checksum suffix gets its own loader and spiders.
        val jarKey = Util.md5(jarUrl)
        val spiderKey = "${jarKey}_$siteKey"
        currentJarKey = jarKey
        // A cached spider is returned unchanged; ext only takes effect when the spider is first
        // created.
        spiders[spiderKey]?.let {
            spiderKeysBySite[siteKey] = spiderKey
            recentSpiderKey = spiderKey
            return it
        }
        loadJar(jarKey, jarUrl)
        val loader = loaders[jarKey]
        if (loader == null) {
            Log.w("JarLoader", "No DexClassLoader for $jarKey, returning SpiderNull")
            return SpiderNull()
        }
        // For example cspApi "csp_Demo" gives className com.github.catvod.spider.Demo; a value
        // without the prefix is used unchanged.
        val simpleName = cspApi.removePrefix("csp_")
        val className = "com.github.catvod.spider.$simpleName"
        return try {
            val cls = loader.loadClass(className)
            val ctor = cls.getDeclaredConstructor()
            // Needs a no-argument constructor; any failure from here through init is caught below
            // and yields SpiderNull.
            val spider = ctor.newInstance() as Spider
            spider.siteKey = siteKey
            spider.init(appContext, ext)
            // Cached only after init succeeds, so a spider that failed is rebuilt from scratch on
            // the next call.
            spiders[spiderKey] = spider
            spiderKeysBySite[siteKey] = spiderKey
            recentSpiderKey = spiderKey
            Log.i("JarLoader", "Created spider $className siteKey=$siteKey")
            spider
        } catch (t: Throwable) {
            Log.e("JarLoader", "Failed to create spider $className", t)
            SpiderNull()
        }
    }

    /**
     * Calls the jar's static proxy(Map); a missing method, a non-array result or a thrown error
     * all yield null.
     */
    private fun invokeProxy(jarKey: String, params: LinkedHashMap<String, String>): Array<Any>? {
        val method = proxyMethods[jarKey] ?: return null
        return try {
            when (val result = method.invoke(null, params)) {
                is Array<*> -> result as Array<Any>
                else -> null
            }
        } catch (t: Throwable) {
            Log.w("JarLoader", "proxy() failed for key=$jarKey", t)
            null
        }
    }

    /**
     * Returns the first non-null proxy result, trying in turn the site's spider, the current jar's
     * Proxy and then every other jar's Proxy.
     */
    fun proxyRequest(params: LinkedHashMap<String, String>): Array<Any>? {
        // Prefer proxy() on the loaded spider instance.
        val siteKey = params["siteKey"]
        // Without a siteKey param, only the jar-level Proxy methods are tried.
        if (!siteKey.isNullOrEmpty()) {
            val spiderKey = spiderKeysBySite[siteKey]
            if (spiderKey != null) {
                try {
                    spiders[spiderKey]?.proxy(params)?.let { return it }
                } catch (t: Throwable) {
                    Log.w("JarLoader", "spider.proxy() failed for siteKey=$siteKey", t)
                }
            }
        }
        // Some jars expose a jar-wide Proxy class; try it as a fallback.
        currentJarKey?.let { invokeProxy(it, params)?.let { return it } }
        // ConcurrentHashMap iteration has no fixed order, so when several jars answer, which one
        // wins is not fixed either.
        for ((key, _) in proxyMethods) {
            if (key == currentJarKey) continue
            invokeProxy(key, params)?.let { return it }
        }
        return null
    }

    /**
     * Offers actionKey to spiders in order: the one mapped from extend's siteKey, the most recent,
     * every site-mapped spider, then every cached spider; the first non-null reply wins.
     */
    fun dispatchAction(actionKey: String, extend: LinkedHashMap<String, String>): String? {
        if (actionKey.isEmpty()) return null
        val tried = HashSet<String>()
        fun tryKey(key: String, label: String): String? {
            // tried stops a spider reached through several tiers from being called more than once
            // per dispatch.
            if (!tried.add(key)) return null
            val spider = spiders[key] ?: return null
            return try {
                // A null reply and a thrown error both pass control on to the next candidate.
                spider.action(actionKey)
            } catch (t: Throwable) {
                Log.w("JarLoader", "spider.action() failed for $label=$key", t)
                null
            }
        }

        val siteKey = extend["siteKey"]
        if (!siteKey.isNullOrEmpty()) {
            spiderKeysBySite[siteKey]?.let { key ->
                tryKey(key, "siteKey=$siteKey")?.let { return it }
            }
        }

        recentSpiderKey?.let { key ->
            tryKey(key, "recent")?.let { return it }
        }

        for (key in spiderKeysBySite.values) {
            tryKey(key, "loadedSite")?.let { return it }
        }

        for (key in spiders.keys) {
            tryKey(key, "loadedSpider")?.let { return it }
        }

        return null
    }

    /** Drops the loaded jars, their spiders and the jar cache, so the next load reads the jar again. */
    fun clearCache() {
        loaders.clear()
        spiders.clear()
        proxyMethods.clear()
        spiderKeysBySite.clear()
        initializedJars.clear()
        currentJarKey = null
        recentSpiderKey = null
        Path.clear(Path.jar())
    }

    companion object {
        private fun resolveJar(path: String): File? {
            val md5Index = path.indexOf(";md5;")
            val jarSpec = if (md5Index >= 0) path.substring(0, md5Index) else path
            val expectedMd5 = if (md5Index >= 0) {
                // 5 is the length of ";md5;": for "a.jar;md5; ABC " jarSpec is "a.jar" and
                // expectedMd5 is "ABC".
                path.substring(md5Index + 5).trim().let { value ->
                    if (value.isEmpty()) "" else if (value.startsWith("http")) OkHttp.string(value).trim() else value
                }
            } else {
                ""
            }

            if (jarSpec.startsWith("assets://")) {
                // A cached copy with a bad header or wrong md5 is deleted here, so a fresh copy is
                // written from the asset below.
                val cached = Path.jar(jarSpec)
                if (Path.exists(cached)) {
                    if (!isJarOrDex(cached)) {
                        Log.w("JarLoader", "Asset jar cache invalid, clearing cache: $cached")
                        Path.clear(cached)
                    } else if (expectedMd5.isEmpty() || fileMd5(cached).equals(expectedMd5, ignoreCase = true)) {
                        Log.d("JarLoader", "Asset cache hit: $cached")
                        markReadOnly(cached)
                        return cached
                    } else {
                        Log.w("JarLoader", "Asset jar md5 mismatch, clearing cache: $cached")
                        Path.clear(cached)
                    }
                }

                return try {
                    // The return inside run exits resolveJar itself with null, not just the try
                    // expression.
                    val input = Asset.open(jarSpec) ?: run {
                        Log.w("JarLoader", "Asset jar not found: $jarSpec")
                        return null
                    }
                    val jar = Path.write(cached, input)
                    // fileMd5 yields "" on read errors, so an unreadable file never matches a
                    // non-empty expected checksum.
                    if (expectedMd5.isNotEmpty() && !fileMd5(jar).equals(expectedMd5, ignoreCase = true)) {
                        Log.e("JarLoader", "Asset jar md5 mismatch: $jarSpec")
                        Path.clear(jar)
                        return null
                    }
                    markReadOnly(jar)
                    jar
                } catch (e: Exception) {
                    Log.e("JarLoader", "Read asset jar failed: $jarSpec", e)
                    null
                }
            }

            if (jarSpec.startsWith("http")) {
                // Same cache check as for assets; a rejected cache file is deleted so the download
                // below replaces it.
                val cached = Path.jar(jarSpec)
                if (Path.exists(cached)) {
                    if (!isJarOrDex(cached)) {
                        Log.w("JarLoader", "Jar cache invalid, clearing cache: $cached")
                        Path.clear(cached)
                    } else if (expectedMd5.isEmpty() || fileMd5(cached).equals(expectedMd5, ignoreCase = true)) {
                        Log.d("JarLoader", "Cache hit: $cached")
                        markReadOnly(cached)
                        return cached
                    } else {
                        Log.w("JarLoader", "Jar md5 mismatch, clearing cache: $cached")
                        Path.clear(cached)
                    }
                }
                return try {
                    val jar = downloadJar(cached, jarSpec)
                    if (expectedMd5.isNotEmpty() && !fileMd5(jar).equals(expectedMd5, ignoreCase = true)) {
                        Log.e("JarLoader", "Downloaded jar md5 mismatch: $jarSpec")
                        Path.clear(jar)
                        null
                    } else {
                        markReadOnly(jar)
                        jar
                    }
                } catch (t: Throwable) {
                    // Deletes a partial or rejected download so it cannot later be served as a
                    // cache hit.
                    Path.clear(cached)
                    Log.e("JarLoader", "Download failed: $jarSpec", t)
                    null
                }
            }

            // Local files are used in place: no header check is made, and an md5 mismatch returns
            // null without deleting the file.
            val file = if (jarSpec.startsWith("file://")) Path.local(jarSpec) else File(jarSpec)
            if (!Path.exists(file)) {
                Log.w("JarLoader", "Jar file not found: $file")
                return null
            }
            if (expectedMd5.isNotEmpty() && !fileMd5(file).equals(expectedMd5, ignoreCase = true)) {
                Log.e("JarLoader", "Local jar md5 mismatch: $file")
                return null
            }
            markReadOnly(file)
            return file
        }

        private fun fileMd5(file: File): String = try {
            Util.md5(file)
        } catch (_: Exception) {
            ""
        }

        /**
         * Newer Android releases refuse to load dex code from writable files, so every file
         * resolveJar returns passes through here; failures are only logged.
         */
        private fun markReadOnly(file: File) {
            try {
                file.setWritable(false, false)
                if (!file.setReadOnly()) {
                    Log.w("JarLoader", "setReadOnly failed: $file")
                }
            } catch (t: Throwable) {
                Log.w("JarLoader", "Unable to mark jar read-only: $file", t)
            }
        }

        // True when the file starts with a ZIP ("PK") or dex ("dex\n") header.
        private fun isJarOrDex(file: File): Boolean {
            return try {
                file.inputStream().use { input ->
                    val header = ByteArray(4)
                    // Fewer than four bytes read counts as neither format.
                    if (input.read(header) < 4) return false
                    val zipMagic = header[0] == 0x50.toByte() && header[1] == 0x4b.toByte()
                    val dexMagic = header[0] == 0x64.toByte() &&
                        header[1] == 0x65.toByte() &&
                        header[2] == 0x78.toByte() &&
                        header[3] == 0x0a.toByte()
                    zipMagic || dexMagic
                }
            } catch (_: Exception) {
                false
            }
        }

        private fun downloadJar(cache: File, url: String): File {
            // Fixed browser-like request headers; Connection: close asks the server not to keep
            // the socket open after this single download.
            val headers = mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/138.0.0.0 Safari/537.36",
                "Accept" to "*/*",
                "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8",
                "Connection" to "close",
            )
            // use closes the response on every path; each IOException thrown here reaches
            // resolveJar's catch, which deletes the cache file.
            return OkHttp.newCall(url, headers).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("HTTP ${response.code} ${response.message}")
                }
                val body = response.body ?: throw IOException("empty response body")
                // The whole body is buffered in memory before being written to the cache file.
                val jar = Path.write(cache, body.bytes())
                if (!Path.exists(jar)) {
                    throw IOException("downloaded jar is empty")
                }
                if (!isJarOrDex(jar)) {
                    throw IOException("downloaded file is not jar/dex")
                }
                jar
            }
        }
    }
}

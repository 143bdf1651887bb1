/*
 * Runs an embedded NanoHTTPD server that routes each request by URI prefix. The prefixes cover
 * spider and Python proxy calls, local files served with range and ETag support, a
 * SharedPreferences-backed key/value cache, action dispatch, a templated parse page, and bundled
 * assets as the fallback. Handlers that need the spider loader or the app context read them from
 * ProxyServerManager, so those must be bound before requests arrive, or the handlers answer 503.
 * parseParameters flattens query, header and body values into one map that both the action and
 * proxy paths consume, while fileResponse and asRange together answer conditional and partial
 * GETs.
 */
package com.valvivik.flutter_ant_video.jarspider

import android.content.Context
import android.net.Uri
import android.util.Log
import com.github.catvod.utils.Asset
import com.github.catvod.utils.Path
import com.valvivik.flutter_ant_video.exoplayer.ExoFunctionAdapter
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.CRC32

/**
 * Local HTTP server clients use as the single proxy base URL. It exposes the
 * CatVOD-compatible control/static endpoints plus the spider proxy path.
 */
class LocalProxyServer(port: Int) : NanoHTTPD(port) {

    /**
     * Branches are tested top to bottom, so "/proxy" and "/file" win over the asset fallback, and
     * a bare "/" reaches the proxy only with do=py; otherwise it serves index.html.
     */
    override fun serve(session: IHTTPSession): Response {
        val raw = session.uri ?: ""
        when {
            raw == "/" && session.parameters.getParam("do") == "py" ->
                return serveProxy(session)
            raw == "/proxy" || raw.startsWith("/proxy/") ->
                return serveProxy(session)
            raw.startsWith("/file") ->
                return try {
                    val path = raw.removePrefix("/file")
                    // The remainder after "/file" is URI-decoded before resolution, so
                    // "/file/a%20b.txt" becomes the local path "/a b.txt".
                    val file = Path.local(Uri.decode(path))
                    // Rejects decoded paths such as "/../x" that canonicalise outside the local
                    // base; the thrown exception ends in the catch below, so the client sees a 500
                    // with the path as its message.
                    if (!isInsideBase(Path.local(""), file)) {
                        throw FileNotFoundException(path)
                    }
                    if (file.isDirectory) {
                        val list = Path.list(file)
                        // Produces a JSON-like body {"files":[...]} whose entries are the
                        // directory listing mapped through the adapter and joined with commas.
                        textResponse(list.joinToString(",", "{\"files\":[", "]}", transform = { ExoFunctionAdapter(2)(it) as CharSequence }))
                    } else if (file.isFile) {
                        fileResponse(session.headers, file, NanoHTTPD.getMimeTypeForFile(file.name))
                    } else {
                        throw FileNotFoundException(file.absolutePath)
                    }
                } catch (e: Exception) {
                    newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
                }
            // Needs the application context bound by ProxyServerManager.start; before that, every
            // cache call gets 503.
            raw.startsWith("/cache") -> {
                val ctx = ProxyServerManager.appContext
                    ?: return newFixedLengthResponse(
                        Response.Status.SERVICE_UNAVAILABLE, "text/plain", "Context not bound")
                val params = session.parameters
                val doKey = params.getParam("do")
                val rule = params.getParam("rule")
                val key = params.getParam("key")
                // An empty rule is left out of the key: rule "a" with key "b" gives "cache_a_b",
                // and no rule gives "cache_b". Unknown or missing do values still answer OK
                // without touching storage.
                val fullKey = "cache_" + (if (rule.isEmpty()) "" else rule + "_") + key
                val cachePrefs = ctx.getSharedPreferences("catvod_cache", Context.MODE_PRIVATE)
                when (doKey) {
                    "set" -> { cachePrefs.edit().putString(fullKey, params.getParam("value")).apply(); return textResponse("OK") }
                    "get" -> return textResponse(cachePrefs.getString(fullKey, "") ?: "")
                    "del" -> { cachePrefs.edit().remove(fullKey).apply(); return textResponse("OK") }
                    else -> return textResponse("OK")
                }
            }
            raw.startsWith("/media") -> return textResponse("{}")
            raw.startsWith("/device") -> return textResponse("{}")
            raw.startsWith("/action") -> {
                val action = parseParameters(session)
                val doName = action["do"] ?: ""
                // The payload is the first non-blank value among these five names, in this order.
                // For a POST with a non-form body, NanoHTTPD's parseBody stores the raw body under
                // "postData", so that body is picked up here.
                var value = listOf(
                    action["action"],
                    action["event"],
                    action["postData"],
                    action["body"],
                    action["data"]
                ).firstOrNull { !it.isNullOrBlank() } ?: ""

                // Shell actions without a payload are acknowledged with OK.
                if (value.isEmpty() && doName in ProxyServerManager.shellActions) {
                    Log.d("LocalProxyServer", "Handled shell action as OK: do=$doName")
                    return textResponse("OK")
                }

                // Without a payload, the do name itself becomes the action, then the url
                // parameter; do=foo with no body dispatches "foo".
                if (value.isEmpty()) {
                    value = doName.takeIf { it.isNotEmpty() } ?: (action["url"] ?: "")
                }
                if (value.isEmpty()) {
                    return textResponse("OK")
                }
                val loader = ProxyServerManager.jarLoader
                    ?: return newFixedLengthResponse(
                        Response.Status.SERVICE_UNAVAILABLE, "text/plain", "JarLoader not bound")
                // A loader exception becomes a 500, but a null result means no spider claimed the
                // action and is still answered with a plain OK.
                val result = try {
                    loader.dispatchAction(value, action)
                } catch (e: Exception) {
                    Log.e("LocalProxyServer", "action() threw", e)
                    return newFixedLengthResponse(
                        Response.Status.INTERNAL_ERROR, "text/plain", "Action error: ${e.message}")
                }
                if (result == null) {
                    Log.d("LocalProxyServer", "No spider handled action: $value")
                    return textResponse("OK")
                }
                // Leading whitespace is ignored only to choose the MIME type; the untrimmed result
                // is what gets sent.
                val body = result.trimStart()
                val mime = if (body.startsWith("{") || body.startsWith("["))
                    "application/json" else "text/plain"
                return newFixedLengthResponse(Response.Status.OK, mime, result)
            }
            raw.startsWith("/parse") -> {
                return try {
                    val template = Asset.read("parse.html")
                    if (template.isEmpty()) {
                        newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", null, 0L)
                    } else {
                        val params = session.parameters
                        // The template receives jxs as its first format argument and url as its
                        // second, so the placeholders in parse.html must follow that order.
                        val html = String.format(
                            template,
                            params.getParam("jxs"),
                            params.getParam("url")
                        )
                        newFixedLengthResponse(Response.Status.OK, "text/html", html)
                    }
                } catch (e: Exception) {
                    newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
                }
            }
            else -> {
                // Anything unmatched is looked up as an asset path without the leading slash, so
                // "/js/app.js" opens asset "js/app.js".
                val clean = raw.trim().removePrefix("/")
                val assetPath = if (clean.isEmpty()) "index.html" else clean
                val inputStream = Asset.open(assetPath)
                return if (inputStream != null) {
                    val mime = NanoHTTPD.getMimeTypeForFile(assetPath)
                    newFixedLengthResponse(Response.Status.OK, mime, inputStream, -1)
                } else {
                    newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", null, 0L)
                }
            }
        }
    }

    /**
     * Forwards `do=py` requests to the local Python proxy; everything else is
     * handed to the bound spider's proxy().
     */
    fun serveProxy(session: IHTTPSession): Response {
        // Headers are merged into this map, so on the do=py path they are forwarded as query
        // parameters too.
        val params = parseParameters(session)
        if (params["do"] == "py") {
            // Each key and value is URI-encoded, so "a b" travels as "a%20b" to the loopback proxy
            // on port 55001.
            val query = params.entries.joinToString("&") { "${Uri.encode(it.key)}=${Uri.encode(it.value)}" }
            val connection = try {
                (URL("http://127.0.0.1:55001/proxy?$query")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // Redirects are not followed, so a 3xx from the Python proxy reaches the
                    // client together with its Location header, copied in the loop below.
                    instanceFollowRedirects = false
                    connectTimeout = 10_000
                    readTimeout = 30_000
                }
            } catch (e: Exception) {
                Log.e("LocalProxyServer", "open Python proxy failed", e)
                return newFixedLengthResponse(
                    HttpCodeStatus(HttpURLConnection.HTTP_BAD_GATEWAY),
                    "text/plain",
                    "Python proxy unavailable: ${e.message}",
                )
            }
            return try {
                // openConnection does not connect; the real connection happens here, so a stopped
                // Python proxy fails in this try and yields 502 rather than in the earlier catch.
                val code = connection.responseCode
                // Codes missing from NanoHTTPD's Status enum are wrapped so that the upstream code
                // still passes through unchanged.
                val status: Response.IStatus = Response.Status.lookup(code) ?: HttpCodeStatus(code)
                val mime = connection.contentType ?: "application/octet-stream"
                // errorStream is non-null only for an error status, so the body of a 4xx or 5xx is
                // relayed instead of an exception from inputStream.
                val input = connection.errorStream ?: connection.inputStream
                if (input == null) {
                    connection.disconnect()
                    return newFixedLengthResponse(status, mime, ByteArrayInputStream(ByteArray(0)), 0)
                }
                val stream = ConnectionStream(input, connection)
                // A negative length means the upstream length is unknown, which is why the body is
                // then sent chunked.
                val length = connection.contentLengthLong
                val resp = if (length >= 0) {
                    newFixedLengthResponse(status, mime, stream, length)
                } else {
                    newChunkedResponse(status, mime, stream)
                }
                // HttpURLConnection lists the status line under a null key; that entry and the
                // framing headers are skipped because NanoHTTPD writes its own Content-Type and
                // length or chunking headers.
                connection.headerFields.forEach { (key, values) ->
                    if (key != null && !key.equals("Content-Length", true) &&
                        !key.equals("Content-Type", true) &&
                        !key.equals("Transfer-Encoding", true)
                    ) (values ?: emptyList()).forEach { resp.addHeader(key, it) }
                }
                resp
            } catch (e: Exception) {
                Log.e("LocalProxyServer", "forward Python proxy failed", e)
                connection.disconnect()
                newFixedLengthResponse(
                    HttpCodeStatus(HttpURLConnection.HTTP_BAD_GATEWAY),
                    "text/plain",
                    "Python proxy failed: ${e.message}",
                )
            }
        }
        // Non-py proxy calls need the JarLoader bound at start; without it they answer 503.
        val loader = ProxyServerManager.jarLoader
            ?: return newFixedLengthResponse(
                Response.Status.SERVICE_UNAVAILABLE,
                "text/plain",
                "JarLoader not bound")
        val result = try {
            loader.proxyRequest(params)
        } catch (e: Exception) {
            Log.e("LocalProxyServer", "proxy() threw", e)
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                "Proxy error: ${e.message}")
        }
        if (result == null) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "No spider handled this proxy call")
        }
        // type=mpd (in any case) overrides the spider's MIME type with application/dash+xml; other
        // values have no effect.
        val forcedType = params["type"]

        // A ready-made response is returned as it is.
        (result.getOrNull(0) as? Response)?.let { return it }

        // The spider result is read positionally: index 0 holds a status code, index 1 a MIME
        // type, index 2 the body and index 3 optional headers. A missing or non-Int status becomes
        // 200.
        val statusCode = (result.getOrNull(0) as? Int) ?: 200
        val mimeType = forcedType?.lowercase().let { t ->
            when (t) {
                "mpd" -> "application/dash+xml"
                else -> (result.getOrNull(1) as? String) ?: "text/plain"
            }
        }
        val status: Response.IStatus = Response.Status.lookup(statusCode) ?: HttpCodeStatus(statusCode)
        val body = result.getOrNull(2)
        // Streams are sent chunked because their length is unknown, byte arrays use their size,
        // and other objects are sent as their toString text. For example, [206, "video/mp2t",
        // stream] becomes a chunked 206.
        val response: Response = when (body) {
            is InputStream -> newChunkedResponse(status, mimeType, body)
            is ByteArray -> newFixedLengthResponse(status, mimeType, ByteArrayInputStream(body), body.size.toLong())
            is String -> newFixedLengthResponse(status, mimeType, body)
            null -> newFixedLengthResponse(status, mimeType, "")
            else -> newFixedLengthResponse(status, mimeType, body.toString())
        }

        // Optional 4th element: extra response headers.
        if (result.size > 3) {
            val headers = result[3]
            if (headers is Map<*, *>) {
                for ((k, v) in headers) {
                    // Only String-to-String entries are copied; other pairs in the map are
                    // silently dropped.
                    if (k is String && v is String) response.addHeader(k, v)
                }
            }
        }
        return response
    }

    companion object {
        /**
         * Precedence runs header over query parameter over body field, except that body files
         * overwrite all. Only the first value of a repeated query parameter is kept.
         */
        fun parseParameters(session: IHTTPSession): LinkedHashMap<String, String> {
            val map = LinkedHashMap<String, String>()
            session.parameters.forEach { (key, values) ->
                if (values.isNotEmpty()) map[key] = values.first()
            }
            // Headers overwrite query parameters of the same name; keys are the lowercase names
            // NanoHTTPD stores.
            session.headers.forEach { (key, value) ->
                if (!value.isNullOrEmpty()) map[key] = value
            }
            if (session.method == Method.POST || session.method == Method.PUT) {
                val files = HashMap<String, String>()
                try {
                    // Adding the charset makes parseBody decode multipart form fields as UTF-8, so
                    // non-ASCII text fields survive.
                    session.headers["content-type"]?.let {
                        session.headers["content-type"] =
                            it.replace("multipart/form-data", "multipart/form-data; charset=utf-8")
                    }
                    session.parseBody(files)
                    // parseBody adds form fields to the parameters; query and header values keep their place.
                    session.parameters.forEach { (key, values) -> if (values.isNotEmpty()) map.putIfAbsent(key, values.first()) }
                    // Multipart uploads add their temporary file paths keyed by field name, while
                    // other bodies add "postData"; these replace any earlier entry of the same
                    // name.
                    map += files
                } catch (e: Exception) {
                    // A body that cannot be parsed is only logged, and the query and header values
                    // gathered so far are still returned.
                    Log.w("LocalProxyServer", "parse request body failed", e)
                }
            }
            return map
        }

        fun textResponse(value: String): Response =
            newFixedLengthResponse(Response.Status.OK, "text/plain", value)

        /**
         * Canonical paths resolve ".." and symbolic links before the comparison is made.
         */
        private fun isInsideBase(base: File, file: File): Boolean {
            val basePath = base.canonicalPath
            val filePath = file.canonicalPath
            // The separator is appended so that "/data/base2/x" is not accepted as lying inside
            // "/data/base".
            return filePath == basePath ||
                filePath.startsWith(if (basePath.endsWith(File.separator)) basePath else basePath + File.separator)
        }

        fun fileResponse(requestHeaders: Map<String, String>, file: File, mime: String): Response {
            val length = file.length()
            val crc = CRC32()
            // The ETag is a CRC32 of the path, modification time and size, so touching or resizing
            // the file changes it.
            crc.update((file.absolutePath + file.lastModified() + length).toByteArray(Charsets.UTF_8))
            val etag = java.lang.Long.toHexString(crc.value)
            val ifNoneMatch = requestHeaders["if-none-match"]
            // "*" or an exact match of the current tag yields 304 with no body.
            if (ifNoneMatch != null && (ifNoneMatch == "*" || ifNoneMatch == etag)) {
                return newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "")
            }
            val ifRange = requestHeaders["if-range"]
            // An If-Range tag that no longer matches drops the Range header, so the client
            // receives the whole file with 200.
            val requestedRange = if (ifRange == null || ifRange == etag) requestHeaders["range"] else null
            val serve = requestedRange.asRange(length)
            if (!serve.satisfiable) {
                val response = newFixedLengthResponse(
                    Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                response.addHeader("Content-Range", "bytes */$length")
                return response
            }
            val inputStream = FileInputStream(file)
            // skip may move fewer bytes than requested, so it is repeated; a zero or negative step
            // means the file ended early.
            var toSkip = serve.start
            while (toSkip > 0) {
                val skipped = inputStream.skip(toSkip)
                if (skipped <= 0L) {
                    throw IOException("Failed to skip desired number of bytes")
                }
                toSkip -= skipped
            }
            // Only a true sub-range gets 206. For a 1000-byte file, "bytes=200-" gives 206 with
            // "bytes 200-999/1000", while "bytes=0-" gives 200 with all 1000 bytes.
            val response = if (serve.length < length) {
                newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, inputStream, serve.length).apply {
                    addHeader("Content-Range", "bytes ${serve.start}-${serve.end}/$length")
                }
            } else {
                newFixedLengthResponse(Response.Status.OK, mime, inputStream, serve.length)
            }
            return response.apply {
                addHeader("Content-Length", serve.length.toString())
                addHeader("Accept-Ranges", "bytes")
                addHeader("ETag", etag)
            }
        }

        /**
         * A missing or non-"bytes=" header means the whole file, as ByteRange(0, length-1, length,
         * true).
         */
        private fun String?.asRange(length: Long): ByteRange {
            val maxEnd = length - 1
            if (isNullOrEmpty() || !startsWith("bytes=")) {
                return ByteRange(0, maxEnd, length, true)
            }
            return try {
                // The limit of 2 keeps everything after the first dash in parts[1];
                // "bytes=0-1,5-9" then fails toLong and is treated as unsatisfiable.
                val parts = substring(6).split("-", limit = 2)
                // A suffix range ("bytes=-N") asks for the last N bytes.
                val start = parts[0].takeIf { it.isNotEmpty() }?.toLong()
                    ?: parts.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { (length - it.toLong()).coerceAtLeast(0L) } ?: 0L
                // The end is read only when a start was given, so a suffix request runs to the
                // last byte. For length 1000, "bytes=-100" yields 900 to 999.
                var end = parts.getOrNull(1)?.takeIf { it.isNotEmpty() && parts[0].isNotEmpty() }?.toLong() ?: maxEnd
                if (start >= length || start > end) {
                    ByteRange(0, 0, 0, false)
                } else {
                    // An end beyond the file is clamped, so "bytes=900-5000" on 1000 bytes serves
                    // 900 to 999.
                    if (end >= length) end = maxEnd
                    ByteRange(start, end, end - start + 1, true)
                }
            } catch (_: NumberFormatException) {
                ByteRange(0, 0, 0, false)
            }
        }
    }
}

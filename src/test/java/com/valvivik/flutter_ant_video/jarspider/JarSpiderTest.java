/*
 * Drives the jar spider plugin end to end through the method channel named by CH, the way the app
 * does. DartSide.launch creates the plugin and starts the local proxy, and getProxyPort reports
 * the port that proxy took. A spider class is compiled at run time into a jar and reached by path,
 * by a test HTTP server, or through the catvod.assets directory. Each test then checks the channel
 * replies, and requests sent to the proxy port, against what that Demo spider returns. Every test
 * begins and ends with the proxy stopped, so each launch starts its own proxy.
 */
package com.valvivik.flutter_ant_video.jarspider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import com.github.catvod.utils.Path;
import com.github.catvod.utils.Util;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valvivik.flutter_ant_video.DartSide;
import guard.FinishGuard;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The spider plugin and the local proxy, as MainActivity attaches and starts them. */
@RunWith(RobolectricTestRunner.class)
public class JarSpiderTest {
    /**
     * Method channel name; every call goes through dart.call on this channel.
     */
    private static final String CH = "com.example.flutter_ant_video/jar_spider";
    /**
     * One shared client for all requests to the proxy, so connection pooling spans the tests.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /** A spider class compiled at run time into a jar that is not on the test class path. */
    private static final String SPIDER = """
            package com.github.catvod.spider;
            import android.content.Context;
            import com.github.catvod.net.OkHttp;
            import fi.iki.elonen.NanoHTTPD;
            import java.util.*;
            public class Demo extends com.github.catvod.crawler.Spider {
                String ext; int inits;
                public void init(Context c, String ext) { this.ext = ext; inits++; }
                public String homeContent(boolean f) { return "home " + f + " " + ext + " " + inits; }
                public String homeVideoContent() { return "homeVideo"; }
                public String categoryContent(String t, String pg, boolean f, HashMap<String, String> e) { return "category " + t + pg + f + e; }
                public String detailContent(List<String> ids) { return "detail " + ids; }
                public String searchContent(String k, boolean q) throws Exception { return k.startsWith("http") ? OkHttp.string(k) : "search " + k + q; }
                public String searchContent(String k, boolean q, String pg) { return "search " + k + q + pg; }
                public String playerContent(String flag, String id, List<String> vip) { return "player " + flag + id + vip; }
                public String liveContent(String url) { return "live " + url; }
                public boolean isVideoFormat(String url) { return url.endsWith(".m3u8"); }
                public boolean manualVideoCheck() { return true; }
                public String action(String a) { return "action " + a; }
                public Object[] proxy(Map<String, String> p) {
                    switch (p.get("kind")) {
                        case "bytes": return new Object[] {206, "video/mp2t", new byte[] {1, 2, 3}, Map.of("X-Spider", "yes")};
                        case "stream": return new Object[] {200, "text/plain", new java.io.ByteArrayInputStream("streamed".getBytes())};
                        case "ready": return new Object[] {NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.ACCEPTED, "text/plain", "ready")};
                        default: return new Object[] {200, "text/plain", "text " + p.get("x")};
                    }
                }
            }
            """;
    /**
     * Built on the first setUp and reused by later tests while this class stays loaded, so the
     * compiler runs once.
     */
    private static File jar;

    /**
     * Every server made by serve is kept here so tearDown can stop it, including servers a failed
     * test left running.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counts requests to the serveJar server, so a test can tell a download from a cache hit.
     */
    private final AtomicInteger jarHits = new AtomicInteger();
    private DartSide dart;
    private int port;

    @Before
    public void setUp() throws Exception {
        // Clears any proxy a previous test left behind, so the launch below starts a fresh one and
        // the reported port belongs to it.
        stopProxy();
        if (jar == null) jar = buildJar();
        dart = DartSide.launch(new Intent());
        // The proxy port that get() sends its requests to.
        port = (Integer) call("getProxyPort", null).value;
    }

    @After
    public void tearDown() {
        // Stop the proxy before the servers, then drop the assets directory that some tests set.
        stopProxy();
        servers.forEach(s -> s.stop(0));
        System.clearProperty("catvod.assets");
    }

    // ---- one test a job ----

    @Test
    public void configureRuntimeRulesApplyToLaterSpiderRequests() throws Exception {
        // Port 0 gives a free ephemeral port; the handler echoes the X-Token header and the
        // request URI it received.
        int p = serve(0, ex -> reply(ex, 200, ex.getRequestHeaders().getFirst("X-Token") + " " + ex.getRequestURI()));
        assertEquals("success", configure("[{\"host\":\"spider.test\",\"header\":{\"X-Token\":\"abc\"}}]",
                "[{\"hosts\":[\"via.proxy\"],\"urls\":[\"http://127.0.0.1:" + p + "\"]}]", List.of("spider.test=127.0.0.1")).kind);
        assertEquals("abc /a", invoke("searchContent", jar.getPath(), "http://spider.test:" + p + "/a", true));
        // via.proxy is sent through the HTTP proxy at port p; a proxy gets the absolute URI, and
        // no header rule matches, so the token is "null".
        assertEquals("null http://via.proxy/b", invoke("searchContent", jar.getPath(), "http://via.proxy/b", true));
    }

    @Test
    public void getSpiderDownloadsOnceAndUsesTheReadOnlyCache() throws Exception {
        // The first download raises jarHits to 1.
        String url = serveJar();
        assertEquals(Map.of("code", 1, "message", "成功"), call("getSpider", Map.of("jarUrl", url)).value);
        File cached = Path.jar(url);
        // The cached jar is stored without owner write permission.
        assertFalse(Files.getPosixFilePermissions(cached.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // A second launch resolves the same URL; jarHits staying at 1 shows the jar came from the
        // file, not the server.
        dart = DartSide.launch(new Intent()); // a new plugin and JarLoader: the jar comes from the cache
        // "home true e 1": the filter flag, the ext "e" that reply always sends, and one init
        // call.
        assertEquals("home true e 1", invoke("homeContent", url, true));
        assertEquals(1, jarHits.get());
    }

    @Test
    public void invokeSpiderReachesTheJarsSpiderCreatedOnce() {
        String url = jar.getPath();
        assertEquals("home true e 1", invoke("homeContent", url, true));
        assertEquals("homeVideo", invoke("homeVideoContent", url));
        assertEquals("category 12false{a=b}", invoke("categoryContent", url, "1", "2", false, Map.of("a", "b")));
        assertEquals("detail [x, y]", invoke("detailContent", url, List.of("x", "y")));
        // After the spider calls, the finish guard's suppression deadline still lies ahead of the
        // current uptime.
        assertTrue(FinishGuard.INSTANCE.getSuppressUntil() > SystemClock.uptimeMillis());
        assertEquals("search ktrue", invoke("searchContent", url, "k", true));
        assertEquals("search kfalse3", invoke("searchContent", url, "k", false, "3"));
        assertEquals("player fi[v]", invoke("playerContent", url, "f", "i", List.of("v")));
        assertEquals("live u", invoke("liveContent", url, "u"));
        assertEquals("true", invoke("isVideoFormat", url, "a.m3u8"));
        assertEquals("true", invoke("manualVideoCheck", url));
        assertEquals("action go", invoke("action", url, "go"));
        // The init count is still 1 after a dozen calls, so one Demo instance served them all.
        assertEquals("home false e 1", invoke("homeContent", url, false));
    }

    @Test
    public void clearCacheMakesTheNextGetSpiderDownloadAgain() throws Exception {
        String url = serveJar();
        call("getSpider", Map.of("jarUrl", url));
        // clearCache removes the cached jar, so the next getSpider must download again and jarHits
        // reaches 2.
        assertEquals("success", call("clearCache", null).kind);
        assertFalse(Path.jar(url).exists());
        call("getSpider", Map.of("jarUrl", url));
        assertEquals(2, jarHits.get());
    }

    @Test
    public void getProxyPortIsThePortTheAppStartedTheProxyOn() throws Exception {
        // The proxy is expected to pick a port from 9978 to 9998 inclusive.
        assertTrue(port >= 9978 && port <= 9998);
        assertEquals(port, call("getProxyPort", null).value);
        assertEquals("{}", get("/device").text());
        stopProxy();
        // Holding the old port open forces the next launch onto another port within the same
        // range.
        try (ServerSocket busy = new ServerSocket(port)) { // a busy port is passed over
            dart = DartSide.launch(new Intent());
            int next = (Integer) call("getProxyPort", null).value;
            assertTrue(next != port && next >= 9978 && next <= 9998);
        }
    }

    @Test
    public void proxyAnswersWithTheSpidersProxyResult() throws Exception {
        // A homeContent call first loads the spider under site key "demo", which the proxy route
        // looks up.
        invoke("homeContent", jar.getPath(), true);
        Got got = get("/proxy?siteKey=demo&kind=text&x=1");
        assertEquals(200, got.code);
        assertEquals("text 1", got.text());
        // A POST form field x reaches the spider's parameter map just as a query parameter does.
        Request post = new Request.Builder().url("http://127.0.0.1:" + port + "/proxy?siteKey=demo&kind=text")
                .post(new okhttp3.FormBody.Builder().add("x", "2").build()).build();
        try (Response r = HTTP.newCall(post).execute()) {
            assertEquals("text 2", r.body().string());
        }
    }

    // ---- rules ----

    @Test
    public void configureRuntimeIgnoresBlankOrInvalidJsonAndReportsFailures() throws Exception {
        int p = serve(0, ex -> reply(ex, 200, ex.getRequestHeaders().getFirst("X-Token") + ""));
        // This first call installs a header rule for 127.0.0.1.
        configure("[{\"host\":\"127.0.0.1\",\"header\":{\"X-Token\":\"abc\"}}]", null, null);
        // A blank headers value and unparseable proxy JSON still give success, and afterwards the
        // earlier header rule is no longer sent, as the "null" token below shows.
        assertEquals("success", configure(" ", "{oops", List.of()).kind);
        assertEquals("null", invoke("searchContent", jar.getPath(), "http://127.0.0.1:" + p + "/", true));
        // A JSON object where a list is expected makes the call fail with code CONFIGURE_RUNTIME
        // and a message.
        DartSide.Reply failed = configure("{}", null, null);
        assertEquals("CONFIGURE_RUNTIME", failed.code);
        assertNotNull(failed.message);
    }

    @Test
    public void getSpiderChecksMd5AndLoadsFilesAndAssets() throws Exception {
        String url = serveJar();
        // An empty jarUrl gives a null value.
        assertNull(call("getSpider", Map.of("jarUrl", "")).value);
        // Text after ";md5;" must match the jar's digest; on a mismatch the call yields an empty
        // string and nothing is cached.
        assertEquals("", invoke("homeContent", url + ";md5;0123", true));
        assertFalse(Path.jar(url).exists());
        assertEquals("home true e 1", invoke("homeContent", url + ";md5;" + Util.md5(jar), true));
        System.setProperty("catvod.assets", jar.getParent());
        assertEquals("home true e 1", invoke("homeContent", "assets://" + jar.getName(), true));
    }

    @Test
    public void invokeSpiderErrors() {
        // Leaving out the required arguments gives INVALID_ARGS.
        assertEquals("INVALID_ARGS", call("invokeSpider", Map.of("cspApi", "csp_Demo")).code);
        // A method name the spider lacks gives INVOKE_FAILED, while a missing class or a missing
        // jar file just yields an empty string.
        assertEquals("INVOKE_FAILED", reply("demo", "csp_Demo", jar.getPath(), "nope").code);
        assertEquals("", reply("other", "csp_Missing", jar.getPath(), "homeContent", true).value);
        assertEquals("", reply("demo", "csp_Demo", "/no/such.jar", "homeContent", true).value);
    }

    @Test
    public void proxyBodyKindsStatusesAndMime() throws Exception {
        invoke("homeContent", jar.getPath(), true);
        // An Object[] of code, MIME type, byte[] and header map is sent with that status, type and
        // extra header.
        Got bytes = get("/proxy?siteKey=demo&kind=bytes");
        assertEquals(206, bytes.code);
        assertEquals("video/mp2t", bytes.headers.get("Content-Type"));
        assertEquals("yes", bytes.headers.get("X-Spider"));
        assertArrayEquals(new byte[] {1, 2, 3}, bytes.body);
        assertEquals("streamed", get("/proxy?siteKey=demo&kind=stream").text());
        // A NanoHTTPD response returned as the only element is sent unchanged, here with status
        // 202.
        Got ready = get("/proxy?siteKey=demo&kind=ready");
        assertEquals(202, ready.code);
        assertEquals("ready", ready.text());
        // type=mpd changes the Content-Type to application/dash+xml, whatever the spider returned.
        assertEquals("application/dash+xml", get("/proxy?siteKey=demo&kind=text&type=mpd").headers.get("Content-Type"));
        // A site key with no loaded spider answers 404.
        assertEquals(404, get("/proxy?siteKey=other&kind=text").code);
    }

    @Test
    public void pythonProxyIsForwardedOrAnswers502() throws Exception {
        HttpServer py = HttpServer.create(new InetSocketAddress("127.0.0.1", 55001), 0);
        py.createContext("/", ex -> {
            ex.getResponseHeaders().add("X-Py", "1");
            reply(ex, 418, ex.getRequestURI().getPath() + " " + ex.getRequestURI().getQuery().contains("q=a b&c"));
        });
        py.start();
        Got got;
        try {
            // The encoded space and ampersand must arrive decoded to "a b&c" within one q value,
            // and the path must be rewritten to /proxy.
            got = get("/?do=py&q=a%20b%26c");
        } finally {
            py.stop(0);
        }
        assertEquals(418, got.code);
        assertEquals("1", got.headers.get("X-Py"));
        assertEquals("/proxy true", got.text());
        // With that server stopped, the forward fails and the proxy answers 502.
        assertEquals(502, get("/?do=py").code);
    }

    @Test
    public void fileListsFoldersAndServesRangesAndEtags() throws Exception {
        File dir = Path.local("/dir");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "v.mp4").toPath(), "0123456789".getBytes());
        Files.write(new File(dir, "a\"b.txt").toPath(), new byte[1]);
        // The listing shows the folder first, then the files by name, and the quote in "a\"b.txt"
        // must survive the JSON escaping.
        assertEquals(Arrays.asList("sub", "a\"b.txt", "v.mp4"), new Gson().fromJson(get("/file/dir").text(), Map.class).get("files"));
        Got whole = get("/file/dir/v.mp4");
        assertEquals(200, whole.code);
        // Sending back the ETag of the whole file gives 304 with no body.
        assertEquals(304, get("/file/dir/v.mp4", "If-None-Match", whole.headers.get("ETag")).code);
        // Inclusive range 2-4 of the ten-byte file is bytes "234", reported as "bytes 2-4/10".
        Got part = get("/file/dir/v.mp4", "Range", "bytes=2-4");
        assertEquals(206, part.code);
        assertEquals("bytes 2-4/10", part.headers.get("Content-Range"));
        assertEquals("234", part.text());
        Got unsatisfiable = get("/file/dir/v.mp4", "Range", "bytes=20-");
        assertEquals(416, unsatisfiable.code);
        assertEquals("bytes */10", unsatisfiable.headers.get("Content-Range"));
        // Writes a file one level above the local root, then asks for it by a double
        // percent-encoded parent path, and the proxy is expected to answer 500.
        Files.write(new File(Path.local(""), "../secret").toPath(), new byte[1]);
        assertEquals(500, get("/file/%252e%252e/secret").code);
    }

    @Test
    public void cacheActionParseAndOtherPaths() throws Exception {
        invoke("homeContent", jar.getPath(), true);
        // Cache values are stored per rule and key, so another rule reads nothing, and after del
        // the value is gone.
        assertEquals("OK", get("/cache?do=set&rule=r&key=k&value=v").text());
        assertEquals("v", get("/cache?do=get&rule=r&key=k").text());
        assertEquals("", get("/cache?do=get&rule=other&key=k").text());
        get("/cache?do=del&rule=r&key=k");
        assertEquals("", get("/cache?do=get&rule=r&key=k").text());
        // Without do, /action passes the action to the spider registered under siteKey.
        assertEquals("action go", get("/action?action=go&siteKey=demo").text());
        assertEquals("OK", get("/action?do=refresh").text());
        String html = get("/parse?jxs=J&url=U").text();
        // The parse page embeds the jxs and url parameters as quoted script variables.
        assertTrue(html, html.contains("var jxs = \"J\";") && html.contains("var url = \"U\";"));
        assertEquals("{}", get("/media").text());
        System.setProperty("catvod.assets", jar.getParent());
        // /spider.jar is served from the catvod.assets directory.
        assertArrayEquals(Files.readAllBytes(jar.toPath()), get("/spider.jar").body);
        // The root path without a do parameter is not handled and answers 404.
        assertEquals(404, get("/").code);
    }

    // ---- helpers ----

    private DartSide.Reply call(String method, Object args) {
        // Sends one channel call and returns its reply; a reply holds kind, value, code and
        // message.
        return dart.call(CH, method, args);
    }

    private DartSide.Reply configure(String headers, String proxy, List<String> hosts) {
        Map<String, Object> args = new HashMap<>();
        args.put("headersJson", headers);
        args.put("proxyJson", proxy);
        args.put("hosts", hosts);
        return call("configureRuntime", args);
    }

    /**
     * Builds invokeSpider arguments with ext fixed to "e"; Map.of and List.of refuse nulls, so no
     * argument here may be null.
     */
    private DartSide.Reply reply(String siteKey, String cspApi, String jarUrl, String method, Object... args) {
        return call("invokeSpider", Map.of("siteKey", siteKey, "cspApi", cspApi, "ext", "e", "jarUrl", jarUrl,
                "method", method, "args", List.of(args)));
    }

    private Object invoke(String method, String jarUrl, Object... args) {
        DartSide.Reply r = reply("demo", "csp_Demo", jarUrl, method, args);
        // The reply text goes into the assertion message, so a failed call shows its code and
        // message.
        assertEquals(r.toString(), "success", r.kind);
        return r.value;
    }

    /**
     * Serves the built jar at /spider.jar on a fresh port, counting every download in jarHits.
     */
    private String serveJar() throws IOException {
        return "http://127.0.0.1:" + serve(0, ex -> {
            jarHits.incrementAndGet();
            reply(ex, 200, Files.readAllBytes(jar.toPath()));
        }) + "/spider.jar";
    }

    /**
     * Port 0 binds a free ephemeral port, and the bound port is returned; the server is registered
     * for tearDown.
     */
    private int serve(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, int code, Object body) throws IOException {
        // A byte[] is sent unchanged and anything else as UTF-8 text, with its length set up front
        // as a fixed Content-Length.
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Reads the whole body while the response is open, so code, headers and bytes stay usable
     * after it closes.
     */
    private static final class Got {
        final int code;
        final okhttp3.Headers headers;
        final byte[] body;

        Got(Response r) throws IOException {
            code = r.code();
            headers = r.headers();
            body = r.body().bytes();
        }

        String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private Got get(String path, String... headers) throws IOException {
        // Asking for identity encoding stops OkHttp from adding gzip and unzipping on its own, so
        // headers and bytes arrive as the proxy sent them.
        Request.Builder b = new Request.Builder().url("http://127.0.0.1:" + port + path).header("Accept-Encoding", "identity");
        // Extra headers come as name and value pairs; an odd count would run past the array's end.
        for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
        try (Response r = HTTP.newCall(b.build()).execute()) {
            return new Got(r);
        }
    }

    /**
     * Stops the running proxy, clears the manager's reference and resets the catvod proxy port to
     * 0, so the next launch starts fresh.
     */
    private static void stopProxy() {
        LocalProxyServer server = ProxyServerManager.INSTANCE.getServer();
        if (server != null) server.stop();
        ProxyServerManager.INSTANCE.setServer(null);
        com.github.catvod.Proxy.set(0);
    }

    private static File buildJar() throws Exception {
        File dir = Files.createTempDirectory("spider").toFile();
        File src = new File(dir, "Demo.java");
        Files.writeString(src.toPath(), SPIDER);
        String cp = System.getProperty("java.class.path");
        // Compiles against the test class path so Spider, OkHttp and NanoHTTPD resolve; the
        // compiler returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "-cp", cp, src.getPath()));
        File jar = new File(dir, "spider.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Only Demo.class is packed, under its package path, so the spider is reachable only
            // through the jar.
            out.putNextEntry(new JarEntry("com/github/catvod/spider/Demo.class"));
            out.write(Files.readAllBytes(new File(dir, "com/github/catvod/spider/Demo.class").toPath()));
        }
        return jar;
    }
}

/*
 * Drives the ExoPlayer plugin through the exo_player method channel and each player's event
 * channel, as the Dart side would, against a local NanoHTTPD server that is started fresh for each
 * test. Helpers build argument maps, create players, subscribe to events, and wait by pumping the
 * looper until a condition holds. Player internals are read by reflection from the plugin's
 * players map. The tests cover render targets, file and HTTP playback with headers, events
 * buffered before the first listen, load error codes, control clamps, external subtitles, cues,
 * buffer and audio options, and the shared media cache.
 */
package com.valvivik.flutter_ant_video.exoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import com.valvivik.flutter_ant_video.DartSide;
import fi.iki.elonen.NanoHTTPD;
import io.flutter.plugin.platform.PlatformView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player plugin as MainActivity attaches it, driven over its channels like the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerPluginTest {
    /**
     * The method channel; each player's events arrive on CH/events/ID.
     */
    static final String CH = "flutter_ant_video/exo_player";
    /** A loopback address the cache router doesn't exclude. */
    static final String HOST = System.getProperty("exo.test.host", "127.0.0.2");
    /**
     * 3000 bytes served as video/mp4, and also written to a temp file for file playback.
     */
    static final byte[] MEDIA = new byte[3000];

    DartSide dart;
    Server server;

    /** Serves MEDIA, a 404 for /missing*, a cut-off body for /broken*, and records each request. */
    static final class Server extends NanoHTTPD {
        /**
         * Each entry is the path, a space, then the x-token header value (null when absent), for
         * example /clip.mp4 secret.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());

        Server(String host) throws IOException {
            // Port 0 picks a free port, and the true flag runs the server on daemon threads.
            super(host, 0);
            start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }

        @Override
        public Response serve(IHTTPSession session) {
            requests.add(session.getUri() + " " + session.getHeaders().get("x-token"));
            if (session.getUri().startsWith("/missing")) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "none");
            if (!session.getUri().startsWith("/broken")) {
                return newFixedLengthResponse(Response.Status.OK, "video/mp4", new ByteArrayInputStream(MEDIA), MEDIA.length);
            }
            // The /broken body sends 10 bytes and then throws, so the client sees the stream break
            // off partway through the read.
            Response cut = newChunkedResponse(Response.Status.OK, "video/mp4", new InputStream() {
                int sent;

                @Override
                public int read() throws IOException {
                    if (sent++ < 10) return 1;
                    throw new IOException("cut off");
                }
            });
            // Closes the connection after this response.
            cut.closeConnection(true);
            return cut;
        }

        String url(String path) {
            return "http://" + getHostname() + ":" + getListeningPort() + path;
        }

        long count(String path) {
            // The trailing space makes the match exact, so counting /a does not include /a.mp4.
            return requests.stream().filter(r -> r.startsWith(path + " ")).count();
        }
    }

    @Before
    public void setUp() throws IOException {
        // Turns NanoHTTPD's own logging off.
        java.util.logging.Logger.getLogger(NanoHTTPD.class.getName()).setLevel(java.util.logging.Level.OFF);
        server = new Server(HOST);
        // Each test gets a new server and a new MainActivity launch.
        dart = DartSide.launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Expects key and value pairs in turn.
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    DartSide.Reply call(String method, Object... kv) {
        return dart.call(CH, method, args(kv));
    }

    int create(Object... kv) {
        DartSide.Reply r = call("create", kv);
        assertEquals(r.toString(), "success", r.kind);
        // A successful create replies with a map that holds playerId.
        return (Integer) ((Map<?, ?>) r.value).get("playerId");
    }

    int createListened(Object... kv) {
        int id = create(kv);
        // Listening right after create makes later events arrive live; events from before the
        // first listen are buffered and replayed.
        dart.listen(events(id), null);
        return id;
    }

    static String events(int id) {
        return CH + "/events/" + id;
    }

    List<Map<?, ?>> events(int id, String name) {
        // Casts every event to a map and keeps arrival order; a null name keeps all events.
        return dart.received(events(id)).stream().map(e -> (Map<?, ?>) e).filter(e -> name == null || name.equals(e.get("event")))
                .collect(Collectors.toList());
    }

    Map<?, ?> last(int id, String name) {
        List<Map<?, ?>> list = events(id, name);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    void await(BooleanSupplier condition) {
        // Polls up to 500 times with 10 ms idles, about 5 s in all, then asserts once more so a
        // timeout fails with a message.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) dart.idle(10);
        assertTrue("timed out", condition.getAsBoolean());
    }

    void open(int id, String url, Object... more) {
        List<Object> kv = new ArrayList<>(Arrays.asList("playerId", id, "url", url));
        kv.addAll(Arrays.asList(more));
        assertEquals("success", call("open", kv.toArray()).kind);
    }

    void openReady(int id, String url) {
        open(id, url);
        // Readiness is read from the player itself, not from events, so this also works for
        // players nobody listens to.
        await(() -> player(id).getPlaybackState() == Player.STATE_READY);
    }

    /**
     * Reads only fields declared on the object's own class, not inherited ones; a missing field
     * fails the test.
     */
    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    ExoPlayerInstance instance(int id) {
        Object plugin = dart.activity.getFlutterEngine().getPlugins().get(ExoPlayerPlugin.class);
        // Reaches the plugin's private players map, keyed by the Integer player id.
        return (ExoPlayerInstance) ((Map<?, ?>) field(plugin, "players")).get(id);
    }

    Player player(int id) {
        return (Player) field(instance(id), "player");
    }

    @Test
    public void createRendersToTextureOrSurfaceViewAndDisposes() {
        // renderMode 0 draws to a Flutter texture and returns its id, while renderMode 1 returns
        // no texture id and draws through the surface platform view.
        DartSide.Reply texture = call("create", "renderMode", 0);
        assertNotNull(((Map<?, ?>) texture.value).get("textureId"));
        DartSide.Reply created = call("create", "renderMode", 1);
        assertNull(((Map<?, ?>) created.value).get("textureId"));
        int id = (Integer) ((Map<?, ?>) created.value).get("playerId");

        // The view factory is looked up by its view type, and the view is bound to the player
        // through playerId.
        PlatformView view = dart.activity.getFlutterEngine().getPlatformViewRegistry()
                .getFactory("flutter_ant_video/exo_surface_view")
                .create(dart.activity, 1, args("playerId", id));
        Surface surface = new Surface(new SurfaceTexture(1));
        // A proxy SurfaceHolder whose only non-null answer is getSurface.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurface") ? surface : null);
        ((SurfaceHolder.Callback) view).surfaceCreated(holder);
        // surfaceCreated hands the holder's surface to the player instance.
        assertEquals(surface, field(instance(id), "externalSurface"));
        // Disposing the view clears the surface from the instance and removes the view's holder
        // callbacks.
        view.dispose();
        assertNull(field(instance(id), "externalSurface"));
        assertTrue(org.robolectric.Shadows.shadowOf((SurfaceView) view.getView()).getFakeSurfaceHolder().getCallbacks().isEmpty());

        assertEquals("success", call("dispose", "playerId", id).kind);
        // After dispose the id is unknown, just like 99, which was never created.
        assertEquals("INVALID_PLAYER", call("play", "playerId", id).code);
        assertEquals("INVALID_PLAYER", call("open", "playerId", 99, "url", "x").code);
    }

    @Test
    public void openPlaysFileAndHttpWithHeadersAndEvents() throws IOException {
        File file = File.createTempFile("clip", ".mp4");
        Files.write(file.toPath(), MEDIA);
        int id = createListened();
        openReady(id, file.getAbsolutePath());
        List<String> order = events(id, null).stream().filter(e -> !"position".equals(e.get("event")))
                .map(e -> e.get("event") + (e.containsKey("state") ? "" + e.get("state") : "")).collect(Collectors.toList());
        // A local file gives states 1, 2 and 3 (idle, buffering, ready), then duration, then
        // playing, with position ticks filtered out.
        assertEquals(Arrays.asList("state1", "state2", "state3", "duration", "playing"), order);
        int positions = events(id, "position").size();
        // About 1.2 s of idling must add at least two position ticks, and the last one must be
        // past zero.
        dart.idle(1200);
        List<Map<?, ?>> ticks = events(id, "position");
        assertTrue(ticks.size() - positions >= 2);
        assertTrue((Long) ticks.get(ticks.size() - 1).get("position") > 0);

        int http = create();
        // The header is given as X-Token, and NanoHTTPD records header names in lower case, so it
        // is logged under x-token.
        open(http, server.url("/clip.mp4"), "headers", args("X-Token", "secret"));
        await(() -> player(http).isPlaying());
        // Listening only after playback has started still delivers a replay that begins with a
        // state event and whose last state is READY.
        dart.listen(events(http), null);
        assertEquals("state", events(http, null).get(0).get("event"));
        assertEquals(Player.STATE_READY, last(http, "state").get("state"));
        // Exactly one request, and it carries the header.
        assertEquals(Collections.singletonList("/clip.mp4 secret"), server.requests);
        // A blank url is rejected with INVALID_ARGS.
        assertEquals("INVALID_ARGS", call("open", "playerId", http, "url", " ").code);
    }

    @Test
    public void eventsBeforeTheFirstListenKeepTheLast64() {
        int id = create();
        openReady(id, server.url("/a.mp4"));
        // The 40 control calls each queue a playing event while nobody listens, far more than the
        // 64 that are kept.
        for (int i = 0; i < 20; i++) {
            call("pause", "playerId", id);
            call("play", "playerId", id);
        }
        dart.listen(events(id), null);
        // The first 64 events after listen are the replay: it holds no position ticks, ends with
        // the last play's true, and no other non-position event follows it.
        List<Map<?, ?>> replayed = events(id, null).subList(0, 64);
        assertFalse(replayed.stream().anyMatch(e -> e.get("event").equals("position")));
        assertEquals(true, replayed.get(63).get("value"));
        assertEquals(64, events(id, null).stream().filter(e -> !e.get("event").equals("position")).count());
    }

    @Test
    public void loadErrorsBecomeErrorEventsWithTheirCodes() throws IOException {
        int id = createListened();
        open(id, server.url("/missing.mp4"));
        await(() -> last(id, "error") != null);
        // Media3's error code 2004 for an HTTP 404.
        assertEquals(2004, last(id, "error").get("code"));
        assertNotNull(last(id, "error").get("message"));
        // Port 1 on the test host refuses the connection, which gives 2001.
        open(id, "http://" + HOST + ":1/closed.mp4");
        await(() -> events(id, "error").size() == 2);
        assertEquals(2001, last(id, "error").get("code"));
        // A missing local file gives 2005.
        open(id, "/no/such/file.mp4");
        await(() -> events(id, "error").size() == 3);
        assertEquals(2005, last(id, "error").get("code"));
        // A read that breaks off (2000) is retried once as HLS before the error reaches Dart.
        open(id, server.url("/broken.mp4"));
        await(() -> events(id, "error").size() == 4);
        assertEquals(2000, last(id, "error").get("code"));
        // Two requests reach the server: the first read and the single retry.
        assertEquals(2, server.count("/broken.mp4"));
        // Idling longer shows that no further error arrives.
        dart.idle(200);
        assertEquals(4, events(id, "error").size());
    }

    @Test
    public void controlsReachThePlayerWithTheirClamps() {
        int id = createListened();
        openReady(id, server.url("/a.mp4"));
        Player player = player(id);
        call("pause", "playerId", id);
        assertFalse(player.getPlayWhenReady());
        assertEquals(false, last(id, "playing").get("value"));
        call("play", "playerId", id);
        assertTrue(player.isPlaying());
        call("seek", "playerId", id, "positionMs", 5000);
        assertTrue(player.getCurrentPosition() >= 5000);
        // A negative position only has to land below 5000; the test checks nothing tighter.
        call("seek", "playerId", id, "positionMs", -20);
        assertTrue(player.getCurrentPosition() < 5000);
        // Volume is a percentage clamped to 0..100 and accepted as an int or a double: 50 gives
        // 0.5, 150.0 gives 1, and -5 gives 0.
        call("setVolume", "playerId", id, "volume", 50);
        assertEquals(0.5f, player.getVolume(), 0.001);
        call("setVolume", "playerId", id, "volume", 150.0);
        assertEquals(1f, player.getVolume(), 0.001);
        call("setVolume", "playerId", id, "volume", -5);
        assertEquals(0f, player.getVolume(), 0.001);
        call("setSpeed", "playerId", id, "speed", 1.5);
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0.001);
        // A speed of 0 is raised to 0.1.
        call("setSpeed", "playerId", id, "speed", 0.0);
        assertEquals(0.1f, player.getPlaybackParameters().speed, 0.001);
        // Looping maps to REPEAT_MODE_ONE, and turning it off maps to REPEAT_MODE_OFF.
        call("setLooping", "playerId", id, "looping", true);
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        call("setLooping", "playerId", id, "looping", false);
        assertEquals(Player.REPEAT_MODE_OFF, player.getRepeatMode());
        // stop returns the player to idle, and the same id can then open and reach ready again.
        call("stop", "playerId", id);
        assertEquals(Player.STATE_IDLE, last(id, "state").get("state"));
        openReady(id, server.url("/a.mp4"));
    }

    List<?> textTracks(int id) {
        return (List<?>) last(id, "tracks").get("text");
    }

    @Test
    public void externalSubtitlesBecomeTextTracksToSelect() {
        int id = createListened();
        openReady(id, server.url("/a.mp4"));
        // An empty url is refused with false.
        assertEquals(false, call("addExternalSubtitle", "playerId", id, "url", "").value);
        // An empty title falls back to the url's file name, en.vtt, and the first subtitle added
        // is selected with id 0:0.
        assertEquals(true, call("addExternalSubtitle", "playerId", id, "url", server.url("/subs/en.vtt"), "title", "").value);
        await(() -> last(id, "tracks") != null && textTracks(id).size() == 1);
        Map<?, ?> en = (Map<?, ?>) textTracks(id).get(0);
        assertEquals("en.vtt", en.get("title"));
        assertEquals("text/vtt", en.get("codec"));
        assertEquals("0:0", last(id, "tracks").get("selectedText"));

        String[] names = {"b.ass", "c.ssa", "d.ttml", "e.xml", "f.dfxp", "g.srt"};
        // select false adds each track without changing the selection.
        for (String name : names) call("addExternalSubtitle", "playerId", id, "url", server.url("/" + name), "select", false);
        await(() -> textTracks(id).size() == 7);
        List<Object> codecs = textTracks(id).stream().map(t -> ((Map<?, ?>) t).get("codec")).collect(Collectors.toList());
        // Codecs follow the extension: ass and ssa map to SSA, ttml, xml and dfxp to TTML, and srt
        // to SubRip.
        assertEquals(Arrays.asList("text/vtt", "text/x-ssa", "text/x-ssa", "application/ttml+xml",
                "application/ttml+xml", "application/ttml+xml", "application/x-subrip"), codecs);

        // no turns text off, and 3:0 selects by the same id scheme the tracks event reports.
        call("selectTrack", "playerId", id, "type", "text", "id", "no");
        assertEquals("no", last(id, "tracks").get("selectedText"));
        call("selectTrack", "playerId", id, "type", "text", "id", "3:0");
        assertEquals("3:0", last(id, "tracks").get("selectedText"));
        // The id 9:0, the id 3:1 and no for audio each leave the number of tracks events
        // unchanged.
        int count = events(id, "tracks").size();
        call("selectTrack", "playerId", id, "type", "text", "id", "9:0");
        call("selectTrack", "playerId", id, "type", "text", "id", "3:1");
        call("selectTrack", "playerId", id, "type", "audio", "id", "no");
        assertEquals(count, events(id, "tracks").size());
        // auto brings back the default choice, 0:0.
        call("selectTrack", "playerId", id, "type", "text", "id", "auto");
        assertEquals("0:0", last(id, "tracks").get("selectedText"));
    }

    @Test
    public void cuesCarryTrimmedTextAndPngBitmapsAndDropLateBatches() {
        int id = createListened();
        // onCues is called directly on the instance, as the player would call it.
        ExoPlayerInstance instance = instance(id);
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        Cue text = new Cue.Builder().setText("  Hello \n").build();
        Cue image = new Cue.Builder().setBitmap(bitmap).setPosition(0.5f).setSize(0.25f).build();
        // Text is trimmed and blank cues are dropped, so "  Hello \n" and " " give only Hello. The
        // bitmap is sent as PNG bytes with its width, height and position, and an unset line comes
        // out as null.
        instance.onCues(new CueGroup(Arrays.asList(text, new Cue.Builder().setText(" ").build(), image), 0));
        await(() -> last(id, "cues") != null);
        Map<?, ?> cues = last(id, "cues");
        assertEquals(Collections.singletonList("Hello"), cues.get("lines"));
        Map<?, ?> png = (Map<?, ?>) ((List<?>) cues.get("bitmaps")).get(0);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf((byte[]) png.get("bytes"), 4));
        assertEquals(20, png.get("width"));
        assertEquals(10, png.get("height"));
        assertEquals(0.5, png.get("position"));
        assertNull(png.get("line"));

        // Of two batches sent back to back, only one more event arrives and it has no bitmaps, so
        // the image batch overtaken by the later text batch is dropped.
        instance.onCues(new CueGroup(Collections.singletonList(image), 0));
        instance.onCues(new CueGroup(Collections.singletonList(text), 0));
        dart.idle(300);
        List<Map<?, ?>> all = events(id, "cues");
        assertEquals(2, all.size());
        assertEquals(Collections.emptyList(), all.get(1).get("bitmaps"));
    }

    @Test
    public void bufferSecondsAndPassThroughShapeThePlayer() {
        // Each case pairs bufferSeconds with the expected min and max buffer in ms: 0 or a
        // negative value gives 100 s, 10 is raised to 15 s, and 40 gives 40 s.
        int[][] cases = {{0, 100_000}, {-5, 100_000}, {10, 15_000}, {40, 40_000}};
        for (int[] c : cases) {
            DefaultLoadControl control = (DefaultLoadControl) field(player(create("bufferSeconds", c[0])), "loadControl");
            assertEquals(c[1], control.minBufferMs);
            assertEquals(c[1], control.maxBufferMs);
        }
        // Without audioPassThrough, the first renderer's sink has a k0.N output provider; with it,
        // the provider is null.
        DefaultAudioSink sink = (DefaultAudioSink) ((Object[]) field(player(create()), "renderers"))[0];
        assertTrue(sink.audioOutputProvider instanceof k0.N);
        sink = (DefaultAudioSink) ((Object[]) field(player(create("audioPassThrough", true)), "renderers"))[0];
        assertNull(sink.audioOutputProvider);
    }

    Map<?, ?> stats() {
        return (Map<?, ?>) call("cacheStats").value;
    }

    @Test
    public void cacheServesTheSecondReadAndClearsOnceNoPlayerHoldsIt() {
        int id = create("cacheSizeMb", 10);
        String url = server.url("/movie.mp4");
        openReady(id, url);
        // Waits until the whole clip is in the cache.
        await(() -> (Long) stats().get("usedBytes") >= MEDIA.length);
        // Asking for 10 MB gives a 32 MB limit, 32L << 20 bytes.
        assertEquals(32L << 20, stats().get("limitBytes"));
        openReady(id, url);
        // Reopening the same URL is served from the cache, so the server still counts one request.
        assertEquals(1, server.count("/movie.mp4"));
        // clearCache refuses while a player holds the cache, then succeeds once that player is
        // disposed and leaves 0 bytes.
        assertEquals(false, call("clearCache").value);
        call("dispose", "playerId", id);
        assertEquals(true, call("clearCache").value);
        assertEquals(0L, stats().get("usedBytes"));
        openReady(create("cacheSizeMb", 10), url);
        // A new player has to fetch the clip again: a second request.
        assertEquals(2, server.count("/movie.mp4"));
    }

    @Test
    public void liveLoopbackAndPlaylistsBypassTheCacheWhoseLimitHoldsWhileUsed() throws IOException {
        int first = create("cacheSizeMb", 40);
        int second = create("cacheSizeMb", 100);
        // The first create sets the limit to 40 MB, and the second create's 100 MB doesn't change
        // it while the first still holds the cache.
        assertEquals(40L << 20, stats().get("limitBytes"));
        long used = (Long) stats().get("usedBytes");
        Server local = new Server("127.0.0.1");
        try {
            // An HLS URL with an upper-case extension, a DASH URL, a loopback URL and an isLive
            // URL are each opened twice.
            String[] urls = {server.url("/v/Index.M3U8"), server.url("/a.mpd"), local.url("/b.mp4"), server.url("/live.mp4")};
            for (String url : urls) {
                for (int i = 0; i < 2; i++) {
                    open(first, url, "isLive", url.endsWith("live.mp4"));
                    // Waits until the player stops loading before the next open.
                    await(() -> !(Boolean) field(player(first), "loading"));
                }
            }
        } finally {
            local.stop();
        }
        // None of them added anything to the cache, and each was fetched both times: two requests
        // on the loopback server and six on HOST, two for each of its three URLs.
        assertEquals(used, stats().get("usedBytes"));
        assertEquals(2, local.count("/b.mp4"));
        assertEquals(6, server.requests.size());
        call("dispose", "playerId", first);
        call("dispose", "playerId", second);
        // Once every player is disposed, a new one sets the limit to its own 100 MB.
        int third = create("cacheSizeMb", 100);
        assertEquals(100L << 20, stats().get("limitBytes"));
        call("dispose", "playerId", third);
    }
}

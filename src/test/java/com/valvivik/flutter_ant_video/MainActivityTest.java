/*
 * Exercises MainActivity through DartSide: files from view and share intents reaching Dart on the
 * file_open channel, unhandled channels and methods answering notImplemented, the tv_detection
 * channel combining device signals, and a guard that stops the jar spider UI flow from finishing
 * the activity. Documents from other apps come from OpenedFilesProvider, whose registry is cleared
 * after each test so its URIs number from 1 again.
 */
package com.valvivik.flutter_ant_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import com.github.catvod.spider.UiFlow;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The file-open method channel, shared by several tests.
     */
    private static final String FILES = "flutter_ant_video/file_open";

    @After
    public void tearDown() {
        // Empties the provider registry so that registration and numbering start over in the next
        // test.
        OpenedFilesProvider.reset();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void filesHandedToTheAppReachDart() throws Exception {
        // The launch intent's file URI is expected to reach Dart as its path, with the extension's
        // case kept.
        DartSide dart = DartSide.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/movie.MKV")));
        assertEquals(Collections.singletonList("/sdcard/movie.MKV"), dart.call(FILES, "getInitialFiles", null).value);
        // getInitialFiles hands the launch files over once; a second call returns an empty list.
        assertEquals(Collections.emptyList(), dart.call(FILES, "getInitialFiles", null).value);

        File script = File.createTempFile("spider", ".bin");
        Files.write(script.toPath(), "var a = 1;".getBytes("UTF-8"));
        // A .bin file is registered under the display name x.js with a generic MIME type, and the
        // expected copy is named after the display name, not the file.
        Uri js = OpenedFilesProvider.add("x.js", "application/octet-stream", script);
        // A later intent is pushed to Dart as an onNewFiles call instead of being kept for
        // getInitialFiles.
        dart.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, js));
        // Gives the main looper time to deliver the push.
        dart.idle(50);
        List<Object> pushed = dart.received(FILES);
        MethodCall call = (MethodCall) pushed.get(pushed.size() - 1);
        assertEquals("onNewFiles", call.method);
        // A .js document is expected to be copied into the cache's external_spiders folder with
        // its bytes unchanged.
        String copy = new File(context().getCacheDir(), "external_spiders/x.js").getAbsolutePath();
        assertEquals(Collections.singletonList(copy), ((Map<?, ?>) call.arguments).get("filePaths"));
        assertEquals("var a = 1;", new String(Files.readAllBytes(new File(copy).toPath()), "UTF-8"));
    }

    @Test
    public void sharedStreamsAreKeptOnceAndOnlyVideos() {
        // first counts as a video only by its MIME type and second only by its .mkv name with a
        // null type, while notes.txt is text/plain.
        Uri first = OpenedFilesProvider.add("a.bin", "video/mp4", null);
        Uri second = OpenedFilesProvider.add("b.mkv", null, null);
        Uri text = OpenedFilesProvider.add("notes.txt", "text/plain", null);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(first, second, text)));
        // The same two URIs also appear in ClipData, yet the expected list holds each once, in
        // order, as content URI strings, and leaves out the text document.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        intent.setClipData(clip);
        DartSide dart = DartSide.launch(intent);
        assertEquals(Arrays.asList(first.toString(), second.toString()), dart.call(FILES, "getInitialFiles", null).value);
    }

    @Test
    public void otherChannelsAndMethodsAreNotImplemented() {
        DartSide dart = DartSide.launch(new Intent(Intent.ACTION_MAIN));
        // Channels the activity doesn't handle, and unknown methods on a handled channel, all
        // reply notImplemented.
        assertEquals("notImplemented", dart.call("flutter_ant_video/external_player", "open", null).kind);
        assertEquals("notImplemented", dart.call("flutter_ant_video/youtube_http", "get", null).kind);
        assertEquals("notImplemented", dart.call(FILES, "other", null).kind);
    }

    @Test
    public void televisionIsDetectedFromAnyOneSignal() {
        PackageManager pm = context().getPackageManager();
        // With a touchscreen, no leanback and no television UI mode, the device is expected not to
        // count as a television.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        DartSide dart = DartSide.launch(new Intent(Intent.ACTION_MAIN));
        String tv = "flutter_ant_video/tv_detection";
        assertEquals(false, dart.call(tv, "isTelevision", null).value);
        // Leanback alone is enough.
        shadowOf(pm).setSystemFeature("android.software.leanback", true);
        assertEquals(true, dart.call(tv, "isTelevision", null).value);
        // With leanback off again, a missing touchscreen alone is enough.
        shadowOf(pm).setSystemFeature("android.software.leanback", false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertEquals(true, dart.call(tv, "isTelevision", null).value);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        UiModeManager ui = (UiModeManager) context().getSystemService(Context.UI_MODE_SERVICE);
        // With the touchscreen restored, television UI mode alone is enough.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(true, dart.call(tv, "isTelevision", null).value);
    }

    @Test
    public void jarUiFlowCannotFinishTheActivityWhileGuarded() {
        DartSide dart = DartSide.launch(new Intent(Intent.ACTION_MAIN));
        // A detailContent call through the jar spider channel arms the guard.
        invokeSpider(dart, "detailContent", Collections.singletonList(Collections.singletonList("1")));
        // While the guard is armed, finish reached through the spider package's UI flow is
        // ignored.
        UiFlow.close(dart.activity);
        assertFalse(dart.activity.isFinishing());
        // Advancing looper time by 13 s lets the guard lapse, after which the same close does
        // finish the activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(13));
        UiFlow.close(dart.activity);
        assertTrue(dart.activity.isFinishing());
    }

    @Test
    public void finishOutsideAJarGoesThroughEvenWhileGuarded() {
        DartSide dart = DartSide.launch(new Intent(Intent.ACTION_MAIN));
        // The guard, armed here by an action call, blocks only the spider UI flow; a direct finish
        // still goes through.
        invokeSpider(dart, "action", Collections.singletonList("refresh"));
        dart.activity.finish();
        assertTrue(dart.activity.isFinishing());
    }

    private static void invokeSpider(DartSide dart, String method, List<?> args) {
        // Builds the invokeSpider argument map from the site key, the cspApi value, the method and
        // its argument list.
        java.util.HashMap<String, Object> call = new java.util.HashMap<>();
        call.put("siteKey", "site");
        call.put("cspApi", "csp_Missing");
        call.put("method", method);
        call.put("args", args);
        // The reply is ignored; only the call's effect on the guard matters.
        dart.call("com.example.flutter_ant_video/jar_spider", "invokeSpider", call);
    }
}

/*
 * Runs the app end to end under Robolectric, steered by system properties. intent() builds the
 * launch Intent, DartSide launches MainActivity with it, and calls() reads a JSON list of steps
 * that are replayed in order against the Flutter channels. Each step idles the looper, starts
 * listening to an event channel, or makes a method call whose reply is printed. Every message Java
 * pushes toward Dart is printed as it arrives. Arguments go through toJava so they carry the types
 * the Dart codec would deliver, and the activity is paused, stopped and destroyed at the end.
 */
package com.valvivik.flutter_ant_video;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs MainActivity on the Android host (Robolectric) and plays the Dart side.
 * mvn -q test -Dtest=AppStart [-Dapp.action=VIEW|SEND|SEND_MULTIPLE] [-Dapp.uris="uri ..."]
 *   [-Dapp.mime=video/mp4] [-Dapp.calls=calls.json | '[{"channel":..,"method":..,"args":..}, ...]']
 *   [-Dapp.stay=seconds]
 * A uri "content:NAME=PATH" is another app's document named NAME with the bytes of PATH.
 * A call may also be {"listen": channel} (an event channel) or {"wait": ms}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final Gson GSON = new Gson();

    @Test
    public void start() throws Exception {
        DartSide dart = DartSide.launch(intent());
        System.out.println("MainActivity started, initial route " + dart.activity.getInitialRoute());
        // The printer is installed before the first idle so messages sent during startup are
        // printed too; printTo also replays the ones already received.
        dart.printTo((channel, item) -> System.out.println("dart <- " + channel + " " + describe(item)));
        // Gives the activity 300 ms of looper and real time to settle before the first step.
        dart.idle(300);
        for (JsonElement element : calls()) {
            JsonObject call = element.getAsJsonObject();
            // A step is picked by its keys in this order: wait, then listen, then a method call; a
            // step with none of them throws on the missing channel key.
            if (call.has("wait")) {
                dart.idle(call.get("wait").getAsLong());
            } else if (call.has("listen")) {
                dart.listen(call.get("listen").getAsString(), toJava(call.get("args")));
                System.out.println("listening to " + call.get("listen").getAsString());
            } else {
                String channel = call.get("channel").getAsString();
                String method = call.get("method").getAsString();
                DartSide.Reply reply = dart.call(channel, method, toJava(call.get("args")));
                // Error replies add code and message, success adds the value as JSON, and
                // notImplemented shows only its kind.
                System.out.println(channel + "." + method + " -> " + reply.kind
                        + (reply.kind.equals("error") ? " " + reply.code + ": " + reply.message
                        : reply.kind.equals("success") ? " " + GSON.toJson(reply.value) : ""));
            }
        }
        // app.stay is in seconds; 0 or unset leaves only the closing 300 ms idle.
        long stay = Long.getLong("app.stay", 0L);
        if (stay > 0) System.out.println("staying up for " + stay + " s");
        // Idles at least 300 ms so events from the last step are still delivered and printed;
        // app.stay=2, for example, idles 2000 ms.
        dart.idle(Math.max(300, stay * 1000));
        // Takes the activity down through pause, stop and destroy, in that order.
        dart.controller.pause().stop().destroy();
    }

    private static Intent intent() throws Exception {
        String action = System.getProperty("app.action", "");
        // An empty action gives ACTION_MAIN; any other value is a short name that is prefixed, so
        // VIEW becomes android.intent.action.VIEW.
        Intent intent = new Intent(action.isEmpty() ? Intent.ACTION_MAIN : "android.intent.action." + action);
        ArrayList<Uri> uris = new ArrayList<>();
        // Splits on runs of whitespace; an empty property yields a single empty item, which is
        // skipped.
        for (String item : System.getProperty("app.uris", "").trim().split("\\s+")) {
            if (item.isEmpty()) continue;
            if (item.startsWith("content:") && item.contains("=") && !item.startsWith("content://")) {
                String[] nameAndPath = item.substring("content:".length()).split("=", 2);
                uris.add(OpenedFilesProvider.add(nameAndPath[0], System.getProperty("app.mime"), new File(nameAndPath[1])));
            } else {
                // Absolute paths become file URIs; anything else is parsed as a URI unchanged.
                uris.add(item.startsWith("/") ? Uri.fromFile(new File(item)) : Uri.parse(item));
            }
        }
        // SEND_MULTIPLE carries every URI as EXTRA_STREAM, even an empty list. SEND carries only
        // the first, and only when there is one. Any other action puts the first URI in the data
        // and the rest in ClipData.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && !uris.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else if (!uris.isEmpty()) {
            intent.setData(uris.get(0));
            for (Uri extra : uris.subList(1, uris.size())) {
                // The first extra creates the ClipData with an empty label; later extras are
                // appended as items.
                if (intent.getClipData() == null) intent.setClipData(ClipData.newRawUri("", extra));
                else intent.getClipData().addItem(new ClipData.Item(extra));
            }
        }
        return intent;
    }

    private static List<JsonElement> calls() throws Exception {
        String calls = System.getProperty("app.calls", "").trim();
        if (calls.isEmpty()) return new ArrayList<>();
        // A value that doesn't start with [ is treated as a file path and read as UTF-8 JSON.
        if (!calls.startsWith("[")) calls = new String(Files.readAllBytes(new File(calls).toPath()), "UTF-8");
        List<JsonElement> list = new ArrayList<>();
        // The top level must be a JSON array, or getAsJsonArray throws.
        JsonParser.parseString(calls).getAsJsonArray().forEach(list::add);
        return list;
    }

    /** JSON as the Dart codec hands it to Java: Integer or Long, Double, String, Boolean, List, Map. */
    private static Object toJava(JsonElement json) {
        // Both a missing key and JSON null map to null, so a step without args sends null
        // arguments.
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(toJava(e)));
            return list;
        }
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), toJava(e.getValue())));
            return map;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        double d = p.getAsDouble();
        // The test looks at the number's text as well as its value, so 2.0 stays a Double because
        // of its dot, 2 becomes an integer, and 2.5 fails the rint test and stays a Double.
        if (d != Math.rint(d) || p.getAsString().contains(".")) return d;
        long l = p.getAsLong();
        // Values that fit in an int become Integer and larger ones Long: 5 gives Integer 5, while
        // 3000000000 differs from its int cast and stays a Long.
        return l == (int) l ? (Object) (int) l : (Object) l;
    }

    /**
     * Method calls print as the method name plus JSON arguments, replies through their toString,
     * and anything else as an event value in JSON.
     */
    private static String describe(Object item) {
        if (item instanceof MethodCall) {
            MethodCall call = (MethodCall) item;
            return call.method + " " + GSON.toJson(call.arguments);
        }
        return item instanceof DartSide.Reply ? item.toString() : "event " + GSON.toJson(item);
    }
}

/*
 * Stands in for the Dart side of a Flutter app in Robolectric tests. launch builds MainActivity
 * and runs it through setup. The constructor then installs a receiver on the engine's DartExecutor
 * that records, per channel, every message Java sends toward Dart and answers each one with null.
 * call sends a method call as if from Dart and pumps the main looper until a reply arrives, then
 * turns the codec envelope into a Reply. received, printTo and the receiver all share the recorded
 * map, which is built from concurrent collections.
 */
package com.valvivik.flutter_ant_video;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the Dart side of the app: starts MainActivity as Android does and talks over its channels. */
public final class DartSide {
    /** A method call's reply: kind is success, error, notImplemented (or endOfStream for events). */
    public static final class Reply {
        public final String kind;
        /**
         * The result of a success, or an error's details; null for notImplemented and endOfStream.
         */
        public final Object value;
        /**
         * Set only for the error kind.
         */
        public final String code;
        public final String message;

        Reply(String kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return kind.equals("error") ? "error " + code + ": " + message : kind + " " + value;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Everything sent toward Dart, keyed by channel and kept in arrival order; each list is
     * wrapped as synchronized, and readers take copies.
     */
    private final Map<String, List<Object>> received = new ConcurrentHashMap<>();
    /**
     * The receiver reads the volatile field once into a local, so the null check and the call both
     * use the same printer.
     */
    private volatile java.util.function.BiConsumer<String, Object> printer;

    private DartSide(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        executor().setDartReceiver((channel, message, reply) -> {
            // Method calls are kept as MethodCall objects, and anything else is decoded as an
            // event envelope: a one-item list becomes its value, and null becomes an endOfStream
            // Reply.
            Object item = message instanceof MethodCall ? message : decode(message, true);
            received.computeIfAbsent(channel, c -> Collections.synchronizedList(new ArrayList<>())).add(item);
            java.util.function.BiConsumer<String, Object> p = printer;
            if (p != null) p.accept(channel, item);
            // Every message is acknowledged with null, whatever it holds.
            reply.reply(null);
        });
    }

    public static DartSide launch(Intent intent) {
        // setup() takes the activity through create, start and resume before the receiver is
        // installed.
        return new DartSide(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    public DartExecutor executor() {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Prints each message Java sends to Dart from now on (and those already received). */
    public void printTo(java.util.function.BiConsumer<String, Object> out) {
        // Replays copies of what is already recorded, then installs the printer for later
        // messages.
        received.forEach((channel, items) -> new ArrayList<>(items).forEach(i -> out.accept(channel, i)));
        printer = out;
    }

    public Reply call(String channel, String method, Object args) {
        AtomicReference<Object[]> box = new AtomicReference<>();
        // The reply is boxed in an array so that a null reply, meaning not implemented, can be
        // told apart from no reply yet.
        executor().sendFromDart(channel, new MethodCall(method, args), reply -> box.set(new Object[] {reply}));
        // Waits up to 20 s of real time, pumping the main looper in 5 ms steps so replies posted
        // to it can be delivered, then fails the test if none has come.
        long end = System.currentTimeMillis() + 20_000;
        while (box.get() == null && System.currentTimeMillis() < end) idle(5);
        if (box.get() == null) throw new AssertionError("no reply from " + channel + "." + method);
        Object reply = box.get()[0];
        // A null envelope means notImplemented; otherwise a one-item list is success and a
        // three-item list is error.
        return reply == null ? new Reply("notImplemented", null, null, null) : (Reply) decode(reply, false);
    }

    public void listen(String channel, Object args) {
        // Subscribing to an event channel is a plain listen method call on that channel, and its
        // reply is ignored.
        call(channel, "listen", args);
    }

    public List<Object> received(String channel) {
        List<Object> items = received.get(channel);
        // Returns a copy, empty for a channel that has never been written to.
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /** Runs the main looper for about ms of both real and looper time. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each pass advances looper time and sleeps by at most 5 ms, so idle(3) advances 3 ms
            // once. The do loop always runs at least one pass, even for 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 5)));
            try {
                Thread.sleep(Math.min(ms, 5));
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops idling early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Method replies become a Reply; event envelopes become their value, an error Reply or endOfStream. */
    private static Object decode(Object envelope, boolean event) {
        if (envelope == null) return new Reply("endOfStream", null, null, null);
        List<?> list = (List<?>) envelope;
        if (list.size() == 1) return event ? list.get(0) : new Reply("success", list.get(0), null, null);
        // Error envelopes are ordered code, message, details.
        return new Reply("error", list.get(2), (String) list.get(0), (String) list.get(1));
    }
}

/*
 * Stand-in for the Flutter embedding (io.flutter.*), the host program that loads this plug-in: not
 * the Flutter engine. Channel messages travel between the Java side and the Dart side as Java
 * objects, not as encoded bytes.
 */
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** The Dart side listens with a "listen" call and stops with "cancel"; events travel as [value], errors as [code, message, details], the end of the stream as null. */
public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        AtomicReference<EventSink> activeSink = new AtomicReference<>();
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                EventSink sink = new EventSink() {
                    @Override public void success(Object event) { send(this, Collections.singletonList(event)); }

                    @Override public void error(String code, String text, Object details) {
                        send(this, Arrays.asList(code, text, details));
                    }

                    @Override public void endOfStream() { send(this, null); }

                    private void send(EventSink sink, Object envelope) {
                        if (activeSink.get() == sink) messenger.send(name, envelope, null);
                    }
                };
                activeSink.set(sink);
                handler.onListen(call.arguments, sink);
                reply.reply(Collections.singletonList(null));
            } else if ("cancel".equals(call.method)) {
                activeSink.set(null);
                handler.onCancel(call.arguments);
                reply.reply(Collections.singletonList(null));
            } else {
                reply.reply(null);
            }
        });
    }
}

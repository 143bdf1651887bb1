/*
 * Stand-in for the Flutter embedding (io.flutter.*), the host program that loads this plug-in: not
 * the Flutter engine. Channel messages travel between the Java side and the Dart side as Java
 * objects, not as encoded bytes.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries channel messages both ways: the Java side's handlers, and a receiver standing for Dart.
 * Messages sent before the receiver is set wait for it, as Flutter's channel buffers do.
 */
public class DartExecutor implements BinaryMessenger {
    /** What Dart receives from the Java side: method calls on its channels and event envelopes. */
    public interface DartReceiver {
        void onMessage(String channel, Object message, BinaryReply reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private DartReceiver dartReceiver;
    private final List<Object[]> buffered = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : ignored -> { };
        DartReceiver receiver;
        synchronized (buffered) {
            receiver = dartReceiver;
            if (receiver == null) buffered.add(new Object[] {channel, message, reply});
        }
        if (receiver != null) receiver.onMessage(channel, message, reply);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    public void setDartReceiver(DartReceiver receiver) {
        List<Object[]> waiting;
        synchronized (buffered) {
            dartReceiver = receiver;
            waiting = new ArrayList<>(buffered);
            buffered.clear();
        }
        for (Object[] m : waiting) receiver.onMessage((String) m[0], m[1], (BinaryReply) m[2]);
    }

    /** A message from Dart to a Java channel; a channel with no handler replies null, as Flutter does. */
    public void sendFromDart(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) reply.reply(null);
        else handler.onMessage(message, reply);
    }
}

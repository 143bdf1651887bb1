/*
 * Stand-in for the Flutter embedding (io.flutter.*), the host program that loads this plug-in: not
 * the Flutter engine. Channel messages travel between the Java side and the Dart side as Java
 * objects, not as encoded bytes.
 */
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /** Creation arguments reach create() as objects here, so the codec is not used. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}

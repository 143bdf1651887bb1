/*
 * Stand-in for the Flutter embedding (io.flutter.*), the host program that loads this plug-in: not
 * the Flutter engine. Channel messages travel between the Java side and the Dart side as Java
 * objects, not as encoded bytes.
 */
package io.flutter.plugin.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The Dart side's AndroidView(viewType) looks its factory up here. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}

/*
 * Stand-in for the Flutter embedding (io.flutter.*), the host program that loads this plug-in: not
 * the Flutter engine. Channel messages travel between the Java side and the Dart side as Java
 * objects, not as encoded bytes.
 */
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(),
                dartExecutor.getBinaryMessenger(), new FlutterRenderer(), platformViewRegistry));
    }

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public PluginRegistry getPlugins() { return plugins; }

    public PlatformViewRegistry getPlatformViewRegistry() { return platformViewRegistry; }

    public void destroy() {
        plugins.removeAll();
    }
}

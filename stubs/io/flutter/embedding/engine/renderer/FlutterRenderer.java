/*
 * Stand-in for the Flutter embedding (io.flutter.*), the host program that loads this plug-in: not
 * the Flutter engine. Channel messages travel between the Java side and the Dart side as Java
 * objects, not as encoded bytes.
 */
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicLong;

/** Hands out texture-backed surfaces with increasing ids; nothing is drawn. */
public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();

    @Override
    public SurfaceProducer createSurfaceProducer() {
        long id = nextId.getAndIncrement();
        return new SurfaceProducer() {
            private final SurfaceTexture texture = new SurfaceTexture((int) id);
            private Surface surface = new Surface(texture);

            @Override public long id() { return id; }

            @Override public void release() {
                if (surface != null) surface.release();
                surface = null;
                texture.release();
            }

            @Override public void setSize(int w, int h) {
                texture.setDefaultBufferSize(w, h);
            }

            @Override public Surface getSurface() { return surface; }

            @Override public void setCallback(Callback callback) { }
        };
    }
}

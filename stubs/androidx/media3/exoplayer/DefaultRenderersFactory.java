/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    private final Context context;
    private boolean enableDecoderFallback;
    private int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public final DefaultRenderersFactory setEnableDecoderFallback(boolean value) {
        enableDecoderFallback = value;
        return this;
    }

    public final DefaultRenderersFactory setExtensionRendererMode(int value) {
        extensionRendererMode = value;
        return this;
    }

    /** The audio renderer's sink: built once per player. */
    @Override
    public Object[] createRenderers() {
        // Unlike media3, which builds renderers of every type using the fallback and extension
        // settings, the stub returns only an audio sink and ignores both settings.
        return new Object[] {buildAudioSink(context, false, false)};
    }

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
            boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context).setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams).build();
    }
}

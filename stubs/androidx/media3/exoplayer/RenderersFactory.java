/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.exoplayer;

/** Builds the player's renderers; the stand-in renders nothing, so it builds what they own (the audio sink). */
public interface RenderersFactory {
    Object[] createRenderers();
}

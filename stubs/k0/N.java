/*
 * Stand-in for k0.N, a piece of the modified media3 that ExoBuild names: the audio output provider
 * installed on the sink when pass-through is off, playing through the holder's software output.
 */
package k0;

import androidx.media3.exoplayer.audio.AudioOutputProvider;

public final class N implements AudioOutputProvider {
    public final M_2 holder;

    public N(M_2 holder) {
        this.holder = holder;
    }
}

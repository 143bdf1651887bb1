/*
 * Stand-in for k0.M_2, a piece of the modified media3 that ExoBuild names: the holder of the audio
 * output's context (a) and its software output (b), handed to k0.N.
 */
package k0;

import android.content.Context;

public final class M_2 {
    public final Context a;
    public S_2 b;

    public M_2(Context context) {
        a = context;
    }
}

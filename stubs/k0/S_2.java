/*
 * Stand-in for k0.S_2, a piece of the modified media3 that ExoBuild names: the software audio output
 * made from a context (which may be null).
 */
package k0;

import android.content.Context;

public final class S_2 {
    public final Context context;

    public S_2(Context context) {
        this.context = context;
    }
}

/*
 * Stand-in for AndroidX profile installer's handler helper, which no registry here serves: an
 * asynchronous handler from the platform.
 */
package profiling;

import android.os.Handler;
import android.os.Looper;

public final class Handlers {
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}

/*
 * Stand-in for media3's handler wrapper (AndroidX media3, not served here): posts to the platform
 * handler it wraps.
 */
package util;

import android.os.Handler;

public class LoopHandler {
    public Handler handler;

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}

/*
 * Stand-in for media3's log helper (AndroidX media3, not served here): errors go to the platform
 * log.
 */
package util;

import android.util.Log;

public final class Log2 {
    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}

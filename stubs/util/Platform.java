/*
 * Stand-in for media3's device information string (AndroidX media3, not served here): the
 * platform's build model.
 */
package util;

import android.os.Build;

public final class Platform {
    public static final String info = Build.MANUFACTURER + " " + Build.MODEL;
}

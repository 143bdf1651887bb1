/*
 * Stand-in for the telephony callback of media3's network type observer (AndroidX media3, not
 * served here): plain, with only the members WorkerTask calls.
 */
package util;

import android.telephony.TelephonyCallback;

public class TelephonyListener extends TelephonyCallback {
    public TelephonyListener(NetworkTypeObserver observer) {
    }
}

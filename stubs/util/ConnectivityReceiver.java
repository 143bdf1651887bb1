/*
 * Stand-in for the connectivity receiver of media3's network type observer (AndroidX media3, not
 * served here): plain, with only the members WorkerTask calls.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {
    public final Object target;

    public ConnectivityReceiver(Object target, int kind) {
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/*
 * Stand-in for media3's network type observer (AndroidX media3, not served here): plain, with only
 * the members WorkerTask calls.
 */
package util;

import java.util.concurrent.Executor;

public class NetworkTypeObserver {
    public Executor executor;

    public void updateNetworkType(int networkType) {
    }
}

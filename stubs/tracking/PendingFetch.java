/*
 * Stand-in for a pending HLS playlist fetch in ExoPlayer's HLS module (AndroidX media3, not served
 * here): plain, with only the members WorkerTask calls.
 */
package tracking;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public class PendingFetch {
    public final Set<String> keys = new HashSet<>();

    public PendingFetch(Object source, Uri uri, String key) {
        keys.add(key);
    }
}

/*
 * Stand-in for ExoPlayer's HLS playlist tracker (AndroidX media3, not served here): plain, with
 * only the members WorkerTask calls.
 */
package tracking;

import android.net.Uri;

import java.util.HashMap;

public class UrlTracker {
    public HashMap<Uri, UrlCache> g = new HashMap<>();

    public static HashMap<Uri, UrlCache> cachesOf(UrlTracker tracker) {
        return tracker.g;
    }
}

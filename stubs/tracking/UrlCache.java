/*
 * Stand-in for the per-playlist bundle of ExoPlayer's HLS playlist tracker (AndroidX media3, not
 * served here): plain, with only the members WorkerTask calls.
 */
package tracking;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UrlCache {
    public VariantUrls variantUrls = new VariantUrls();
    public Map<Uri, PendingFetch> fetches = new HashMap<>();
    public Object source;

    public static void refresh(UrlCache cache, Uri uri, boolean force) {
    }
}

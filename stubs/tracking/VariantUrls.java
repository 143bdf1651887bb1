/*
 * Stand-in for the URLs of one HLS variant in ExoPlayer's HLS module (AndroidX media3, not served
 * here): plain, with only the members WorkerTask calls.
 */
package tracking;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class VariantUrls {
    public Map<String, Uri> urls = new HashMap<>();
    public UrlType type;
}

/*
 * Stand-in for the URI overrides of an HLS rendition in ExoPlayer's HLS module (AndroidX media3,
 * not served here): plain, with only the members WorkerTask calls.
 */
package manifest;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UriOverrides {
    public Map<String, Uri> uris = new HashMap<>();
}

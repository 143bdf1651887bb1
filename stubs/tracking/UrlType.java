/*
 * Stand-in for an HLS media type key in ExoPlayer's HLS module (AndroidX media3, not served here):
 * plain, with only the members WorkerTask calls.
 */
package tracking;

public class UrlType {
    public String key;
}

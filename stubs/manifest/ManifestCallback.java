/*
 * Stand-in for the callback of ExoPlayer's HLS manifest loader (AndroidX media3, not served here):
 * plain, with only the members WorkerTask calls.
 */
package manifest;

public class ManifestCallback {
    public Object loader;
}

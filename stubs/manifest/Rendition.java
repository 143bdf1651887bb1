/*
 * Stand-in for an HLS rendition in ExoPlayer's HLS module (AndroidX media3, not served here):
 * plain, with only the members WorkerTask calls.
 */
package manifest;

public class Rendition {
    public String groupId;
    public String variantKey;
    public UriOverrides uriOverrides;
}

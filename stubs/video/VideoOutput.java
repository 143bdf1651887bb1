/*
 * Stand-in for the event dispatcher of ExoPlayer's video renderer (AndroidX media3, not served
 * here): plain, with only the members WorkerTask calls.
 */
package video;

public class VideoOutput {
    public Listener listener;
}

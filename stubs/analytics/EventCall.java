/*
 * Stand-in for an ExoPlayer analytics event call (AndroidX media3, not served here): plain, with
 * only the members WorkerTask calls.
 */
package analytics;

public class EventCall {
    public EventCall(int kind) {
    }
}

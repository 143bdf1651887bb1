/*
 * Stand-in for a serial executor of ExoPlayer's internals (AndroidX media3, not served here):
 * plain, with only the members WorkerTask calls.
 */
package serial;

public class SerialExecutor {
    public void scheduleNext() {
    }
}

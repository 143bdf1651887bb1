/*
 * Stand-in for ExoPlayer's background-thread state handler (AndroidX media3, not served here):
 * plain, with only the members WorkerTask calls.
 */
package state;

public class StateHolder {
    public Object state;
    public Object handler;
}

/*
 * Stand-in for the listener call of ExoPlayer's background-thread state handler (AndroidX media3,
 * not served here): plain, with only the members WorkerTask calls.
 */
package util;

import state.StateHolder;

public class ListenerCall implements Runnable {
    public ListenerCall(StateHolder holder, Object state, int kind) {
    }

    @Override
    public void run() {
    }
}

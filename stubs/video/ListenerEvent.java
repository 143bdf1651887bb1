/*
 * Stand-in for an ExoPlayer analytics listener event (AndroidX media3, not served here): plain,
 * with only the members WorkerTask calls.
 */
package video;

import analytics.EventTime;

import androidx.media3.exoplayer.c_2;

public class ListenerEvent {
    public ListenerEvent(EventTime eventTime, c_2 counters, int kind) {
    }
}

/*
 * Stand-in for an ExoPlayer analytics listener event (AndroidX media3, not served here): plain,
 * with only the members WorkerTask calls.
 */
package video;

import analytics.EventTime;

import androidx.media3.exoplayer.DecoderCounters;

public class ListenerEvent {
    public ListenerEvent(EventTime eventTime, DecoderCounters counters, int kind) {
    }
}

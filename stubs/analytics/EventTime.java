/*
 * Stand-in for ExoPlayer's analytics event time (AndroidX media3, not served here): plain, it holds
 * nothing.
 */
package analytics;

public class EventTime {
}

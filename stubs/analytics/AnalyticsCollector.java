/*
 * Stand-in for ExoPlayer's analytics collector (AndroidX media3, not served here): a plain stand-in
 * with only the members WorkerTask calls; events go nowhere.
 */
package analytics;

public class AnalyticsCollector {
    /** Stands for the player's queue of media periods. */
    public static class PeriodQueue {
        public Object readingPeriod;
    }

    public PeriodQueue periodQueue = new PeriodQueue();

    public EventTime currentEventTime() {
        return new EventTime();
    }

    public EventTime eventTimeFor(Object period) {
        return new EventTime();
    }

    public void send(EventTime eventTime, int eventFlag, Object event) {
    }
}

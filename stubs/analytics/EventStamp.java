// Stand-in for the media library's analytics event time.
package analytics;

public final class EventStamp {
    public final Object periodId;

    public EventStamp(Object periodId) {
        this.periodId = periodId;
    }
}

// Stand-in for the media library's analytics collector; sent records each event id.
package analytics;

import java.util.ArrayList;
import java.util.List;

import source.PeriodId;

public final class EventCollector {
    public static final class PeriodQueue {
        public Object readingPeriodId;
    }

    public final PeriodQueue periodQueue = new PeriodQueue();
    public final List<Integer> sent = new ArrayList<>();

    public EventStamp currentEventStamp() {
        return new EventStamp(periodQueue.readingPeriodId);
    }

    public EventStamp stampFor(PeriodId periodId) {
        return new EventStamp(periodId);
    }

    /**
     * Only the event id is recorded here; the media library's collector instead passes each event
     * on to its listeners.
     */
    public void send(EventStamp stamp, int eventId, Object event) {
        sent.add(eventId);
    }
}

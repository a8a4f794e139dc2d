// Stand-in for the media library's timeline: its periods' positions in their window, by uid.
package common;

import java.util.HashMap;
import java.util.Map;

public class TimelineBase {
    public final Map<Object, Long> periods = new HashMap<>();

    public boolean isEmpty() {
        return periods.isEmpty();
    }

    public PeriodInfo getPeriod(Object uid, PeriodInfo period) {
        period.positionInWindow = periods.get(uid);
        return period;
    }
}

// Stand-in for the task library's registry of slots; refreshed records each refresh.
package routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jobs.JobSlot;

public final class JobRegistry {
    public final HashSet<JobSlot> active = new HashSet<>();
    public final HashSet<JobSlot> pending = new HashSet<>();
    public final HashMap<Object, Object> byKey = new HashMap<>();
    public final List<JobSlot> refreshed = new ArrayList<>();

    public void refresh(JobSlot slot) {
        refreshed.add(slot);
    }
}

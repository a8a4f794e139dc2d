// Stand-in for the task library's job.
package jobs;

import ref.ValueRef;

public final class Job {
    public Runnable action;
    public ValueRef ref;
    public Object key;

    public Object key() {
        return key;
    }
}

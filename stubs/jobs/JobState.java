// Stand-in for the task library's job state.
package jobs;

public final class JobState {
    public boolean retained;

    public boolean isRetained() {
        return retained;
    }
}

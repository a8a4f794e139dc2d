// Stand-in for the task library's job slot.
package jobs;

public final class JobSlot {
    public Job current;
    public Runnable onChange;
}

package tasks;

/** A thread that runs a task. */
public final class TaskThread extends Thread {
    public final Task task;

    public TaskThread(String name, Task task) {
        super(name);
        this.task = task;
    }

    @Override
    public void run() {
        task.call();
    }
}

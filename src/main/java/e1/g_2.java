package e1;

import tasks.Task;

/** A thread that runs a task. */
public final class g_2 extends Thread {
    public final Task task;

    public g_2(String name, Task task) {
        super(name);
        this.task = task;
    }

    @Override
    public void run() {
        task.call();
    }
}

package com.google.android.gms.internal.auth;

import tasks.Task;
import tasks.TaskThread;

public final class LangUtils {
    /** Starts a thread with the given name that runs the task, and returns it. */
    public static TaskThread startThread(String name, Task task) {
        TaskThread thread = new TaskThread(name, task);
        thread.start();
        return thread;
    }

    /** Throws IllegalArgumentException when the condition is false. */
    public static void require(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }
}

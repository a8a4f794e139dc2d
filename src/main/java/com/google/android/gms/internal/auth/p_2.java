package com.google.android.gms.internal.auth;

import e1.g_2;

import tasks.Task;

public final class p_2 {
    /** Starts a thread with the given name that runs the task, and returns it. */
    public static g_2 t0(String name, Task task) {
        g_2 thread = new g_2(name, task);
        thread.start();
        return thread;
    }

    public static void A(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }
}

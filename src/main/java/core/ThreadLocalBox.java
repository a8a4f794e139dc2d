package core;

import java.util.Random;

/** A ThreadLocal that gives each thread its own Random (kind 1). */
public final class ThreadLocalBox extends ThreadLocal<Object> {
    public final int kind;

    public ThreadLocalBox(int kind) {
        this.kind = kind;
    }

    @Override
    protected Object initialValue() {
        return new Random();
    }
}

package compat;

import app.support.DelegatingRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/** A Random whose numbers come from the calling thread's ThreadLocalRandom. */
public final class ThreadLocalRandomSource extends DelegatingRandom {
    @Override
    public Random currentRandom() {
        return ThreadLocalRandom.current();
    }
}

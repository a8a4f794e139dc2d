package app.support;

import java.util.Random;

/** A Random whose numbers come from the Random that {@link #currentRandom()} gives. */
public abstract class DelegatingRandom extends Random {
    public abstract Random currentRandom();

    @Override
    protected int next(int bits) {
        return currentRandom().nextInt() >>> (32 - bits);
    }
}

/*
 * Provides currentRandom for DelegatingRandom by casting the object held in randomHolder to
 * Random.
 */
package app.support;

import core.ThreadLocalBox;

import java.util.Random;

public final class RandomProvider extends DelegatingRandom {
    public final ThreadLocalBox randomHolder = new ThreadLocalBox(1);

    @Override
    public final Random currentRandom() {
        return (Random) randomHolder.get();
    }
}

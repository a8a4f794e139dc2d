package compat;

import app.support.DelegatingRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class FallbackLocaleHelper extends DelegatingRandom {
    @Override
    public Random currentRandom() {
        return ThreadLocalRandom.current();
    }
}

package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import app.checks.NullChecks;

/**
 * Hands out the calling thread's ThreadLocalRandom as a java.util.Random.
 */
public final class ThreadLocalRandomSource {

    public Random getRandom() {

        // The returned Random belongs to the calling thread. It must be fetched on each use rather
        // than stored and shared across threads.
        Random current = ThreadLocalRandom.current();
        NullChecks.checkNotNullValue(current, "current()");
        return current;
    }
}

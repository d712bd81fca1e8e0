package com.mivorio.dev483435.app943993;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique in the process; seeded from the clock so they do not
 * repeat those of an earlier run.
 */
final class IdGenerator
{
    /**
     * Seconds since the epoch fit in an int where milliseconds would not. Past Integer.MAX_VALUE,
     * incrementAndGet wraps to negative ids.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator()
    {
    }

    static int next()
    {
        return lastId.incrementAndGet();
    }
}

package com.solvivel.soyluna;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that keep one PendingIntent from replacing another.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int next()
    {
        // Starts at 1 and is shared by all threads; it wraps to negative past Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}

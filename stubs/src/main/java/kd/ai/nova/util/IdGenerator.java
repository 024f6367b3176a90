/*
 * Small stand-in for the maker's SDK, written from the engine's callers: ids unique and
 * increasing across the JVM, seeded from the clock so ids of later runs start higher.
 */
package kd.ai.nova.util;

import java.util.concurrent.atomic.AtomicLong;

public class IdGenerator {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long getNextId() {
        return NEXT.incrementAndGet();
    }
}

package com.zentelix.developer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so that PendingIntents don't replace each other.
 */
public final class RequestIdGenerator {
    /**
     * Seeded from the low 16 bits of the clock, so the first id lies between 1 and 65536.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFF));

    private RequestIdGenerator() {
    }

    public static int nextId() {
        // The increment is atomic, so two threads never receive the same id.
        return lastId.incrementAndGet();
    }
}

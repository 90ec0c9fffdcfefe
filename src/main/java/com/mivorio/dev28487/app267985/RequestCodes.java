/*
 * Gives out unique request codes from one process-wide atomic counter.
 */
package com.mivorio.dev28487.app267985;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes that were not handed out before. The counter starts
 * from the clock, so codes of PendingIntents left from an earlier process are not reused.
 */
public class RequestCodes {
    /**
     * The cast keeps only the low 32 bits of the clock, so the start may be negative.
     * incrementAndGet wraps from Integer.MAX_VALUE to Integer.MIN_VALUE.
     */
    private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return counter.incrementAndGet();
    }
}

/*
 * Counts up atomically from 1000. The first call returns 1001, and each later call returns one
 * more, even when threads call at once.
 */
package com.cynelor.laguelvisukaesihoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, e.g. for PendingIntents.
 */
public class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    public static int next() {
        return counter.incrementAndGet();
    }
}

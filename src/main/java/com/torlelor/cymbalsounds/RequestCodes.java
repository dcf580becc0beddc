/*
 * Counts up from 1000 with an atomic counter, so concurrent callers never share a code within one
 * process.
 */
package com.torlelor.cymbalsounds;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes for PendingIntents. */
public final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}

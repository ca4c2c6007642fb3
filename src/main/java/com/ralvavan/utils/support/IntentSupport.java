/*
 * Gives process-wide request codes from an atomic counter seeded from the clock.
 */
package com.ralvavan.utils.support;

import java.util.concurrent.atomic.AtomicInteger;

public class IntentSupport {

    /**
     * Seeded with the low 16 bits of the current time, so different process starts begin at
     * different values; for example, a seed of 1000 gives 1001 first.
     */
    private static final AtomicInteger sRequestId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff));

    /**
     * A request code that no other call of this process has given, for pending intents.
     */
    public static int getUniqueRequestId() {
        // incrementAndGet makes concurrent callers get distinct values until the int wraps.
        return sRequestId.incrementAndGet();
    }
}

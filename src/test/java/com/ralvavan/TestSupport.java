/*
 * Gives the tests two blocking helpers built on polling: waitFor drives Robolectric's main looper
 * until a condition holds, and startServer retries PublisherServer.start while its port is still
 * taken. It also holds the SKU and login constants the tests compare against.
 */
package com.ralvavan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvavan.stubs.server.PublisherServer;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

/**
 * Waiting and server plumbing shared by the tests, with the SKUs and the account of the stand-ins' data.
 */
public final class TestSupport {

    public static final String SKU_102 = "com.bibliotecanacional.ebooks.issue102";
    public static final String SKU_201 = "com.bibliotecanacional.ebooks.issue201";
    public static final String SKU_SUB = "com.bibliotecanacional.ebooks.sub.t1";
    public static final String LOGIN = "reader@example.com";

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (background work included), at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // Checked before each round, so a condition that is already true returns at once without
        // running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle runs the tasks queued on the main looper, and the short sleep gives work on
            // other threads time to post its results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the server stand-in on port (0: a free one), waiting at most 2 min for another run to free it. */
    public static PublisherServer startServer(int port) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return PublisherServer.start(port);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}

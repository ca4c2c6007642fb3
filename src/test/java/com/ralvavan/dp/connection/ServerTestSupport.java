/*
 * Gives server-backed connection tests one way to start and stop a PublisherServer on port 0, to
 * write a certificate file that points the code under test at that server, and to run one
 * asynchronous request to its end. A test must start a server before writeCertificate, which reads
 * the port from it, and call stopServer when it finishes. call hands a fresh Result to the
 * request, whose callback fills it through set; call then checks that the callback ran on the main
 * looper before returning the values.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ralvavan.TestSupport.waitFor;

import android.os.Looper;

import com.ralvavan.TestSupport;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.stubs.server.PublisherServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * Runs the publisher server stand-in on a free loopback port and waits for the helper's main-thread callbacks.
 */
public abstract class ServerTestSupport
{
    /**
     * Null until one of the startServer overloads runs; writeCertificate dereferences it without a
     * check, while stopServer skips a null server.
     */
    protected PublisherServer server;

    /** Values a callback handed over. */
    public static final class Result
    {
        volatile Object[] values;
        volatile boolean onMainThread;

        public void set(Object... values)
        {
            // Written before values, so once call sees values as non-null, the thread flag it
            // asserts is already set; both fields are volatile, so the waiting thread sees these
            // writes.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            this.values = values;
        }
    }

    protected void startServer() throws Exception
    {
        // Port 0 is passed instead of a fixed port, so the certificate must take the real port
        // from server.getPort().
        server = TestSupport.startServer(0);
    }

    protected void startServer(File dataDir) throws IOException
    {
        server = PublisherServer.start(0, dataDir);
    }

    protected void stopServer()
    {
        if (server != null)
            server.stop();
    }

    /** Writes a certificate for the running server, at its base URL plus path. */
    protected File writeCertificate(File file, String path) throws IOException
    {
        return writeCertificate(file, "com.bibliotecanacional.ebooks", path);
    }

    protected File writeCertificate(File file, String applicationId, String path) throws IOException
    {
        // Creates any missing parent directories; the boolean from mkdirs is not checked, so a
        // path that cannot be created fails at the FileWriter instead.
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write("applicationId=" + applicationId + "\nserverUrl=http://127.0.0.1:" + server.getPort() + "/" + path + "\n");
        writer.close();
        return file;
    }

    /** Starts a request and waits for the values its callback sets. */
    public static Object[] call(Consumer<Result> request)
    {
        Result result = new Result();
        request.accept(result);
        // Polls until the callback has called set, since the request only starts the work and
        // returns.
        waitFor(() -> result.values != null);
        assertTrue("callback on the main thread", result.onMainThread);
        return result.values;
    }

    public static void assertType(ConnectionError.ConnectionErrorType expected, Object error)
    {
        // The cast means a non-ConnectionError argument fails with a ClassCastException rather
        // than an assertion message.
        assertEquals(expected, ((ConnectionError) error).getType());
    }
}

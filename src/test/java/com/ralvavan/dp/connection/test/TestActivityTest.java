/*
 * Runs TestActivity unchanged under Robolectric against a local PublisherServer and checks that it
 * connects, subscribes to notifications and registers exactly one token. The test starts the
 * server and writes the certificate under external storage before the activity is built, because
 * the activity starts its work during setup(). It then polls the two outcomes that the recording
 * subclass keeps.
 */
package com.ralvavan.dp.connection.test;

import static com.ralvavan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.ralvavan.dp.connection.ServerTestSupport;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest extends ServerTestSupport
{
    /** TestActivity as it is, noting the outcomes it receives. */
    public static class RecordingTestActivity extends TestActivity
    {
        /**
         * Set by the overrides before they delegate to TestActivity, so the test thread can poll
         * them; null means that callback has not run yet.
         */
        volatile ConnectionError connected;
        volatile ConnectionError subscribed;

        @Override
        public void onConnectionEtablished(ConnectionError error)
        {
            connected = error;
            super.onConnectionEtablished(error);
        }

        @Override
        public void onNotificationSubscribed(ConnectionError error)
        {
            subscribed = error;
            super.onNotificationSubscribed(error);
        }
    }

    @After
    public void tearDown()
    {
        // Runs even after a failed assertion, so the server is always stopped at the end of the
        // test.
        stopServer();
    }

    @Test
    public void initializesConnectsAndSubscribesToNotifications() throws Exception
    {
        startServer();
        writeCertificate(new File(Environment.getExternalStorageDirectory(), "myKiosk/certificat.aveapp"), "");

        RecordingTestActivity activity = Robolectric.buildActivity(RecordingTestActivity.class).setup().get();
        // Both callbacks must have fired; waiting on the connection alone could read a null
        // subscription outcome below.
        waitFor(() -> activity.connected != null && activity.subscribed != null);

        assertEquals(ConnectionErrorType.NoError, activity.connected.getType());
        assertEquals(ConnectionErrorType.NoError, activity.subscribed.getType());
        // TestActivity registers an empty token for this device
        assertEquals(Collections.singletonList(""), new ArrayList<String>(server.getNotificationTokens().values()));
    }
}

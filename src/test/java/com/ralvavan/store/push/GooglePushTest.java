/*
 * Tests Google push through PushManagerFactory, GoogleIntentService and PushListenersManager:
 * registering and unregistering with a sender id, delivering a GCM message to listeners built from
 * a registered creator class, and dropping a send error. Registration and delivery finish in
 * background work, so awaitEvents waits through TestSupport.waitFor and then checks the exact
 * count. A message goes as a broadcast to the app's receiver, which starts the service, and
 * receiveGcmIntents hands each started intent to one created service in order. setUp clears the
 * static received list and creators, since both outlive a test.
 */
package com.ralvavan.store.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ralvavan.TestSupport;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GooglePushTest {

    /**
     * Static because PushListenersManager builds RecordingCreator itself and its listener cannot
     * reach the test instance; copy-on-write since the background delivery and the test's wait
     * both touch it.
     */
    private static final List<String> sReceived = new CopyOnWriteArrayList<String>();

    /** Built by PushListenersManager through its no-argument constructor. */
    public static class RecordingCreator implements IPushNotificationListenerCreator {
        @Override
        public PushNotificationListener getPushNotificationListener(Context context) {
            return new PushNotificationListener() {
                @Override
                public void onPushNotificationReceived(PushData pushData) {
                    // Keeps only the message text, which for gcmMessage is the alert inside the
                    // aps JSON.
                    sReceived.add(pushData.getMessage());
                }
            };
        }
    }

    private Application _app;
    private final List<Object> _events = new CopyOnWriteArrayList<Object>();

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        sReceived.clear();
        // Removes creators an earlier test registered, whose listeners would also hear messages.
        PushListenersManager.removeAllPushNotificationListenerCreators(_app);
    }

    private PushManager createPushManager() {
        final List<PushManager> managers = new ArrayList<PushManager>();
        new PushManagerFactory().createPushManager(_app, new PushManagerFactory.OnPushManagerInitializedListener() {
            @Override
            public void onPushManagerInitialized(PushManager pushManager) {
                managers.add(pushManager);
            }
        });
        // The factory must call back before returning; a later or missing call fails here.
        assertEquals(1, managers.size());
        return managers.get(0);
    }

    private final PushManager.PushRegisterListener _registerListener = new PushManager.PushRegisterListener() {
        @Override
        public void onPushRegisterCompleted(String token) {
            _events.add(token);
        }

        @Override
        public void onPushRegisterFailed(int errorCode) {
            _events.add("failed " + errorCode);
        }
    };

    /** Runs the main looper until the background work has answered, at most 20 s. */
    private static void awaitEvents(List<?> events, int count) {
        TestSupport.waitFor(() -> events.size() >= count);
        // Equality after the wait makes any surplus event already present fail the test.
        assertEquals(count, events.size());
    }

    /** Sends GCM intents to the app's receiver and has one service handle, in turn, those it started. */
    private void receiveGcmIntents(Intent... gcmIntents) {
        // One service instance is created and reused, so intents are handled in the order sent.
        ServiceController<GoogleIntentService> service = Robolectric.buildService(GoogleIntentService.class).create();
        for (Intent gcmIntent : gcmIntents) {
            _app.sendBroadcast(gcmIntent);
            // Idling delivers the broadcast to the receiver, which must record a service start or
            // assertNotNull fails.
            ShadowLooper.idleMainLooper();
            Intent serviceIntent = shadowOf(_app).getNextStartedService();
            assertNotNull(serviceIntent);
            // Every intent is started with flags 0 and the same startId 1.
            service.withIntent(serviceIntent).startCommand(0, 1);
        }
    }

    private static Intent gcmMessage(String alert) {
        Intent gcmIntent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The alert is spliced into the JSON as is, so it must hold no quote or backslash.
        gcmIntent.putExtra("aps", "{\"alert\":\"" + alert + "\",\"content-available\":1}");
        gcmIntent.putExtra("issueId", "i103");
        return gcmIntent;
    }

    @Test
    public void registerThenReceiveAMessageThenUnregister() {
        PushManager manager = createPushManager();
        assertTrue(manager instanceof GooglePushManager);

        manager.requestRegister("sender-1", _registerListener);
        awaitEvents(_events, 1);
        // The token is expected to begin with the sender id and a colon.
        assertTrue(((String) _events.get(0)).startsWith("sender-1:"));

        PushListenersManager.addPushNotificationListenerCreator(_app, RecordingCreator.class);
        // The creator is added before the message arrives, so a listener it builds hears it.
        receiveGcmIntents(gcmMessage("Nuevo numero"));
        awaitEvents(sReceived, 1);
        assertEquals("Nuevo numero", sReceived.get(0));

        manager.requestUnregister(new PushManager.PushUnregisterListener() {
            @Override
            public void onPushUnregisterCompleted() {
                _events.add("unregistered");
            }

            @Override
            public void onPushUnregisterFailed(int errorCode) {
                _events.add("unregister failed " + errorCode);
            }
        });
        awaitEvents(_events, 2);
        // Index 1 follows the register token at index 0.
        assertEquals("unregistered", _events.get(1));
    }

    @Test
    public void sendErrorReachesNoListenerAndRegisterWithoutSenderFails() {
        PushListenersManager.addPushNotificationListenerCreator(_app, RecordingCreator.class);
        // The service handles its intents in turn: once the message is heard, the send error was handled.
        receiveGcmIntents(gcmMessage("lost").putExtra("message_type", "send_error"), gcmMessage("heard"));
        awaitEvents(sReceived, 1);
        assertEquals("[heard]", sReceived.toString());

        // A fresh manager with an empty sender id; its failure reaches the same listener as a
        // "failed" string.
        createPushManager().requestRegister("", _registerListener);
        awaitEvents(_events, 1);
        assertEquals("failed " + PushManager.PUSH_SERVICE_ERROR, _events.get(0));
    }
}

/*
 * Checks that KioskStatsController turns launch, download, read and purchase calls into exactly
 * five hits on the server's /stats path, carrying the expected parameters. The kit connects first,
 * and the test waits until i102 is loaded so both issues can be passed in. The controller is then
 * built twice and only the second instance is used. The hit count is awaited at five or more and
 * then asserted to be exactly five, so a sixth hit that has arrived by then fails the test.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ralvavan.TestSupport;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.dal.KioskStatsController;
import com.ralvavan.store.StoreTestSupport;
import com.ralvavan.stubs.server.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * KioskStatsController's calls, with the settings it builds from the app's resources, reach the
 * publisher server stand-in as hits.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStatsTest {

    @Test
    public void statsCallsReachTheServerAsHits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PublisherServer server = TestSupport.startServer(PublisherServer.DEFAULT_PORT);
        // Billing is installed before the kit singleton is obtained, as in KioskKitControllerTest.
        StoreTestSupport.installPlayBilling(app);
        try {
            KioskKitController kit = KioskKitController.getInstance(app);
            kit.connect();
            // Waits on i102 only; i101 is read right after, from the same issue list.
            TestSupport.waitFor(() -> kit.getIssue("i102") != null);
            Issue free = kit.getIssue("i101");
            Issue paid = kit.getIssue("i102");

            // Built twice, as each screen does: the settings are registered under one name, so no double hits.
            new KioskStatsController(app);
            KioskStatsController stats = new KioskStatsController(app);
            stats.onInitialized();
            stats.onDownload(free);
            stats.onRead(free);
            stats.onIssuePurchaseSuccess(paid, "tx1");

            // Waits for at least five hits, so any extra hit that has arrived by then is caught by
            // the exact-size check below.
            TestSupport.waitFor(() -> server.getHits().size() >= 5);
            List<PublisherServer.Hit> hits = server.getHits();
            assertEquals(5, hits.size());
            assertEquals("/stats", hits.get(0).path);
            assertEquals("100001", hits.get(0).params.get("s"));
            assertEquals("1", hits.get(0).params.get("s2"));
            assertEquals("launch", hits.get(0).params.get("p"));
            assertEquals(app.getPackageName(), hits.get(0).params.get("app"));
            // The download hit carries the issue id and the name stored on the issue.
            assertEquals("download i101 " + free.getName(), hits.get(1).params.get("p") + " " + hits.get(1).params.get("issueId") + " "
                    + hits.get(1).params.get("issueName"));
            assertEquals("read i101", hits.get(2).params.get("p") + " " + hits.get(2).params.get("issueId"));
            // The order id is generated, so it is read from the creation hit and only its suffix
            // is checked.
            String orderId = hits.get(3).params.get("orderId");
            assertEquals("createOrder i102 tx1 0", hits.get(3).params.get("event") + " " + hits.get(3).params.get("productId") + " "
                    + hits.get(3).params.get("transactionId") + " " + hits.get(3).params.get("discount"));
            assertEquals(true, orderId.endsWith("i102"));
            // The validation hit must reuse the order id from the creation hit.
            assertEquals("validateOrder i102 tx1 " + orderId, hits.get(4).params.get("event") + " " + hits.get(4).params.get("productId")
                    + " " + hits.get(4).params.get("transactionId") + " " + hits.get(4).params.get("orderId"));
        } finally {
            // In finally, so the fixed default port is released even when an assertion fails.
            server.stop();
        }
    }
}

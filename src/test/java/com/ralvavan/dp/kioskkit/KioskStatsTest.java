package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import com.bibliotecanacional.ebooks.android.R;
import com.ralvavan.TestSupport;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.stats.StatsController;
import com.ralvavan.stubs.server.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The stats calls KioskStatsController makes, with the settings it builds from the app's
 * resources, reach the publisher server stand-in as hits.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStatsTest {

    private static StatSettings appSettings(Resources r) {
        return new ATXitiStatSettings(r.getString(R.string.afdptek_public_stat_xiti_subdomain),
                r.getString(R.string.afdptek_public_stat_xiti_site_id), r.getString(R.string.afdptek_public_stat_xiti_subsite_id), "",
                r.getString(R.string.afdptek_public_stat_xiti_launch_tag), r.getString(R.string.afdptek_public_stat_xiti_download_tag),
                r.getString(R.string.afdptek_public_stat_xiti_read_tag));
    }

    @Test
    public void statsCallsReachTheServerAsHits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PublisherServer server = TestSupport.startServer(PublisherServer.DEFAULT_PORT);
        try {
            StatsController stats = StatsController.getInstance(app);
            // KioskStatsController registers under one name each time it is built: no double hits.
            stats.register("kioskStatController", appSettings(app.getResources()));
            stats.register("kioskStatController", appSettings(app.getResources()));

            stats.launchApp(app.getPackageName());
            stats.downloadIssue("i101", "Revista Nacional 1");
            stats.readIssue("i101", "Revista Nacional 1");
            stats.createOrder("i102", "user1i102", "tx1", "2.99", "0", "");
            stats.validateOrder("i102", "user1i102", "tx1");

            TestSupport.waitFor(() -> server.getHits().size() >= 5);
            List<PublisherServer.Hit> hits = server.getHits();
            assertEquals(5, hits.size());
            assertEquals("/stats", hits.get(0).path);
            assertEquals("100001", hits.get(0).params.get("s"));
            assertEquals("1", hits.get(0).params.get("s2"));
            assertEquals("launch", hits.get(0).params.get("p"));
            assertEquals(app.getPackageName(), hits.get(0).params.get("app"));
            assertEquals("download i101 Revista Nacional 1", hits.get(1).params.get("p") + " " + hits.get(1).params.get("issueId") + " "
                    + hits.get(1).params.get("issueName"));
            assertEquals("read i101", hits.get(2).params.get("p") + " " + hits.get(2).params.get("issueId"));
            assertEquals("createOrder i102 user1i102 tx1 2.99 0", hits.get(3).params.get("event") + " " + hits.get(3).params.get("productId")
                    + " " + hits.get(3).params.get("orderId") + " " + hits.get(3).params.get("transactionId") + " "
                    + hits.get(3).params.get("price") + " " + hits.get(3).params.get("discount"));
            assertEquals("validateOrder tx1", hits.get(4).params.get("event") + " " + hits.get(4).params.get("transactionId"));
        } finally {
            server.stop();
        }
    }
}

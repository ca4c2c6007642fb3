package com.ralvavan.utils.zave;

import static com.ralvavan.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.tasks.TasksManagerProxy;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The zave download jobs, against zaves (see the zave format in README.md) served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaveDownloadManagerTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private final Map<String, byte[]> _served = new ConcurrentHashMap<>();
    private final List<String> _requests = new CopyOnWriteArrayList<>();
    private final List<String> _events = new ArrayList<>();
    private final List<Integer> _progress = new ArrayList<>();
    /** When set, each answer stops halfway until it is counted down. */
    private volatile CountDownLatch _gate;
    private final byte[] _page = new byte[120000];
    private HttpServer _server;
    private String _url;
    private File _zaves;
    private Application _app;
    private ZaveDownloadManager _manager;

    private final ZaveDownloadManager.ZaveDownloadListener _listener = new ZaveDownloadManager.ZaveDownloadListener()
    {
        @Override
        public void onProgressChanged(String issueID, int globalProgress, int firstPartProgress)
        {
            _progress.add(globalProgress);
        }

        @Override
        public void onFirstPartCompleted(String issueID, boolean hasMultiplePart)
        {
            _events.add("firstPart " + hasMultiplePart + " " + new File(_zaves, issueID + "/page1.png").exists());
        }

        @Override
        public void onExceptionOccurred(String issueID, Exception e)
        {
            _events.add("exception " + issueID);
        }

        @Override
        public void onCompleted(String issueID)
        {
            _events.add("completed " + issueID);
        }

        @Override
        public void onCanceled(String issueID)
        {
            _events.add("canceled " + issueID);
        }
    };

    @Before
    public void setUp() throws IOException
    {
        new Random(7).nextBytes(_page);
        _zaves = _tmp.newFolder("zaves");
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String key = exchange.getRequestURI().getPath() + (query != null ? "?" + query : "");
            _requests.add(key);
            byte[] body = _served.get(key);
            if (body == null)
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body, 0, body.length / 2);
                out.flush();
                CountDownLatch gate = _gate;
                if (gate != null)
                    gate.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
        });
        _server.start();
        _url = "http://127.0.0.1:" + _server.getAddress().getPort();
        _app = RuntimeEnvironment.getApplication();
        _manager = ZaveDownloadManager.getInstance(_app);
        _manager.setZaveDestinationPathBuilder((Context c, String id) -> new File(_zaves, id).getPath());
        _manager.addListener(_listener);
    }

    @After
    public void tearDown()
    {
        _manager.removeListener(_listener);
        _manager.setTasksManagerNotifView(null);
        if (_gate != null)
            _gate.countDown();
        _server.stop(0);
    }

    @Test
    public void singlePartZaveIsDownloadedUnzippedAndNotified() throws Exception
    {
        _served.put("/i101", zip("documentInfo.xml", doc("i101", "<page src=\"page1.png\"/>"), "page1.png", _page));
        _manager.setTasksManagerNotifView(new TasksManagerNotifView(_app, android.R.drawable.stat_sys_download,
                "Downloading", "Downloads", new Intent()));
        _gate = new CountDownLatch(1);

        _manager.getZave(_app, "i101", _url + "/i101", taskInfo("i101"), ZaveDownloadManager.ZaveType.SINGLEPART, null,
                null, null);

        waitFor(() -> !_progress.isEmpty() && _progress.get(_progress.size() - 1) > 10);
        Notification ongoing = notification(Notification.FLAG_ONGOING_EVENT);
        assertTrue(ongoing.extras.getInt(Notification.EXTRA_PROGRESS) > 10);
        assertEquals("Revista Nacional", ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(_manager.isDownloaded("i101"));

        _gate.countDown();
        waitFor(() -> _events.contains("completed i101"));
        List<Integer> sorted = new ArrayList<>(_progress);
        Collections.sort(sorted);
        assertEquals(sorted, _progress);
        assertEquals(100, (int) _progress.get(_progress.size() - 1));
        assertTrue(new File(_zaves, "i101/.downloaded").exists());
        assertArrayEquals(_page, Files.readAllBytes(new File(_zaves, "i101/page1.png").toPath()));
        assertFalse(new File(_zaves, "i101.zave").exists());
        assertTrue(_manager.isDownloaded("i101"));
        waitFor(() -> notification(0) != null);
        assertEquals("Download complete", notification(0).extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification(Notification.FLAG_ONGOING_EVENT));
    }

    @Test
    public void multiPartZaveFetchesTheOtherPartsAfterTheFirst() throws Exception
    {
        _served.put("/i103", zip("documentInfo.xml", multiPartDoc("i103"), "page1.png", _page));
        _served.put("/i103?part=p2", zip("page2.png", _page));
        _served.put("/i103?part=p3", zip("page3.png", _page));
        List<ZavePart> parts = Arrays.asList(new ZavePart("p1", 100), new ZavePart("p2", 200), new ZavePart("p3", 200));

        _manager.getZave(_app, "i103", _url + "/i103", taskInfo("i103"), ZaveDownloadManager.ZaveType.MULTIPART, null,
                null, parts);

        waitFor(() -> _events.contains("completed i103"));
        assertEquals(Arrays.asList("firstPart true true", "completed i103"), _events);
        assertEquals(Arrays.asList("/i103", "/i103?part=p2", "/i103?part=p3"), _requests);
        assertTrue(new File(_zaves, "i103/.zavePart/p2/page2.png").exists());
        assertTrue(new File(_zaves, "i103/.zavePart/p3/page3.png").exists());
        assertEquals(100, (int) _progress.get(_progress.size() - 1));
        assertEquals(0, ZavePartPersistor.getParts(new File(_zaves, "i103").getPath()).size());
        assertTrue(_manager.isDownloaded("i103"));
        assertEquals(100, _manager.getGlobalProgress("i103"));
    }

    @Test
    public void multiPartZaveWithoutPartsListResumesFromThePartsOnDisk() throws Exception
    {
        File zave = new File(_zaves, "i104");
        new File(zave, ".zavePart/p2").mkdirs();
        Files.write(new File(zave, "documentInfo.xml").toPath(), multiPartDoc("i104"));
        Files.write(new File(zave, "page1.png").toPath(), _page);
        Files.write(new File(zave, ".zavePart/p2/page2.png").toPath(), _page);
        _served.put("/i104?part=p3", zip("page3.png", _page));
        // first part 15, then p2 of the 85 left for p2 and p3
        assertEquals(58, _manager.getGlobalProgress("i104"));
        assertFalse(_manager.isDownloaded("i104"));

        _manager.getZave(_app, "i104", _url + "/i104", taskInfo("i104"), ZaveDownloadManager.ZaveType.MULTIPART, null,
                null, null);

        waitFor(() -> _events.contains("completed i104"));
        assertEquals(Arrays.asList("firstPart true true", "completed i104"), _events);
        assertEquals(Collections.singletonList("/i104?part=p3"), _requests);
        assertTrue(new File(zave, ".zavePart/p3/page3.png").exists());
        assertTrue(_manager.isDownloaded("i104"));
        assertEquals(100, _manager.getGlobalProgress("i104"));
    }

    @Test
    public void cancelThroughTheTasksManagerStopsTheDownload() throws Exception
    {
        _served.put("/i101", zip("documentInfo.xml", doc("i101", "<page src=\"page1.png\"/>"), "page1.png", _page));
        _gate = new CountDownLatch(1);
        _manager.getZave(_app, "i101", _url + "/i101", taskInfo("i101"), ZaveDownloadManager.ZaveType.SINGLEPART, null,
                null, null);
        waitFor(() -> !_progress.isEmpty());

        long id = _manager.getDownloadTaskIDForIssueID("i101");
        TasksManagerProxy.getInstance(_app).find(id, task -> task.head().cancel(false));
        idle();
        _gate.countDown();

        waitFor(() -> _events.contains("canceled i101"));
        assertEquals(Collections.singletonList("canceled i101"), _events);
        assertEquals(-1, _manager.getDownloadTaskIDForIssueID("i101"));
        assertFalse(_manager.isDownloaded("i101"));
        assertFalse(new File(_zaves, "i101").exists());
        waitFor(() -> !new File(_zaves, "i101.zave").exists());
    }

    @Test
    public void failedDownloadOrUnzipReportsAnExceptionAndLeavesNoZave() throws Exception
    {
        _manager.getZave(_app, "i105", _url + "/missing", taskInfo("i105"), ZaveDownloadManager.ZaveType.SINGLEPART,
                null, null, null);
        waitFor(() -> _events.contains("exception i105"));
        assertFalse(new File(_zaves, "i105").exists());
        assertFalse(_manager.isDownloaded("i105"));

        // a bad zip: no folder, which would pass for a first part on the next try, and the zip is deleted
        _served.put("/i106", "not a zip".getBytes(StandardCharsets.UTF_8));
        _manager.getZave(_app, "i106", _url + "/i106", taskInfo("i106"), ZaveDownloadManager.ZaveType.SINGLEPART, null,
                null, null);
        waitFor(() -> _events.contains("exception i106"));
        assertFalse(new File(_zaves, "i106").exists());
        assertFalse(new File(_zaves, "i106.zave").exists());
        assertFalse(_manager.isDownloaded("i106"));
        assertEquals(Arrays.asList("exception i105", "exception i106"), _events);
    }

    private static TaskInfo taskInfo(String id)
    {
        return new TaskInfo(id, android.R.drawable.stat_sys_download_done, null, null, new Intent(), null, null,
                "Downloading", "Revista Nacional", "Revista Nacional", "Download complete", "Revista Nacional",
                "Download failed", "Revista Nacional", "Download failed");
    }

    private static byte[] doc(String id, String content)
    {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><document id=\"" + id + "\" title=\"Revista Nacional\">" + content
                + "</document>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] multiPartDoc(String id)
    {
        return doc(id, "<part id=\"p1\"><page src=\"page1.png\"/></part><part id=\"p2\"><page src=\"page2.png\"/></part>"
                + "<part id=\"p3\"><page src=\"page3.png\"/></part>");
    }

    /** A zip of names and contents, in turn. */
    private static byte[] zip(Object... namesAndContents) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                zip.write((byte[]) namesAndContents[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    /** The last notification shown whose flags include the given ones, or null. */
    private Notification notification(int flags)
    {
        NotificationManager manager = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        for (Notification n : shadowOf(manager).getAllNotifications())
        {
            if ((n.flags & flags) == flags && (flags != 0 || (n.flags & Notification.FLAG_ONGOING_EVENT) == 0))
                last = n;
        }
        return last;
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

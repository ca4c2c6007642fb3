/*
 * Tests the ConnectionHelper from getInstance against a PublisherServer that setUp starts before
 * every test and tearDown stops afterwards. setUp also initializes the helper afresh each time,
 * with a certificate written to a temporary file. Every asynchronous call goes through call, whose
 * Object array holds the callback's r.set arguments in order, so the indexes follow each lambda;
 * assertType then checks the error kind. The tests cover the catalogue and sources, account
 * linking, issue and subscription purchases with signed receipts, the errors of failed setups and
 * the server's demo mode.
 */
package com.ralvavan.dp.connection;

import static com.ralvavan.TestSupport.*;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.stubs.server.PublisherServer;
import com.ralvavan.utils.zave.ZavePart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest extends ServerTestSupport
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConnectionHelper helper;

    @Before
    public void setUp() throws Exception
    {
        startServer();
        helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        // initialize must report true here, or the test stops before any other call.
        initialize(writeCertificate(folder.newFile(), "").getPath(), true);
    }

    @After
    public void tearDown()
    {
        stopServer();
    }

    @Test
    public void titlesIssuesSourcesFeaturedItemsAndCovers() throws Exception
    {
        Object[] titles = call(r -> helper.getAllTitles((list, e) -> r.set(list, e)));
        assertType(NoError, titles[1]);
        List<TitleInfo> titleList = (List<TitleInfo>) titles[0];
        // Titles come in server order with t1 first, and t1's first product is the subscription
        // SKU.
        assertEquals("t1", titleList.get(0).getId());
        assertEquals(SKU_SUB, titleList.get(0).getProducts().get(0).getSku());
        assertEquals(2, titleList.size());

        List<IssueInfo> issues = issues("t1", null);
        assertEquals(List.of("i101", "i102", "i103"), ids(issues));
        IssueInfo paid = issues.get(1);
        assertEquals(SKU_102, paid.getSku());
        assertEquals(IssueAvailability.Available, paid.getAvailability());
        assertFalse(paid.isAcquired());
        assertTrue(paid.isAcquirableViaSubscription());
        assertEquals("Revista Nacional", paid.getTitleInfo().getName());
        assertNull(issues.get(0).getSku());
        // Using i102's own publication date as the lower bound keeps i102 in the answer, so the
        // bound includes that date while i101 falls out.
        assertEquals(List.of("i102", "i103"), ids(issues("t1", paid.getPublicationDate())));

        // source() results are the id, URL, hash, kind, error and parts, in that order.
        Object[] single = source("i101", null);
        assertEquals("DEFAULT", single[3]);
        assertNotNull(single[1]);
        // A single-piece issue gives an empty parts list rather than null.
        assertTrue(((List<ZavePart>) single[5]).isEmpty());

        Object[] multi = source("i103", null);
        assertEquals("MULTI_PART", multi[3]);
        List<ZavePart> parts = (List<ZavePart>) multi[5];
        assertEquals("p2", parts.get(1).getId());
        // Multi-part sources name each part with a positive size, p2 being the second.
        assertTrue(parts.get(1).getZavePartSize() > 0);
        // without multi-part access the whole zave comes in one piece
        Object[] whole = source("i103", "DEFAULT");
        assertEquals("DEFAULT", whole[3]);
        assertTrue(((List<ZavePart>) whole[5]).isEmpty());

        Object[] featured = call(r -> helper.getFeaturedItems((items, e) -> r.set(items, e)));
        assertType(NoError, featured[1]);
        FeaturedItem item = ((List<FeaturedItem>) featured[0]).get(0);
        assertEquals(FeaturedItem.FeaturedItemLinkType.issue, item.getLinkType());
        assertEquals("i103", item.getItemId());

        // ImageIO.read returns null for data it can't decode, so this checks that the cover URL
        // serves a real image.
        assertNotNull(ImageIO.read(new URL(helper.getCoverUrlForIssue("i101", new Point(30, 40)))));
    }

    @Test
    public void linkWithLoginThenUnlinkAndWrongPassword()
    {
        assertType(WrongLoginOrPasswordError, link("nope", true));
        assertFalse(helper.isLinked());

        // A correct password still links after a failed try, and getLinkedLogin returns the login
        // used.
        assertType(NoError, link("secret", true));
        assertEquals(LOGIN, helper.getLinkedLogin());
        // a persistent link holds in the next session
        assertType(NoError, call(r -> helper.connect(e -> r.set(e)))[0]);
        assertTrue(helper.isLinked());

        assertType(NoError, unlink());
        assertFalse(helper.isLinked());
        assertType(NotLinkedError, unlink());

        // a link for this session only ends with it
        assertType(NoError, link("secret", false));
        assertType(NoError, call(r -> helper.connect(e -> r.set(e)))[0]);
        assertFalse(helper.isLinked());
    }

    @Test
    public void addFreeAndPaidIssuesAndRefuseBadReceipts() throws Exception
    {
        // A free issue is added with neither receipt nor signature; adding it again gives
        // IssueAlreadyBoughtError.
        assertType(NoError, addIssue("i101", null, null));
        assertType(IssueAlreadyBoughtError, addIssue("i101", null, null));

        // Before purchase, the paid issue's source carries IssueNotAcquiredError in its error
        // slot.
        assertType(IssueNotAcquiredError, source("i102", null)[4]);
        String receipt201 = googleReceipt(SKU_201);
        // A receipt for another SKU is refused even though its signature matches it.
        assertType(InvalidReceiptError, addIssue("i102", receipt201, sign(receipt201)));
        String receipt102 = googleReceipt(SKU_102);
        // The right receipt is refused too when it is signed as another one.
        assertType(InvalidReceiptError, addIssue("i102", receipt102, sign(receipt201)));
        Object[] added = call(r -> helper.addIssueToCurrentAccount("i102", receipt102, sign(receipt102), "3", true,
                (id, e, receipt) -> r.set(id, e, receipt)));
        assertType(NoError, added[1]);
        // The callback hands back the receipt it was given.
        assertEquals(receipt102, added[2]);
        assertType(NoError, source("i102", null)[4]);
        // After buying i101 and i102, only i103 is still not acquired.
        assertEquals(List.of(true, true, false), acquired(issues("t1", null)));

        // A receipt naming another store, with the issue id in its payload, is accepted without a
        // signature.
        String amazon = "{\"store\":\"amazonAppStore\",\"purchaseToken\":\"t-201\",\"payload\":\"{\\\"issueId\\\":\\\"i201\\\"}\"}";
        assertType(NoError, addIssue("i201", amazon, null));
        // The single account's acquisitions now hold all three issues, across both titles.
        assertTrue(server.getAcquisitions().values().iterator().next().containsAll(List.of("i101", "i102", "i201")));
    }

    @Test
    public void subscriptionAcquiresTitleIssuesAndRestoreFindsPurchases() throws Exception
    {
        String receipt = googleReceipt(SKU_SUB);
        assertType(InvalidReceiptError, subscribe(receipt, "bad"));
        assertType(NoError, subscribe(receipt, sign(receipt)));
        assertType(SubscriptionAlreadyBoughtError, subscribe(receipt, sign(receipt)));
        // The subscription makes every t1 issue acquired, including i103, which no receipt bought.
        assertEquals(List.of(true, true, true), acquired(issues("t1", null)));
        Object[] subscriptions = call(r -> helper.getUserSubscriptions(null, (t, list, e) -> r.set(list, e)));
        assertEquals(1, ((List<?>) subscriptions[0]).size());

        String receipt201 = googleReceipt(SKU_201);
        // Restoring a receipt for SKU_201 reports its issue, i201, and acquires only that issue of
        // t2.
        Object[] restored = call(r -> helper.restoreTransaction(receipt201, sign(receipt201), "3", false, (e, id) -> r.set(e, id)));
        assertType(NoError, restored[0]);
        assertEquals("i201", restored[1]);
        assertEquals(List.of(true, false), acquired(issues("t2", null)));
        assertType(InvalidReceiptError, call(r -> helper.restoreTransaction(receipt201, "bad", "3", false, (e, id) -> r.set(e, id)))[0]);
    }

    @Test
    public void failuresGiveTheirErrorTypes() throws Exception
    {
        // A missing certificate file makes initialize report false.
        initialize(new File(folder.getRoot(), "missing").getPath(), false);

        // This certificate still initializes, but connect rejects it with InvalidCertificateError.
        initialize(writeCertificate(folder.newFile(), "com.example.other", "").getPath(), true);
        assertType(InvalidCertificateError, call(r -> helper.connect(e -> r.set(e)))[0]);

        // an answer that is no JSON (the web pages' folder)
        initialize(writeCertificate(folder.newFile(), "web/").getPath(), true);
        assertType(ServerError, call(r -> helper.connect(e -> r.set(e)))[0]);

        initialize(writeCertificate(folder.newFile(), "").getPath(), true);
        // With the server down, connect and getAllTitles give NoConnectionError, and the title
        // list is empty rather than null.
        server.stop();
        assertType(NoConnectionError, call(r -> helper.connect(e -> r.set(e)))[0]);
        Object[] titles = call(r -> helper.getAllTitles((list, e) -> r.set(list, e)));
        assertType(NoConnectionError, titles[1]);
        assertTrue(((List<?>) titles[0]).isEmpty());
    }

    @Test
    public void demoApplicationConnectsWithDemoEnable() throws Exception
    {
        // The default server is stopped so the demo one can take its place on a copy of the data,
        // leaving the shared data folder untouched.
        server.stop();
        File data = folder.newFolder();
        Path source = Paths.get(PublisherServer.DEFAULT_DATA_DIR);
        try (Stream<Path> paths = Files.walk(source))
        {
            // Files.walk lists each folder before its contents, so every folder exists when its
            // files are copied, and the walk's root maps onto data itself.
            for (Path path : (Iterable<Path>) paths::iterator)
                Files.copy(path, data.toPath().resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Replaces the copied application.properties with one that turns demo mode on.
        Files.writeString(new File(data, "application.properties").toPath(), "applicationId=com.bibliotecanacional.ebooks\ndemo=true\n");
        startServer(data);
        initialize(writeCertificate(folder.newFile(), "").getPath(), true);

        // In demo mode connect reports DemoEnable, yet catalogue calls still succeed.
        assertType(DemoEnable, call(r -> helper.connect(e -> r.set(e)))[0]);
        assertType(NoError, call(r -> helper.getAllTitles((list, e) -> r.set(e)))[0]);
    }

    // HELPERS

    private void initialize(String path, boolean expected)
    {
        // Fails the test when the answer of initialize's callback differs from expected.
        assertEquals(expected, call(r -> helper.initialize(path, ok -> r.set(ok)))[0]);
    }

    private Object link(String password, boolean persistent)
    {
        return call(r -> helper.connect(LOGIN, password, e -> r.set(e), persistent))[0];
    }

    private Object unlink()
    {
        return call(r -> helper.unlink(e -> r.set(e)))[0];
    }

    private Object addIssue(String issueId, String receipt, String signature)
    {
        return call(r -> helper.addIssueToCurrentAccount(issueId, receipt, signature, "3", true, (id, e, rc) -> r.set(e)))[0];
    }

    private Object subscribe(String receipt, String signature)
    {
        return call(r -> helper.addSubscriptionToCurrentAccount(SKU_SUB, receipt, signature, "3", true, (sku, e, rc) -> r.set(e)))[0];
    }

    private List<IssueInfo> issues(String titleId, Date since)
    {
        Object[] result = call(r -> helper.getIssuesForTitle(titleId, since, IssueAvailability.All, (t, list, e) -> r.set(list, e)));
        assertType(NoError, result[1]);
        return (List<IssueInfo>) result[0];
    }

    private Object[] source(String issueId, String kind)
    {
        return call(r -> helper.getSourceForIssue(issueId, null, kind, (id, url, hash, k, e, parts) -> r.set(id, url, hash, k, e, parts)));
    }

    private static List<String> ids(List<IssueInfo> issues)
    {
        List<String> ids = new ArrayList<String>();
        for (IssueInfo issue : issues)
            ids.add(issue.getId());
        return ids;
    }

    private static List<Boolean> acquired(List<IssueInfo> issues)
    {
        List<Boolean> acquired = new ArrayList<Boolean>();
        for (IssueInfo issue : issues)
            acquired.add(issue.isAcquired());
        return acquired;
    }

    private static String googleReceipt(String sku)
    {
        // Builds a purchase receipt as JSON whose order id and purchase token come from the SKU,
        // so each SKU gets a distinct receipt.
        return "{\"orderId\":\"o-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"p-" + sku
                + "\",\"developerPayload\":\"\",\"purchaseTime\":1767225600000,\"purchaseState\":0}";
    }

    private static String sign(String receipt)
    {
        try
        {
            // The signature is the Base64 SHA-256 digest of the receipt's UTF-8 bytes; the tests
            // above expect receipts signed this way to pass and others to fail.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(receipt.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            // Checked exceptions become unchecked, so sign can be used inside lambdas and
            // expressions.
            throw new IllegalStateException(e);
        }
    }
}

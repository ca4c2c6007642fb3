package com.ralvavan.dp.template.kiosk;

import static com.ralvavan.TestSupport.LOGIN;
import static com.ralvavan.dp.template.kiosk.KioskAppDriver.findAll;
import static com.ralvavan.dp.template.kiosk.KioskAppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskForcedLoginActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskLoginPopupActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.activities.SplashscreenActivity;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewLayout;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.KioskStatsController;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.subscription.KioskSubscribeActivity;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageCellView;
import com.ralvavan.dp.template.kiosk.utils.KioskProgressDialog;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.store.StoreTestSupport;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.bibliotecanacional.ebooks.android.R;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app as the manifest joins it, run against the server and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskAppTest {

    /** Id of KioskBaseActivity's glass pane */
    private static final int GLASS_PANE_ID = 1033;

    private KioskAppDriver _driver;
    private KioskMainTabActivity _main;

    @Before
    public void setUp() throws Exception {
        _driver = new KioskAppDriver();
    }

    @After
    public void tearDown() {
        _driver.stop();
    }

    private void launch() throws Exception {
        _main = _driver.launchToMainScreen();
        waitUntil("the store's issues", () -> grid().getAdapter().getCount() > 0);
    }

    private GridView grid() {
        return findAll(_main.getWindow().getDecorView(), GridView.class).get(0);
    }

    /** The cell of the issue in the grid of the tab shown */
    private IssueView cell(String issueId) {
        GridView grid = grid();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            IssueView cell = (IssueView) grid.getAdapter().getView(i, null, grid);
            if (cell.getIssue().getId().equals(issueId)) {
                return cell;
            }
        }
        throw new AssertionError(issueId + " is not shown");
    }

    private IssueKiosk issue(String issueId) {
        return KioskController.getInstance(_main).getIssueForID(issueId);
    }

    private void selectTab(int sectionId) {
        for (int i = 0; i < _main.getSupportActionBar().getTabCount(); i++) {
            if (_main.getSupportActionBar().getTabAt(i).getTag().equals(sectionId)) {
                _main.getSupportActionBar().selectTab(_main.getSupportActionBar().getTabAt(i));
            }
        }
    }

    @Test
    public void startShowsTheStoreWithTheServersIssues() throws Exception {
        launch();
        assertEquals(3, _main.getSupportActionBar().getTabCount());
        assertEquals(5, grid().getAdapter().getCount());
        assertTrue(grid().isShown());
        IssueView paid = cell("i102");
        assertEquals("Revista Nacional 2", ((TextView) paid.findViewById(R.id.AF_issueTitle)).getText().toString());
        assertEquals(_main.getString(com.ralvavan.stats.R.string.buy), ((TextView) paid.findViewById(R.id.AF_issueBuyButton)).getText().toString());
        assertEquals(_main.getString(com.ralvavan.stats.R.string.free), ((TextView) cell("i101").findViewById(R.id.AF_issuePrice)).getText().toString());
        // Shown by subtitle, an issue without one has an empty title
        Field display = IssueView.class.getDeclaredField("_displaySetting");
        display.setAccessible(true);
        display.set(paid, "subtitle");
        ((IssueGridCellView) paid).updateModel(issue("i102"));
        assertEquals("", ((TextView) paid.findViewById(R.id.AF_issueTitle)).getText().toString());

        // The first cell's cover loads (into the disk cache too), then a new cell shows it at once
        waitUntil("a cover", () -> findAll(grid().getChildAt(0), AsyncImageView.class).get(0).getDrawable() != null);
        assertTrue(Arrays.stream(new File(ImageLoader.CACHE_SDCARD_DIR_PATH).list()).anyMatch(name -> name.startsWith("img_")));
        assertNotNull(findAll(grid().getAdapter().getView(0, null, grid()), AsyncImageView.class).get(0).getDrawable());

        // The library is empty; a touch on a cell shows the issue's page
        selectTab(KioskBaseActivity.SECTION_ID_LIBRARY);
        assertNotNull(findText(_main.getWindow().getDecorView(), _main.getString(R.string.app_library_empty)));
        selectTab(KioskBaseActivity.SECTION_ID_STORE);
        cell("i101").performClick();
        IssuePageCellView page = findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), IssuePageCellView.class).get(0);
        assertEquals("Número de enero.", ((TextView) page.findViewById(R.id.AF_issueSynopsis)).getText().toString());

        selectTab(KioskBaseActivity.SECTION_ID_WEB);
        WebViewLayout webLayout = findAll(_main.getWindow().getDecorView(), WebViewLayout.class).get(0);
        Field webField = WebViewLayout.class.getDeclaredField("_webView");
        webField.setAccessible(true);
        WebView web = (WebView) webField.get(webLayout);
        assertEquals(_main.getString(R.string.afdptek_public_web_tab_url), shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The page replaces the spinner once loaded
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(web, webLayout.getChildAt(0));
        // A resume or a network switch keeps the user's page; the start page comes back with the network
        String start = shadowOf(web).getLastLoadedUrl();
        web.loadUrl(start + "#read");
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        _main.sendStickyBroadcast(connected);
        _driver.controllers.get(_driver.controllers.size() - 1).pause().resume();
        _main.sendBroadcast(connected);
        shadowOf(_main.getMainLooper()).idle();
        assertEquals(start + "#read", shadowOf(web).getLastLoadedUrl());
        _main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        _main.sendBroadcast(connected);
        waitUntil("the start page", () -> start.equals(shadowOf(web).getLastLoadedUrl()));

        // A push shows a notification that opens the main screen
        PushData push = new PushData();
        push.setMessage("Nuevo número");
        PushListenersManager.performPushNotificationReceived(_main, push);
        Notification notification = shadowOf(_main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Nuevo número", shadowOf(notification).getContentText().toString());
        assertEquals(KioskMainTabActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void issuesSectionShowsTheOfflineBannerAndSavesItsDisplayMode() throws Exception {
        launch();
        ConnectivityManager connectivity = _main.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        _main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the banner", () -> findText(_main.getWindow().getDecorView(), _main.getString(R.string.afdptek_warning_label_internet)) != null);
        assertEquals(View.VISIBLE, findAll(_main.getWindow().getDecorView(), ErrorView.class).get(0).getVisibility());

        // The page mode (21) shows the pager and is kept for the next start
        View pageMode = _main.findViewById(21);
        pageMode.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(1, findAll(_main.getWindow().getDecorView(), ListIssueViewSwitcher.class).get(0).getDisplayedChild());
        assertEquals(21, _main.getSharedPreferences("kioskPreferences", Context.MODE_PRIVATE).getInt("pref_displayMode", 0));
    }

    @Test
    public void anAdDelaysTheStartUntilItIsClosed() throws Exception {
        SASAdView.serveNextAd(new SASAdElement("Ad", 60000));
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashscreenActivity.class);
        SplashscreenActivity splash = _driver.start(SplashscreenActivity.class, launch);
        waitUntil("the ad", () -> !findAll(splash.getWindow().getDecorView(), SASAdView.class).isEmpty()
                && findAll(splash.getWindow().getDecorView(), SASAdView.class).get(0).getVisibility() == View.VISIBLE);
        long shown = SystemClock.uptimeMillis();

        // Closed, the ad lets the splash go on at once rather than after its 8 s
        findAll(splash.getWindow().getDecorView(), SASAdView.class).get(0).performClick();
        assertEquals(KioskForcedLoginActivity.class.getName(), _driver.nextStartedActivity().getComponent().getClassName());
        assertTrue(SystemClock.uptimeMillis() - shown < 8000);
    }

    @Test
    public void obtainedIssueDownloadsReadsAndIsDeleted() throws Exception {
        launch();
        cell("i101").findViewById(R.id.AF_issueBuyButton).performClick();
        waitUntil("the download", () -> issue("i101").isDownloaded());
        assertTrue(issue("i101").isAcquired() && issue("i101").isReadable());
        assertEquals(100, issue("i101").getGlobalDownloadProgress());
        // Shown under the id that reading cancels
        assertNotNull(shadowOf(_main.getSystemService(NotificationManager.class)).getNotification("i101", 0));
        // The download is a hit, the purchase one order
        waitUntil("the download hit", () -> _driver.server.getHits().stream().anyMatch(hit -> "download".equals(hit.params.get("p"))));
        assertEquals(1, _driver.server.getHits().stream().filter(hit -> "validateOrder".equals(hit.params.get("event"))).count());

        selectTab(KioskBaseActivity.SECTION_ID_LIBRARY);
        IssueView cell = cell("i101");
        assertEquals(View.VISIBLE, cell.findViewById(R.id.AF_issueGridPanelStateRead).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.AF_issuePrice).getVisibility());
        // The server's version differs from the downloaded one: asked, the user keeps it
        SettingsManager.addIssueHash(_main, "i101", "an older version");
        cell.findViewById(R.id.AF_issueReadButton).performClick();
        waitUntil("the new version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent read = _driver.nextStartedActivity();
        ReaderActivity reader = _driver.start(ReaderActivity.class, read);
        assertEquals(2, findAll(reader.getWindow().getDecorView(), ViewPager.class).get(0).getAdapter().getCount());

        File folder = new File(read.getStringExtra(ReaderActivity.EXTRA_ZAVE_PATH));
        assertTrue(new File(folder, "page1.png").isFile());
        cell("i101").findViewById(R.id.AF_issueDeleteContentButton).performClick();
        waitUntil("the deletion", () -> !folder.exists() && !issue("i101").isDeleting());
        assertFalse(issue("i101").isReadable());

        // Offline, downloading it again shows the error, not the version dialog, and frees the screen
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        _driver.server.stop();
        cell("i101").findViewById(R.id.AF_issueDownloadButton).performClick();
        waitUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != asked);
        assertEquals(View.GONE, _main.getWindow().getDecorView().findViewById(GLASS_PANE_ID).getVisibility());
    }

    @Test
    public void multiPartIssueIsReadableOnceItsFirstPartIsThere() throws Exception {
        launch();
        cell("i103").findViewById(R.id.AF_issueBuyButton).performClick();
        waitUntil("the first part", () -> issue("i103").isReadable());
        selectTab(KioskBaseActivity.SECTION_ID_LIBRARY);
        waitUntil("the whole issue", () -> issue("i103").isDownloaded());
        cell("i103").findViewById(R.id.AF_issueReadButton).performClick();
        ReaderActivity reader = _driver.start(ReaderActivity.class, _driver.nextStartedActivity());
        assertEquals(4, findAll(reader.getWindow().getDecorView(), ViewPager.class).get(0).getAdapter().getCount());
    }

    @Test
    public void aRefusedPurchaseLeavesTheIssueOnSaleAndAServerErrorShowsADialog() throws Exception {
        launch();
        final List<String> failed = new ArrayList<>();
        KioskController.getInstance(_main).addKioskListener(new KioskStatsController(_main) {
            @Override
            public void onIssuePurchaseFailed(Issue issue, String transactionId) {
                failed.add(issue.getId());
            }
        });
        // The unpaid store answers as a user who cancelled: no error dialog
        cell("i102").findViewById(R.id.AF_issueBuyButton).performClick();
        StoreTestSupport.playGooglePurchaseScreens(RuntimeEnvironment.getApplication());
        waitUntil("the refusal", () -> failed.contains("i102"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(issue("i102").isAcquired());
        assertTrue(cell("i102").findViewById(R.id.AF_issueBuyButton).isEnabled());

        _driver.server.stop();
        cell("i101").findViewById(R.id.AF_issueBuyButton).performClick();
        waitUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(issue("i101").isAcquired());
    }

    private KioskLoginPopupActivity openAccount() {
        shadowOf(_main).clickMenuItem(KioskBaseActivity.SECTION_ID_ACCOUNT);
        return _driver.start(KioskLoginPopupActivity.class, _driver.nextStartedActivity());
    }

    private void signIn(Activity popup, String login, String password) {
        ((EditText) popup.findViewById(R.id.afdptek_account_layout_login_edit)).setText(login);
        ((EditText) popup.findViewById(R.id.afdptek_account_layout_pwd_edit)).setText(password);
        popup.findViewById(R.id.afdptek_account_layout_link_button).performClick();
    }

    @Test
    public void accountPopupChecksTheFormLinksAndUnlinks() throws Exception {
        launch();
        KioskLoginPopupActivity popup = openAccount();
        TextView error = popup.findViewById(R.id.afdptek_account_layout_connection_error);

        // A restore with no past purchase says so, without a progress bar
        popup.findViewById(R.id.afdptek_account_layout_restore_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the restore dialog", () -> ShadowDialog.getLatestDialog() instanceof KioskProgressDialog);
        KioskProgressDialog progress = (KioskProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil("the restore", () -> progress.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(View.GONE, ((View) progress.findViewById(android.R.id.progress).getParent()).getVisibility());
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        signIn(popup, "", "secret");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(popup.getString(R.string.app_login_empty_fields), error.getText().toString());

        signIn(popup, LOGIN, "wrong");
        // The click hides the line at once; the server's answer shows it again with its message
        waitUntil("the server's answer", () -> error.getVisibility() == View.VISIBLE && error.length() > 0);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(error.getText().toString().isEmpty());
        assertFalse(KioskKitController.getInstance(_main).isLinked());

        signIn(popup, LOGIN, "secret");
        waitUntil("the link", popup::isFinishing);
        assertEquals(KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_LINKED, shadowOf(popup).getResultCode());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.afdptek_account_layout_linked_layout).getVisibility());

        KioskLoginPopupActivity linked = openAccount();
        assertEquals(LOGIN, ((TextView) linked.findViewById(R.id.afdptek_account_layout_linked_login)).getText().toString());
        linked.findViewById(R.id.afdptek_account_layout_unlink_button).performClick();
        waitUntil("the unlink", linked::isFinishing);
        assertEquals(KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_UNLINKED, shadowOf(linked).getResultCode());
        assertFalse(KioskKitController.getInstance(_main).isLinked());
    }

    @Test
    public void subscriptionScreenBuysAProductOnceTheStorePays() throws Exception {
        launch();
        RoboMenu menu = new RoboMenu(_main);
        _main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(KioskBaseActivity.SECTION_ID_SUBSCRIPTION));
        KioskSubscribeActivity subscribe = _driver.start(KioskSubscribeActivity.class, new Intent(_main, KioskSubscribeActivity.class));
        View content = subscribe.getWindow().getDecorView();
        assertNotNull(findText(content, "Suscripción Revista Nacional"));
        View buy = findText(content, subscribe.getString(com.ralvavan.stats.R.string.buy));

        buy.performClick();
        StoreTestSupport.playGooglePurchaseScreens(RuntimeEnvironment.getApplication());
        waitUntil("the refusal", buy::isEnabled);
        assertFalse(subscribe.isFinishing());

        _driver.billing.setPaying(true);
        buy.performClick();
        StoreTestSupport.playGooglePurchaseScreens(RuntimeEnvironment.getApplication());
        waitUntil("the subscription", subscribe::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(subscribe).getResultCode());
    }

    @Test
    public void aNewControllerRemovesLostIssuesContentAndAnUnboundOneNoLongerHearsTheKit() throws Exception {
        launch();
        KioskController old = KioskController.getInstance(_main);
        old.unbindResources();
        KioskController fresh = KioskController.getInstance(_main);
        // Before its issues are loaded, the new controller removes the content of an issue the kit lost
        File folder = new File(ZaveDownloadManager.getInstance(_main).getFinalDestPath("i101"));
        assertTrue(folder.mkdirs());
        fresh.canRemoveDataForIssue(Collections.singletonList(KioskKitController.getInstance(_main).getIssue("i101")));
        waitUntil("the deletion", () -> !folder.exists());

        List<String> heard = new ArrayList<>();
        old.setKioskContentListener(recorder(heard, "old"));
        fresh.setKioskContentListener(recorder(heard, "new"));
        _driver.server.stop();
        KioskKitController.getInstance(_main).requestAllTitles();
        waitUntil("the error", () -> heard.contains("new onErrorKioskKitHappened"));
        assertFalse(heard.stream().anyMatch(event -> event.startsWith("old")));
    }

    private static KioskController.KioskContentListener recorder(List<String> heard, String who) {
        return (KioskController.KioskContentListener) Proxy.newProxyInstance(KioskAppTest.class.getClassLoader(),
                new Class<?>[] { KioskController.KioskContentListener.class }, (proxy, method, args) -> {
                    heard.add(who + " " + method.getName());
                    return null;
                });
    }

    @Test
    public void theForcedLoginScreenKeepsItsOnePopupThroughARotation() {
        ActivityController<KioskForcedLoginActivity> login = Robolectric.buildActivity(KioskForcedLoginActivity.class).setup();
        _driver.controllers.add(login);
        assertEquals(KioskLoginPopupActivity.class.getName(), _driver.nextStartedActivity().getComponent().getClassName());
        login.recreate();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A screen that sets its content by layout id */
    public static class LayoutScreen extends KioskBaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.issue_panelview_grid);
        }
    }

    @Test
    public void aScreenWithALayoutIdShowsItsGlassPaneWhileLocked() {
        LayoutScreen screen = _driver.start(LayoutScreen.class, new Intent(RuntimeEnvironment.getApplication(), LayoutScreen.class));
        assertNotNull(screen.findViewById(R.id.AF_issueGridPanelStateBuy));
        TouchLocker.getInstance().lock();
        waitUntil("the glass pane", () -> screen.getWindow().getDecorView().findViewById(GLASS_PANE_ID).getVisibility() == View.VISIBLE);
    }

    private static TextView findText(View root, String text) {
        for (TextView view : findAll(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }
}

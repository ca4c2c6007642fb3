/*
 * Builds the main screen from one section controller per enabled tab and keeps each section's view
 * in tab order. Selecting a tab swaps the shown view in a single FrameLayout. Lifecycle calls are
 * forwarded to every controller. While resumed, the screen is registered with KioskController as
 * its content and dialog listener, so controller callbacks land here. Content changes refresh the
 * issues sections and any open issue dialog, errors show alerts, and reading or displaying an
 * issue opens the reader or an issue dialog.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.template.kiosk.component.IComponentController;
import com.ralvavan.dp.template.kiosk.component.issues.KioskIssuesController;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewController;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewLayout;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.push.KioskPushNotificationListenerCreator;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageCellView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.ActionBarSettings;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.bibliotecanacional.ebooks.android.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Main screen: action bar tabs for the store, the library and the web page, menu items for the
 * subscription and the account. It is the kiosk controller's content and dialog listener.
 */
public class KioskMainTabActivity extends KioskBaseActivity implements KioskController.KioskContentListener, KioskController.KioskDialogListener,
        ActionBar.TabListener {

    /** Extra selecting the tab shown (a SECTION_ID_ value) */
    public static final String EXTRA_TAB = "extra_tab";

    /**
     * Shared kiosk instance; its listeners point at this screen only between onResume and onPause.
     */
    private KioskController _kioskController;
    /**
     * Holds the single section view shown at a time.
     */
    private FrameLayout _sectionContainer;
    /** View of each section, by section id, in tab order */
    private Map<Integer, View> _sectionViews = new LinkedHashMap<Integer, View>();
    /**
     * Every section controller, receiving the lifecycle calls in creation order.
     */
    private List<IComponentController> _controllers = new ArrayList<IComponentController>();
    /**
     * The store and library controllers, the ones refreshed when content changes or their tab is
     * selected.
     */
    private List<KioskIssuesController> _issuesControllers = new ArrayList<KioskIssuesController>();
    /** The page view shown by shouldDisplayIssue, while its dialog is open */
    private IssuePageCellView _displayedIssueView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription products are loaded now, which they were not when the application started
        ActionBarSettings.getInstance().init(this);
        _kioskController = KioskController.getInstance(this);
        PushListenersManager.addPushNotificationListenerCreator(this, KioskPushNotificationListenerCreator.class);

        // The store is always added first; library and web follow only when their settings enable
        // them, which also fixes the tab order.
        KioskIssuesController store = new KioskIssuesController(this, _kioskController, KioskIssuesController.SectionType.STORE);
        addSection(SECTION_ID_STORE, store, store.getIssuesLayout());
        if (ActionBarSettings.getInstance().isLibTabEnabled()) {
            KioskIssuesController library = new KioskIssuesController(this, _kioskController, KioskIssuesController.SectionType.LIBRARY);
            addSection(SECTION_ID_LIBRARY, library, library.getIssuesLayout());
        }
        if (ActionBarSettings.getInstance().isWebTabEnabled()) {
            WebViewLayout webViewLayout = new WebViewLayout(this);
            WebViewController webViewController = new WebViewController(webViewLayout);
            webViewController.initialize();
            addSection(SECTION_ID_WEB, webViewController, webViewLayout);
        }

        // Must exist before the tabs are added, since onTabSelected fills it.
        _sectionContainer = new FrameLayout(this);
        _sectionContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentView(_sectionContainer);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Defaults to the store; the tab whose section id equals this value is added selected.
        int selectedTab = getIntent().getIntExtra(EXTRA_TAB, SECTION_ID_STORE);
        for (int sectionId : _sectionViews.keySet()) {
            // The tab's tag holds its section id, which onTabSelected reads back as an Integer.
            ActionBar.Tab tab = actionBar.newTab().setTag(sectionId).setText(tabTitle(sectionId)).setTabListener(this);
            KioskActionTab tabView = new KioskActionTab(this);
            tabView.setTabTitle(tabTitle(sectionId));
            tabView.setTabIcon(tabIcon(sectionId));
            tab.setCustomView(tabView);
            actionBar.addTab(tab, sectionId == selectedTab);
        }
    }

    /**
     * Records a section's view under its id and its controller in order; only issues controllers
     * join the list refreshed on content changes.
     */
    private void addSection(int sectionId, IComponentController controller, View view) {
        _sectionViews.put(sectionId, view);
        _controllers.add(controller);
        if (controller instanceof KioskIssuesController) {
            _issuesControllers.add((KioskIssuesController) controller);
        }
    }

    /**
     * Library and web have their own titles; every other id, the store included, gets the store
     * title.
     */
    private int tabTitle(int sectionId) {
        if (sectionId == SECTION_ID_LIBRARY) {
            return R.string.app_tab_library;
        }
        return sectionId == SECTION_ID_WEB ? R.string.app_tab_web : R.string.app_tab_store;
    }

    /**
     * Same fallback as tabTitle: any id other than library and web gets the store icon.
     */
    private int tabIcon(int sectionId) {
        if (sectionId == SECTION_ID_LIBRARY) {
            return android.R.drawable.ic_menu_agenda;
        }
        return sectionId == SECTION_ID_WEB ? android.R.drawable.ic_menu_compass : android.R.drawable.ic_menu_gallery;
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (IComponentController controller : _controllers) {
            controller.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The context and listeners are pointed at this screen again on each resume, since onPause
        // removed them.
        _kioskController.updateContext(this);
        _kioskController.setKioskContentListener(this);
        _kioskController.setKioskDialogListener(this);
        _kioskController.bindResources();
        // Controllers resume only after the kiosk controller is bound to this screen.
        for (IComponentController controller : _controllers) {
            controller.onResume();
        }
        // Binds the running downloads and refreshes the lists
        _kioskController.bindAllTasks();
    }

    @Override
    protected void onPause() {
        // Controllers are paused before the kiosk listeners are dropped, and the platform's
        // onPause runs last.
        for (IComponentController controller : _controllers) {
            controller.onPause();
        }
        _kioskController.removeListeners();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // For issues controllers this does nothing after onPause, as their bound flag is already
        // cleared.
        for (IComponentController controller : _controllers) {
            controller.unbindAllResources();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item ids reuse the section ids so onOptionsItemSelected can tell the two items
        // apart.
        if (ActionBarSettings.getInstance().isSubscriptionMenuEnabled()) {
            menu.add(Menu.NONE, SECTION_ID_SUBSCRIPTION, Menu.NONE, R.string.app_menu_subscribe).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (ActionBarSettings.getInstance().isAccountMenuEnabled()) {
            menu.add(Menu.NONE, SECTION_ID_ACCOUNT, Menu.NONE, com.ralvavan.stats.R.string.account).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SECTION_ID_SUBSCRIPTION) {
            openSubscribeDialog();
            return true;
        }
        if (item.getItemId() == SECTION_ID_ACCOUNT) {
            openAccountDialog();
            return true;
        }
        // Items other than these two go to the base activity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Stores the shown section id in the base activity's field.
        _currentTabID = (Integer) tab.getTag();
        // Only one section view is attached at a time.
        _sectionContainer.removeAllViews();
        View section = _sectionViews.get(_currentTabID);
        _sectionContainer.addView(section, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A detached grid missed the data changes, so the section is refreshed
        for (KioskIssuesController controller : _issuesControllers) {
            // Matches by view identity, so only the controller owning the newly shown grid
            // refreshes; the web section matches none.
            if (controller.getIssuesLayout() == section) {
                controller.updateIssues();
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void performAccountLinked() {
        // Issues acquired by the account become readable here
        _kioskController.updateIssues();
    }

    @Override
    public void onKioskContentChanged() {
        // Posted to the UI thread so views are touched there, whatever thread reports the change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (KioskIssuesController controller : _issuesControllers) {
                    controller.updateIssues();
                }
                // An issue dialog left open is refreshed with its own issue so its state follows
                // the change.
                if (_displayedIssueView != null) {
                    _displayedIssueView.updateModel(_displayedIssueView.getIssue());
                }
            }
        });
    }

    @Override
    public void onErrorHappened(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorDialog(errorMessage);
            }
        });
    }

    @Override
    public void onErrorKioskKitHappened(final ConnectionError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorDialog(error.getMessage());
            }
        });
    }

    private void showErrorDialog(String message) {
        // A finishing screen shows no dialog; the message comes from either error callback.
        if (!isFinishing()) {
            DialogUtils.showSimpleDialog(this, android.R.drawable.ic_dialog_alert, getString(R.string.afdpreaderengine_dialog_title_error), message, null);
        }
    }

    @Override
    public void readerShouldStart(IssueKiosk issue) {
        Intent intent = new Intent(this, ReaderActivity.class);
        // The path comes from ZaveDownloadManager, the same folder
        // KioskConstants.buildIssueFilePath returns, and the issue name becomes ReaderActivity's
        // title.
        intent.putExtra(ReaderActivity.EXTRA_ZAVE_PATH, ZaveDownloadManager.getInstance(this).getFinalDestPath(issue.getId()));
        intent.putExtra(ReaderActivity.EXTRA_ISSUE_NAME, issue.getName());
        startActivity(intent);
    }

    @Override
    public void shouldDisplayIssue(IssueKiosk issue) {
        IssuePageCellView pageView = new IssuePageCellView(this);
        // The page view's actions go straight to the kiosk controller.
        pageView.setIssueActionListener(_kioskController);
        pageView.updateModel(issue);
        // Kept so onKioskContentChanged can refresh this view, and cleared by the dismiss
        // listener. A second dialog opened over the first takes its place.
        _displayedIssueView = pageView;
        Dialog dialog = new Dialog(this);
        dialog.setTitle(issue.getName());
        dialog.setContentView(pageView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                _displayedIssueView = null;
            }
        });
        dialog.show();
    }

    @Override
    public void showInfoDialog(int resourceIconID, String title, String content, final DialogUtils.SimpleQuestionListener dialogListener) {
        // Nothing is shown once the screen is finishing, and the listener then gets no answer.
        if (isFinishing()) {
            return;
        }
        // Yes answers true and no answers false; cancelling, for example with the back key, calls
        // dialogCancelled. Every path passes null as the extra argument.
        new AlertDialog.Builder(this).setIcon(resourceIconID).setTitle(title).setMessage(content)
                .setPositiveButton(com.ralvavan.stats.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogListener.dialogResponse(true, null);
                    }
                }).setNegativeButton(com.ralvavan.stats.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogListener.dialogResponse(false, null);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogListener.dialogCancelled(null);
                    }
                }).show();
    }
}

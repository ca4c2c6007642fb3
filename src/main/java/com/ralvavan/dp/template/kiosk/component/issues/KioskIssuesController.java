/*
 * Feeds one store or library grid and keeps its banners current. The constructor builds the
 * IssuesLayout, restores the saved display mode and prepares a receiver. onResume registers that
 * receiver for connectivity and storage changes, refreshes the banners and loads the issues;
 * onPause unregisters it. Issue lists come from KioskController, the chosen display mode is saved
 * through SettingsManager, and the bound flag keeps registration and unregistration paired.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.ralvavan.dp.template.kiosk.component.IComponentController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.utils.Internet;
import com.bibliotecanacional.ebooks.android.R;

/**
 * Controller of one issues section of the main screen: the store shows the issues on sale, the
 * library the acquired ones. It owns the section's {@link IssuesLayout}, keeps its display mode,
 * and shows the offline and storage banners.
 */
public class KioskIssuesController implements IComponentController, DisplayModeButton.DisplayModeListener {

    /**
     * The sections showing issues.
     */
    public enum SectionType {
        STORE, LIBRARY
    }

    /**
     * Context used for receivers, settings and strings; the receiver is registered on it.
     */
    private Context _context;
    private KioskController _kioskController;
    private SectionType _sectionType;
    private IssuesLayout _issuesLayout;
    private BroadcastReceiver _stateReceiver;
    /**
     * True between bindAllResources and unbindAllResources; it prevents registering twice or
     * unregistering a receiver that is not registered.
     */
    private boolean _isBound;

    public KioskIssuesController(Context context, KioskController kioskController, SectionType sectionType) {
        _context = context;
        _kioskController = kioskController;
        _sectionType = sectionType;

        _issuesLayout = new IssuesLayout(context, kioskController, sectionType);
        // The empty message depends on the section.
        _issuesLayout.setEmptyMessage(context.getString(sectionType == SectionType.STORE ? R.string.app_store_empty : R.string.app_library_empty));

        // The display mode saved last time
        int displayMode = SettingsManager.getInstance(context).getDefaultDisplayMode();
        // The button and the layout both get the saved mode, so the shown selection matches the
        // grid.
        DisplayModeButton displayModeButton = _issuesLayout.getDisplayModeButton();
        displayModeButton.setDisplayModeListener(this);
        displayModeButton.setSelectedDisplayMode(displayMode);
        _issuesLayout.changeDisplayMode(displayMode);

        // One receiver handles both connectivity and storage broadcasts by rechecking both banners
        // and redrawing.
        _stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                refreshBanners();
                _issuesLayout.updateUI();
            }
        };
    }

    public IssuesLayout getIssuesLayout() {
        return _issuesLayout;
    }

    /**
     * Shows the section's issues: those on sale in the store, the acquired ones in the library; a
     * spinner while the kiosk is not initialized.
     */
    public void updateIssues() {
        // Before the kiosk is initialized the grid shows a spinner. A later updateIssues call,
        // from onResume, a tab selection or a content change, replaces it with the list.
        if (!_kioskController.isInitialized()) {
            _issuesLayout.showSpinner();
            return;
        }
        _issuesLayout.disableSpinner();
        _issuesLayout.updateIssues(_sectionType == SectionType.STORE ? _kioskController.getSellingIssues() : _kioskController.getAcquiredIssues());
    }

    /**
     * Shows the offline banner without a connection and the storage banner without mounted
     * storage.
     */
    public void refreshBanners() {
        // Each banner is shown or hidden on its own, so both can be up at once.
        if (Internet.checkInternetConnection(_context)) {
            _issuesLayout.hideError(ErrorView.ErrorKioskType.INTERNET_UNVAILABLE);
        } else {
            _issuesLayout.showError(ErrorView.ErrorKioskType.INTERNET_UNVAILABLE);
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            _issuesLayout.hideError(ErrorView.ErrorKioskType.SDCARD_UNVAILABLE);
        } else {
            _issuesLayout.showError(ErrorView.ErrorKioskType.SDCARD_UNVAILABLE);
        }
    }

    @Override
    public void onDisplayModeActivated(int modeID) {
        _issuesLayout.changeDisplayMode(modeID);
        // The chosen mode is saved so the next controller built starts with it.
        SettingsManager settings = SettingsManager.getInstance(_context);
        settings.setDefaultDisplayMode(modeID);
        settings.save(_context);
    }

    @Override
    public void onStart() {
        // The banners of the starting state appear without animation
        _issuesLayout.setAnimationErrorView(false);
        // Animation is off only around this refresh, then turned back on for later changes.
        refreshBanners();
        _issuesLayout.setAnimationErrorView(true);
    }

    @Override
    public void onResume() {
        bindAllResources();
        refreshBanners();
        // Runs after binding, so changes arriving during the refresh still reach the receiver.
        updateIssues();
    }

    @Override
    public void onPause() {
        unbindAllResources();
    }

    /**
     * Listens to the connectivity and storage changes.
     */
    @Override
    public void bindAllResources() {
        if (_isBound) {
            return;
        }
        _isBound = true;
        // The same receiver is registered with two filters; a single unregisterReceiver removes
        // both.
        IntentFilter connectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        _context.registerReceiver(_stateReceiver, connectivity);
        IntentFilter storage = new IntentFilter();
        storage.addAction(Intent.ACTION_MEDIA_MOUNTED);
        storage.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storage.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file data URI, and a filter without a data scheme would not
        // match them.
        storage.addDataScheme("file");
        _context.registerReceiver(_stateReceiver, storage);
    }

    @Override
    public void unbindAllResources() {
        if (_isBound) {
            _isBound = false;
            // Removes every filter registered for the receiver.
            _context.unregisterReceiver(_stateReceiver);
        }
    }
}

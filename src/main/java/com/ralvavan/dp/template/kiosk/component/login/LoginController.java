/*
 * Runs the account panel's actions against the shared kit controller. The panel reports form,
 * unlink, remember-me, restore and cancel events here. This class calls the kit, then answers back
 * through the panel (errors, refreshed state) and through its listener (success, dismiss,
 * locking). Each request locks the screen through the listener before the kit is called. It
 * unlocks the screen when the answer arrives, before the panel is refreshed or the listener is
 * told of success. Link answers come as kit listener callbacks and are matched to this
 * controller's own request by a flag. Unlink and restore answers come through one-off callbacks.
 */
package com.ralvavan.dp.template.kiosk.component.login;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnAccountUnlinkedListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.activities.KioskForcedLoginActivity;
import com.ralvavan.dp.template.kiosk.dal.RestoreManager;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;
import com.bibliotecanacional.ebooks.android.R;

import java.util.List;

/**
 * Drives the account panel ({@link LoginLayout}): links the device to an account with a login and
 * password, unlinks it, keeps the remember-me choice, starts a restore of the store's purchases.
 */
public class LoginController implements LoginLayout.KioskLoginAccountLayoutListener, KioskKitControllerListener {

    /**
     * Told what the account panel asks of its screen.
     */
    public interface KioskLoginControllerListener {

        void onLoginSuccessful();

        void onUnlinkSuccessful();

        void onDismissCalled();

        /**
         * @param isLocked true while a request is going on
         */
        void onLockUserInterface(boolean isLocked);
    }

    private Activity _activity;
    private boolean _isSuggestedFirstLaunch;
    private KioskLoginControllerListener _listener;
    private KioskKitController _kioskKitController;
    private LoginLayout _loginLayout;
    /**
     * Last interface state given to refreshUI; the refreshes after resume, login, unlink and
     * restore reuse it, so they keep the screen's enabled state.
     */
    private boolean _interfaceEnable = true;
    /** True while a link request is waiting for its answer */
    private boolean _isLinking;

    public LoginController(Activity activity, boolean isSuggestedFirstLaunch, KioskLoginControllerListener listener) {
        _activity = activity;
        _isSuggestedFirstLaunch = isSuggestedFirstLaunch;
        _listener = listener;
        _kioskKitController = KioskKitController.getInstance(activity);
        _loginLayout = new LoginLayout(activity, this);
        // Link answers reach this controller only while it waits for one
        _kioskKitController.addKioskKitControllerListener(this);
    }

    public View getLoginLayoutView() {
        return _loginLayout;
    }

    /**
     * Shows the login or the linked panel, with the actions enabled as the interface and the
     * connection allow.
     */
    public void refreshUI(boolean interfaceEnable) {
        _interfaceEnable = interfaceEnable;
        boolean linked = _kioskKitController.isLinked();
        _loginLayout.refreshUI(Internet.checkInternetConnection(_activity), linked, interfaceEnable);
        // A forced login can only be left by linking, unless it is suggested at first launch
        boolean forced = KioskForcedLoginActivity.POPUP_BEHAVIOUR_FORCED.contentEquals(_activity.getString(R.string.afdptek_public_login_popup_behaviour));
        // Example: with the forced behaviour, not the suggested first launch and no linked
        // account, all three terms are false and the cancel button is hidden; once linked, it
        // shows.
        _loginLayout.displayCancelButton(_isSuggestedFirstLaunch || !forced || linked);
    }

    /**
     * Refreshes the panel, whose state may have changed while the screen was away.
     */
    public void onResume() {
        refreshUI(_interfaceEnable);
    }

    /**
     * Hides the keyboard of the panel's fields.
     */
    public void onPause() {
        InputMethodManager inputMethodManager = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The layout's window token names the window whose keyboard is closed.
        inputMethodManager.hideSoftInputFromWindow(_loginLayout.getWindowToken(), 0);
    }

    private void lockUserInterface(boolean locked) {
        // Locking is left to the listener, which owns the screen.
        _listener.onLockUserInterface(locked);
    }

    @Override
    public void onLoginFormValidated(String email, String password) {
        // A null or empty field stops here with a form error; the kit is not called and the screen
        // is never locked.
        if (StringUtils.isNullOrEmpty(email) || StringUtils.isNullOrEmpty(password)) {
            _loginLayout.displayFormError(true, _activity.getString(R.string.app_login_empty_fields));
            return;
        }
        // Clears any earlier error before the new request.
        _loginLayout.displayFormError(false, "");
        // Set before link is called, so an answer delivered at once is still taken as this
        // controller's.
        _isLinking = true;
        lockUserInterface(true);
        _kioskKitController.link(email, password);
    }

    @Override
    public void onLoginCompleted(KioskKitController kkcontroller) {
        // Answers to links this controller did not start are ignored; the flag is cleared first,
        // so a repeated answer is handled once.
        if (!_isLinking) {
            return;
        }
        _isLinking = false;
        lockUserInterface(false);
        // The refresh shows the linked panel and its cancel button before the listener is told of
        // success.
        refreshUI(_interfaceEnable);
        _listener.onLoginSuccessful();
    }

    @Override
    public void onLoginFailed(KioskKitController kkcontroller, ConnectionError error) {
        if (!_isLinking) {
            return;
        }
        _isLinking = false;
        lockUserInterface(false);
        // The kit's error message is shown on the form, and the panel is left as it was.
        _loginLayout.displayFormError(true, error.getMessage());
    }

    @Override
    public void onUnlinkButtonClicked() {
        lockUserInterface(true);
        // Unlink answers come through this one-off callback, so no flag is needed to match them.
        _kioskKitController.unlink(new OnAccountUnlinkedListener() {
            @Override
            public void onAccountUnlinked(ConnectionError error) {
                lockUserInterface(false);
                // Only NoError counts as success; any other type keeps the panel and shows the
                // error's message.
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                    refreshUI(_interfaceEnable);
                    _listener.onUnlinkSuccessful();
                } else {
                    _loginLayout.displayFormError(true, error.getMessage());
                }
            }
        });
    }

    @Override
    public void onRememberMeCheckBoxValueChanged(boolean checked) {
        // The box's value goes straight to the kit, with no request and no lock.
        _kioskKitController.setUserDataPersistent(checked);
    }

    @Override
    public void onCancelButtonClicked() {
        _listener.onDismissCalled();
    }

    @Override
    public void onRestoreButtonClicked() {
        lockUserInterface(true);
        // The screen stays locked until the restore reports it is finished; the callback carries
        // no result, so the panel is only refreshed to show whatever state the restore left.
        RestoreManager.getInstance(_activity).startRestore(_activity, new RestoreManager.RestoreListener() {
            @Override
            public void onRestoreFinished() {
                lockUserInterface(false);
                refreshUI(_interfaceEnable);
            }
        });
    }

    /**
     * Issue and general kit events are of no use to the account panel; these stay empty.
     */
    @Override
    public void onIssueListUpdated(KioskKitController kkcontroller) {
    }

    @Override
    public void onIssueContentUpdated(KioskKitController kkcontroller, Issue issue) {
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
    }

    @Override
    public void onError(KioskKitController kkcontroller, ConnectionError error) {
    }
}

/*
 * Dialog activity that hosts a LoginController's layout inside the base popup frame. It forwards
 * refreshUI, onPause and onResume to the controller. The controller's listener callbacks become
 * result codes, and the popup finishes after each one; locking the interface also toggles the
 * spinner.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.os.Bundle;
import android.view.View;

import com.ralvavan.dp.template.kiosk.component.login.LoginController;
import com.ralvavan.stats.R;

public class KioskLoginPopupActivity extends KioskBaseDialogActivity implements LoginController.KioskLoginControllerListener {

    public static String sProcessedEmail;
    public static String sProcessedPassword;
    public static String sRetrievePasswordUrl;
    
    public static String IS_SUGGESTED_FIRST_LAUNCH_KEY = "isSuggestedFirstLaunch";

    /** Activity result values. */
    public static int ACTIVITY_RESULT_NOW_LINKED = 57;
    /**
     * KioskBaseActivity and KioskForcedLoginActivity compare results against these codes and
     * NOW_LINKED above. The values differ from each other and from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    public static int ACTIVITY_RESULT_NOW_UNLINKED = 52;
    public static int ACTIVITY_RESULT_NOW_RESTORED = 53;
    public static int ACTIVITY_RESULT_DISMISSED = 54;

    private LoginController _loginController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This title is overwritten by the login title set below, and that later title is the one
        // buildUI reads through getTitle().
        setTitle(R.string.account);
        // Missing extras, or extras without the key, give false.
        boolean isSuggestedFirstLaunch = (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(IS_SUGGESTED_FIRST_LAUNCH_KEY));
        // The controller must exist before super.onCreate, because the base onCreate calls
        // buildContentView and refreshUI, and both use it.
        _loginController = new LoginController(this, isSuggestedFirstLaunch, this);
        setTitle(getString(com.bibliotecanacional.ebooks.android.R.string.afdptek_public_login_title));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View buildContentView() {
        return _loginController.getLoginLayoutView();
    }

    @Override
    protected void refreshUI() {
        _loginController.refreshUI(interfaceEnable);
    }

    @Override
    protected void onPause() {
        _loginController.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        _loginController.onResume();
        super.onResume();
    }

    @Override
    public void onLoginSuccessful() {
        setResult(ACTIVITY_RESULT_NOW_LINKED);
        finish();
    }

    @Override
    public void onUnlinkSuccessful() {
        setResult(ACTIVITY_RESULT_NOW_UNLINKED);
        finish();
    }
    
    @Override
    public void onDismissCalled() {
        setResult(ACTIVITY_RESULT_DISMISSED);
        finish();   
    }

    @Override
    public void onLockUserInterface(boolean isLocked) {
        // Locking disables the interface, so outside touches no longer close the popup, and shows
        // the spinner pane that blocks input; unlocking reverses both.
        setInterfaceEnable(!isLocked);
        setSpinnerVisibility(isLocked);
    }
}

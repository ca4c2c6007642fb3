/*
 * Launch screen that shows a splash layout and opens the login popup, then routes its result. The
 * route depends on the configured popup behaviour string: open the main tab screen, reopen the
 * popup, or finish. The popup is told when the behaviour is "suggested".
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.ralvavan.dp.template.kiosk.widget.SplashscreenLayout;
import com.bibliotecanacional.ebooks.android.R;

public class KioskForcedLoginActivity extends Activity {
    
    public static final int REQUEST_LOGIN = 67;
    public static String POPUP_BEHAVIOUR_FORCED = "forced";
    public static String POPUP_BEHAVIOUR_SUGGESTED = "suggested";
    public static String POPUP_BEHAVIOUR_DEFAULT = "default";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        buildUI();
        // A screen recreated after a rotation gets the result of the popup that is already open.
        if (savedInstanceState == null) {
            openAccountDialog();
        }
        
    }
    
    private void buildUI() {
    	SplashscreenLayout rootLayout = new SplashscreenLayout(this);
    	rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT));
    	
    	setContentView(rootLayout);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	 // Cancellation is checked before the request code, so any cancelled result ends here.
    	 // When login is forced this screen just finishes without opening the main screen;
    	 // otherwise the main screen opens.
    	 if (resultCode == Activity.RESULT_CANCELED) {
             if (isLoginForced()) {
                 finish();
             }
             else {
            	 startMainActivity();
             }

         }
    	 else if (requestCode == REQUEST_LOGIN) {
    		 // Linked or dismissed opens the main screen. Any other code, such as unlinked or
    		 // restored, reopens the popup, so the user stays here until one of those two results
    		 // or a cancel arrives.
    		 if (resultCode == KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_LINKED
                     || resultCode == KioskLoginPopupActivity.ACTIVITY_RESULT_DISMISSED) {
    			 startMainActivity();
    		 } else {
    			 openAccountDialog();
    		 }
    	 }
    }
    
    private boolean isLoginForced() {
        return POPUP_BEHAVIOUR_FORCED.contentEquals(getResources().getString(R.string.afdptek_public_login_popup_behaviour));
    }

    private boolean isLoginSuggested() {
        return POPUP_BEHAVIOUR_SUGGESTED.contentEquals(getResources().getString(R.string.afdptek_public_login_popup_behaviour));
    }

    private void openAccountDialog() {

        Intent i = new Intent(this, KioskLoginPopupActivity.class);
        // The extra is true only when the behaviour string is exactly "suggested".
        i.putExtra(KioskLoginPopupActivity.IS_SUGGESTED_FIRST_LAUNCH_KEY, isLoginSuggested());
        startActivityForResult(i, REQUEST_LOGIN);
    }
    
    private void startMainActivity() {
    	Intent i = new Intent(this, KioskMainTabActivity.class);
        // Finishing this screen means Back from the main screen does not return to the splash.
        finish();
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}

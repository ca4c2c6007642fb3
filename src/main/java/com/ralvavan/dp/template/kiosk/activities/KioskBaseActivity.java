package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.subscription.KioskSubscribeActivity;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.bibliotecanacional.ebooks.android.R;

/**
 * This activity is the base activity of other in the application. It wraps the
 * content in a background container and shows a glass pane while touches are locked.
 */
public abstract class KioskBaseActivity extends SherlockActivity implements TouchLocker.TouchLockListener {


    // Const ID
    public static final int SECTION_ID_STORE = 70;
    /**
     * Section IDs run consecutively from 70 to 74.
     */
    public static final int SECTION_ID_LIBRARY = 71;
    public static final int SECTION_ID_WEB = 72;
    public static final int SECTION_ID_ACCOUNT = 73;
    public static final int SECTION_ID_SUBSCRIPTION = 74;

    /** Menu tab identifier of this screen */
    protected int _currentTabID;

    /** Identifier of the glass pane view */
    private static final int GLASSPANE_ID = 1033;

    /**
     * The global container carries the repeating background, the interface container holds the
     * screen content, and the glass pane sits over the whole window.
     */
    private FrameLayout _globalContainer;
    private LinearLayout _interfaceContainer;
    private LinearLayout _glassPaneLayout;

    private static final String LOG_TAG = "kioskBaseActivity";
    /**
     * Same value as KioskForcedLoginActivity.REQUEST_LOGIN.
     */
    public static final int REQUEST_LOGIN = 67;
    public static final int REQUEST_SUBSCRIPTION = 68;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializing the touch locker
        TouchLocker.getInstance().resetLockCount();
        // Each new activity resets the lock count and becomes the listener. A count left by a
        // previous screen cannot keep this one locked, and only the latest activity receives lock
        // changes.
        TouchLocker.getInstance().setListener(this);
        // Builds the containers before any subclass calls setContentView, which relies on them.
        buildUI();
    }

    /**
     * Builds the containers and the glass pane.
     */
    public void buildUI() {

        // Creating a container view for add interface and background repeat
        _globalContainer = new FrameLayout(this);
        _globalContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _globalContainer.setBackgroundResource(R.drawable.afdptek_app_background_repeat);

        // Instantiate the interface container
        _interfaceContainer = new LinearLayout(this);
        _interfaceContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _interfaceContainer.setOrientation(LinearLayout.VERTICAL);

        // Building the glass pane shown while touches are locked
        _glassPaneLayout = new LinearLayout(this);
        _glassPaneLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _glassPaneLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
        _glassPaneLayout.setGravity(Gravity.CENTER);
        _glassPaneLayout.setId(GLASSPANE_ID);
        // Consumes every touch so the views beneath get no input while the pane is visible.
        _glassPaneLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View pV, MotionEvent pEvent) {
                // Do nothing when the glass pane is visible.
                return true;
            }
        });
        _glassPaneLayout.setVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#setContentView(android.view.View)
     */
    @Override
    public void setContentView(View view) {
        // Cleaning the interfaceContainer
        _interfaceContainer.removeAllViews();

        // Add the view at the interaceContainer.
        _interfaceContainer.addView(view);

        // Cleaning the globalContainer
        _globalContainer.removeAllViews();

        // Add the interfaceContainer as child of the globalContainer.
        _globalContainer.addView(_interfaceContainer);

        // Calling the parent method.
        super.setContentView(_globalContainer);

        // Remove the previous glasspane
        ViewGroup myFrame = (ViewGroup) getWindow().getDecorView();
        // The pane goes on the decor view, above the content and the action bar. Any pane already
        // there is removed first so repeated calls don't stack panes. Adding a view that still has
        // a parent would throw.
        View oldGlasspane = myFrame.findViewById(GLASSPANE_ID);
        if (oldGlasspane != null) {
            myFrame.removeView(oldGlasspane);
        }
        myFrame.addView(_glassPaneLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#setContentView(int)
     */
    @Override
    public void setContentView(int ressourceID) {

        // The inflated view goes through setContentView(View), which attaches the background
        // container and the glass pane.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ressourceID, null);
        setContentView(view);
    }

    protected void openSubscribeDialog() {
        Intent i = new Intent(this, KioskSubscribeActivity.class);
        startActivityForResult(i, REQUEST_SUBSCRIPTION);
    }

    protected void openAccountDialog() {
        Intent i = new Intent(this, KioskLoginPopupActivity.class);
        startActivityForResult(i, REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes not listed here are ignored.
        if (requestCode == REQUEST_LOGIN) {

            if (resultCode == KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_LINKED) {
                performAccountLinked();
            }
            else if (resultCode == KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_UNLINKED) {
                performAccountUnlinked();
            }
            else if (resultCode == KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_RESTORED) {
                performAccountRestored();
            }

        }

        // After a successful subscription, the login dialog opens if the account is not yet
        // linked.
        if (requestCode == REQUEST_SUBSCRIPTION) {
            if (resultCode == Activity.RESULT_OK) {
                if (!KioskKitController.getInstance(this).isLinked()) {
                    openAccountDialog();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty hook for subclasses.
     */
    public void performAccountLinked() {
    }

    public void performAccountUnlinked() {
        // Only with the "forced" login behaviour: this screen closes and the forced login screen
        // replaces it with a fade.
        if (KioskForcedLoginActivity.POPUP_BEHAVIOUR_FORCED.contentEquals(getResources().getString(R.string.afdptek_public_login_popup_behaviour))) {
            Intent i = new Intent(this, KioskForcedLoginActivity.class);
            finish();
            startActivity(i);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

    }

    public void performAccountRestored() {
        // Refresh the issues once the account is restored
        KioskController.getInstance(this).updateIssues();
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.dp.template.kiosk.utils.TouchLocker.TouchLockListener#onTouchLockStateChanged(boolean)
     */
    @Override
    public void onTouchLockStateChanged(final boolean locked) {
        // Posting runs the change on the UI thread, whatever thread reports the lock state.
        _glassPaneLayout.post(new Runnable() {
            @Override
            public void run() {
                if (locked) {
                    // A fresh spinner replaces any earlier one, so only one is shown.
                    _glassPaneLayout.removeAllViews();
                    ProgressBar pb = new ProgressBar(KioskBaseActivity.this);
                    pb.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                    _glassPaneLayout.addView(pb);
                    _glassPaneLayout.setVisibility(View.VISIBLE);
                }
                else {
                    _glassPaneLayout.setVisibility(View.GONE);
                }
            }
        });
    }
}

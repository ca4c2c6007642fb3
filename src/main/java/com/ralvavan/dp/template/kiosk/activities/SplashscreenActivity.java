/*
 * Shows a splash screen with a bottom spinner and, when the smartad_enable resource is "true", an
 * interstitial ad, then opens either the login screen or the main tab screen once the kiosk issues
 * are retrieved. Start-up runs from onCreate to startSplashscreen, either directly or from the
 * kit-initialized callback, which then either loads the ad after 1 s or schedules a check after
 * START_DELAY. Every check goes through checkCanStart, which is also triggered by the ad
 * callbacks, the ad-hidden hook and kiosk content changes. At most one delayed check is pending,
 * because each scheduling call removes the previous one. Kiosk errors show a dialog whose
 * dismissal forces the start.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.KioskStatsController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.widget.SplashscreenLayout;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.Pixels;
import com.bibliotecanacional.ebooks.android.R;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

/**
 * Activity to show the SplashScreen
 * This activity checks the minimum launch time and also all data of issue are retrieve
 */
public class SplashscreenActivity extends SmartAdActivity implements KioskController.KioskContentListener {

    /**
     * DISABLE means the ad resource flag is not "true"; LOADING blocks checkCanStart until an ad
     * callback moves it to LOADED or FAILED.
     */
    private enum SmartAdLoadState { LOADING, LOADED, FAILED, DISABLE };

    private SplashscreenLayout _rootLayout;
	
	private LinearLayout _spinnerView;
	
	private long _startTime;

    private KioskController _kioskController;

    /**
     * True when issues had not been retrieved at creation; kiosk errors then get an extra notice
     * that the app cannot run.
     */
    private boolean _isFirstDBInitialized;

    private SmartAdLoadState _smartAdLoadState;

    private final static long START_DELAY_SMART_AD = 1000;

    private final static long SMART_AD_DURATION = 8000;

	/**
	 * Minimum splash time in ms when ads are disabled. It is static and not final, so the fourfold
	 * increase on a demo error carries over to later instances in the same process, e.g. 1500
	 * becomes 6000, then 24000.
	 */
	private static long START_DELAY = 1500;

	private Runnable _checkRunnable = new Runnable() {

		@Override
		public void run() {
			// start the main activity when all the requirements are OK'd
			checkCanStart();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reference point for the minimum display time measured in checkCanStart.
		_startTime = System.currentTimeMillis();
		_isFirstDBInitialized = false;

        if (getResources().getString(R.string.afdptek_public_smartad_enable).equals("true"))
        {
            _smartAdLoadState = SmartAdLoadState.LOADING;
        }
        else
        {
            _smartAdLoadState = SmartAdLoadState.DISABLE;
        }

		buildUI();
		
		// init the controller
        _kioskController = KioskController.getInstance(this);


        // Content changes are only listened for while issues are still to be fetched; otherwise
        // the scheduled check already finds them retrieved.
        if (!_kioskController.isIssuesRetrieved())
        {
            _isFirstDBInitialized = true;
            _kioskController.setKioskContentListener(this);
        }



        // listener stat(KioskStatsController)
        String statType = getResources().getString(R.string.afdptek_public_stat_type);
        if (statType != null) {
            _kioskController.addKioskListener(new KioskStatsController(this));
        }


        // Before initialization the splash flow waits for the kit callback, which ignores its
        // isInitialized flag and proceeds even on false.
        if (!_kioskController.isInitialized()) {

            _kioskController.setOnKiosKitInitializedListener(new OnKioskKitInitializedListener() {
                @Override
                public void onKioskKitInitialized(boolean isInitialized) {
                    startSplashscreen();
                }
            });

        }
        else
        {

            _kioskController.initConnection();
            startSplashscreen();
        }
    }

    private void startSplashscreen()
    {

        // Skips scheduling when the activity is already closing, e.g. after back was pressed
        // before the kit finished initializing.
        if (!isFinishing())
        {
            //send a request to Smart to display the interstitial.
            if (getResources().getString(R.string.afdptek_public_smartad_enable).equals("true"))
            {
                // The ad request is posted 1 s after start; from then on the check is driven by
                // the ad callbacks rather than by a timer.
                _rootLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitialAd();
                    }
                }, START_DELAY_SMART_AD);

            }
            else
            {
                startCheckDelayed(START_DELAY);
            }

        }
    }
	
	/**
	 * Build the UI
	 */
	protected void buildUI()
	{
		_rootLayout = new SplashscreenLayout(this);
		_rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int paddingTBSpinner = Pixels.convertDipsToPixels(this, 12);

		ProgressBar spinner = new ProgressBar(this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		_spinnerView = new LinearLayout(this);
		// Centered at the bottom of the splash layout, with 12 dp of padding above and below.
		_spinnerView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        _spinnerView.setPadding(0, paddingTBSpinner, 0, paddingTBSpinner);
		_spinnerView.addView(spinner);
		
		_rootLayout.addView(_spinnerView);
		
		setContentView(_rootLayout);
		
		
	}
	
	/**
	 * Check if the activity can be started
	 * @return boolean
     */
	private boolean checkCanStart() {

		boolean canStart = false;

        // avoid to check alone the time if smartAd is not loaded yet
        if (_smartAdLoadState != SmartAdLoadState.LOADED && _smartAdLoadState != SmartAdLoadState.FAILED && _smartAdLoadState != SmartAdLoadState.DISABLE)
        {
            // While the ad is LOADING, neither a timer nor a content change may start the next
            // screen; the ad callbacks call the check again.
            return false;
        }


		// compute the time spent up to now by the app
		long currTime = System.currentTimeMillis();
		long delta = currTime - _startTime;


		// a minimun amount of time for display
		boolean validDelay = (delta > START_DELAY) || (_smartAdLoadState != SmartAdLoadState.DISABLE);

		// Once an ad has loaded or failed, the time limit is waived because the ad itself held the
		// screen. With ads disabled and START_DELAY at 1500, a check at 1200 ms elapsed returns
		// false, and nothing starts until checkCanStart runs again. Issues must be retrieved in
		// every case.
		if (_kioskController.isIssuesRetrieved() && validDelay)
		{
			canStart = true;
			forceStart();
		}

		return canStart;
	}

    /**
     * Start the main activity without taking care of checks.
     */
	private void forceStart() 
	{
        // Detaching the listener and cancelling the pending check keep a later checkCanStart from
        // launching the next screen a second time.
        _kioskController.setKioskContentListener(null);
		removeStartCheck();
		startMainActivity();
	}
	
	/**
	 * Start the main activity
	 */
	private void startMainActivity()
	{

        //Get the authentication popup's behaviour
        String popupLoginBehaviour = getResources().getString(R.string.afdptek_public_login_popup_behaviour);
        // The login screen is chosen only when the popup behaviour is forced or suggested and the
        // kiosk is not linked; any other value goes to the main tab screen.
        Intent i;
        if (
                (KioskForcedLoginActivity.POPUP_BEHAVIOUR_FORCED.contentEquals(popupLoginBehaviour) || KioskForcedLoginActivity.POPUP_BEHAVIOUR_SUGGESTED.contentEquals(popupLoginBehaviour)) && (!_kioskController.isLinked())
        )
        {
            i = new Intent(this, KioskForcedLoginActivity.class);
        }
        else
        {
            i = new Intent(this, KioskMainTabActivity.class);

        }


		startActivity(i);


        // Fades between the splash and the next screen instead of using the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

    private void showDialogError(String msgError, Runnable actionDialogClosedRunnable)
    {
        // No dialog is shown on a finishing activity, so its dismiss action, and with it the
        // forced start, does not run then.
        if (!this.isFinishing()) {
            DialogUtils.showSimpleDialog( this, android.R.drawable.ic_dialog_alert,
                    getResources().getString(R.string.afdpreaderengine_dialog_title_error),
                    msgError, actionDialogClosedRunnable);
        }
    }

    @Override
    public void onKioskContentChanged()
    {
        checkCanStart();
    }

    @Override
    public void shouldDisplayIssue(IssueKiosk issue) {
    }

    @Override
    public void readerShouldStart(IssueKiosk issueKiosk) {
    }

    @Override
    public void onErrorKioskKitHappened(ConnectionError error) {
        String msg = error.getMessage();
        // Dismissing the dialog starts the next screen through forceStart, skipping the ad, time
        // and issue checks.
        Runnable actionDialogClosedRunnable = new Runnable() {
            @Override
            public void run() {
                forceStart();
            }
        };

        // The extra notice applies only on the first load, and only when offline or on a server
        // error.
        if (_isFirstDBInitialized && (!Internet.checkInternetConnection(this) || error.getType() == ConnectionError.ConnectionErrorType.ServerError))
        {
            msg += "\n\n" + getResources().getString(R.string.afdptek_dialog_alert_app_not_run);
        }

        if (error.getType() == ConnectionError.ConnectionErrorType.DemoEnable)
        {
            START_DELAY *= 4;
        }

        showDialogError(msg, actionDialogClosedRunnable);

    }

    @Override
    public void onErrorHappened(String msgError)
    {
        // Same dismissal behaviour as for kit errors: closing the dialog forces the start.
        Runnable actionDialogClosedRunnable = new Runnable() {
            @Override
            public void run() {
                forceStart();
            }
        };

        showDialogError(msgError , actionDialogClosedRunnable);
    }

    @Override
    public void onBackPressed() {
        // Stops content callbacks and the pending check so the next screen is not launched after
        // the user has left.
        _kioskController.setKioskContentListener(null);
        removeStartCheck();
        super.onBackPressed();
    }


    /**
     * Start the splashscreen's check immediately
     */
    public void startCheckImmediately() {
        // Cancels any queued delayed check first so the check does not run a second time later.
        _rootLayout.removeCallbacks(_checkRunnable);
        _checkRunnable.run();
    }

    /**
     * Delay the splashscreen's check
     */
    public void startCheckDelayed(long delayMillis) {
        // Replaces rather than adds, so at most one delayed check is queued.
        _rootLayout.removeCallbacks(_checkRunnable);
        _rootLayout.postDelayed(_checkRunnable, delayMillis);
    }

    /**
     * Stop the splashscreen's check
     */
    public void removeStartCheck() {
        _rootLayout.removeCallbacks(_checkRunnable);
    }


    @Override
    protected SASAdView.AdResponseHandler getAdResponseHandler() {
        return new SASAdView.AdResponseHandler() {
            @Override
            public void adLoadingCompleted(SASAdElement adElement) {
                Log.i("Sample", "Interstitial loading completed");
                _smartAdLoadState = SmartAdLoadState.LOADED;
                // Leaves 8 s for the interstitial before checking; hiding the ad earlier triggers
                // the check at once.
                startCheckDelayed(SMART_AD_DURATION);
            }

            @Override
            public void adLoadingFailed(Exception e) {
                Log.i("Sample", "Interstitial loading failed: "+e.getMessage());
                _smartAdLoadState = SmartAdLoadState.FAILED;
                // FAILED waives the minimum time, so the app starts as soon as issues are
                // retrieved.
                startCheckImmediately();
            }
        };
    }

    @Override
    protected void onSmartAdViewDefault() {
        Log.i("Sample", "onSmartAdViewDefault");
    }

    @Override
    protected void onSmartAdViewExapanded() {
        Log.i("Sample", "onSmartAdViewExapanded");
    }

    @Override
    protected void onSmartAdViewHidden() {
        // Closing the ad cancels the pending 8 s wait and checks right away.
        startCheckImmediately();
    }


}

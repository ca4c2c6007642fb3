/*
 * An abstract panel of action buttons, a price label and progress bars that follows the state of
 * one IssueKiosk. Each constructor builds the children from the layout id a subclass supplies, or
 * creates bare widgets with the same ids when that id is not positive. linkViewsWithIds then
 * resolves the fields from the inflated tree, so a field stays null when the layout lacks its id.
 * updateModel sets labels, price text and enabled states, then hands off to exactly one of four
 * abstract display methods chosen from the issue's download and acquisition state. updateUI tints
 * the progress bars, drops the price label when prices cannot be retrieved, and on phones gives
 * the delete and read buttons equal weight; setEnabled passes its flag on to most buttons.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;
import com.bibliotecanacional.ebooks.android.R;

/**
 * Represent the view of buttons like {@link R.id#AF_issueBuyButton},
 * {@link R.id#AF_issueReadButton}, {@link R.id#AF_issueDownloadButton},
 * {@link R.id#AF_issueCancelDownloadButton} and
 * {@link R.id#AF_issueDeleteContentButton}.
 * 
 */
public abstract class IssueActionPanelView extends FrameLayout {

    /**
     * The download (extraction) progression view.
     */
    protected ProgressBar _dualProgressView;

    /**
     * Bar for the download phase, looked up by id and tinted in updateUI.
     */
    protected ProgressBar _downloadProgressView;

    /**
     * Bar for the extraction phase, tinted the same way as the download bar.
     */
    protected ProgressBar _extractionProgressView;

    /**
     * Display the price, or Free if there is no price.
     */
    protected TextView _priceTextView;

    /**
     * Action buttons resolved by id; any of them may be null when the inflated layout has no view
     * with that id.
     */
    protected TextView _deleteButton;
    protected TextView _downloadButton;
    protected TextView _progressiveDownloadButton;
    protected Button _progressReadButton;
    protected Button _progressReadButtonBackground;
    protected TextView _readButton;
    protected TextView _cancelDownloadButton;
    protected TextView _buyButton;

    /**
     * Assigned only by the constructor that takes a layout id; the other constructors leave it
     * null.
     */
    protected KioskController _kController;

    /**
     * getXMLLayoutId runs here, before any subclass field initializer, so an override should
     * return a constant rather than read instance fields.
     */
    public IssueActionPanelView(Context context) {
	super(context);
	setId(R.id.AF_issueButtonsPanelView);
	buildUI(getXMLLayoutId());
    }

    /**
     * Delegates with a default style of 0, so inflating from XML takes the same path as the
     * three-argument constructor.
     */
    public IssueActionPanelView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public IssueActionPanelView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	setId(R.id.AF_issueButtonsPanelView);
	buildUI(getXMLLayoutId());
    }

    /**
     * Uses the given layout id instead of asking getXMLLayoutId, and is the only constructor that
     * fetches the KioskController.
     */
    public IssueActionPanelView(Context context, int layoutId) {
	super(context);
	setId(R.id.AF_issueButtonsPanelView);
	buildUI(layoutId);
	_kController = KioskController.getInstance(context);
    }

    /**
     * Only replaces the field reference; the bar is not added to this panel, so the caller must
     * place it in the hierarchy.
     */
    public void setDualProgressBar(ProgressBar dualProgressBar) {
	_dualProgressView = dualProgressBar;
    }

    /**
     * A positive id is inflated; 0 or the -1 that getXMLLayoutId documents means the widgets are
     * built in code.
     */
    private void buildUI(int layoutId) {
	if (layoutId > 0) {
	    buildViewComponentsFromXML(layoutId);
	} else {
	    buildViewComponentsFromScratch();
	}
    }

    /**
     * Get the {@link R.layout} layout ID for an XML defining this view
     * components.
     * 
     * @return - an ID from {@link R.layout} namespace, or -1 to mean making
     *         view manually within source code.
     */
    protected abstract int getXMLLayoutId();

    /**
     * The two-argument inflate attaches the inflated views to this panel, so the findViewById
     * lookups in linkViewsWithIds can find them right after.
     */
    private void buildViewComponentsFromXML(int layouId) {
	LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	mInflater.inflate(layouId, this);
	linkViewsWithIds();
    }

    /**
     * Each widget only gets a new instance and its id; none is added as a child or given text or
     * layout params in this method.
     */
    private void buildViewComponentsFromScratch() {
	_priceTextView = new TextView(getContext());
	_priceTextView.setId(R.id.AF_issuePrice);

	_buyButton = new TextView(getContext());
	_buyButton.setId(R.id.AF_issueBuyButton);

	_downloadButton = new TextView(getContext());
	_downloadButton.setId(R.id.AF_issueDownloadButton);

	_readButton = new TextView(getContext());
	_readButton.setId(R.id.AF_issueReadButton);

	_cancelDownloadButton = new TextView(getContext());
	_cancelDownloadButton.setId(R.id.AF_issueCancelDownloadButton);

	_deleteButton = new TextView(getContext());
	_deleteButton.setId(R.id.AF_issueDeleteContentButton);

	_downloadProgressView = new ProgressBar(getContext());
	_downloadProgressView.setId(R.id.AF_issueDownloadProgressBar);

	_extractionProgressView = new ProgressBar(getContext());
	_extractionProgressView.setId(R.id.AF_issueExtractionProgressBar);

	_dualProgressView = new ProgressBar(getContext());
	_dualProgressView.setId(R.id.AF_issueDualProgressBar);
	
	_progressiveDownloadButton = new TextView(getContext());
	_progressiveDownloadButton.setId(R.id.AF_issueProgressDownloadButton);
    
	_progressReadButton = new Button(getContext());
	_progressReadButton.setId(R.id.AF_issueProgressReadButton);

	_progressReadButtonBackground = new Button(getContext());
	_progressReadButtonBackground.setId(R.id.AF_issueProgressReadButtonBackground);
    }

    /**
     * Every lookup returns null when the id is missing, which is why the methods below null-check
     * most of these fields before using them.
     */
    protected void linkViewsWithIds() {
	_buyButton = ((TextView) findViewById(R.id.AF_issueBuyButton));
	_downloadButton = ((TextView) findViewById(R.id.AF_issueDownloadButton));
	_readButton = ((TextView) findViewById(R.id.AF_issueReadButton));
	_progressReadButton = ((Button) findViewById(R.id.AF_issueProgressReadButton));
	_progressReadButtonBackground = ((Button) findViewById(R.id.AF_issueProgressReadButtonBackground));
	_cancelDownloadButton = ((TextView) findViewById(R.id.AF_issueCancelDownloadButton));
	_progressiveDownloadButton = ((TextView) findViewById(R.id.AF_issueProgressDownloadButton));
	_deleteButton = ((TextView) findViewById(R.id.AF_issueDeleteContentButton));

	_downloadProgressView = ((ProgressBar) findViewById(R.id.AF_issueDownloadProgressBar));
	_extractionProgressView = ((ProgressBar) findViewById(R.id.AF_issueExtractionProgressBar));
	_dualProgressView = ((ProgressBar) findViewById(R.id.AF_issueDualProgressBar));

	_priceTextView = ((TextView) findViewById(R.id.AF_issuePrice));
    }

    /**
     * Issue must be non-null: the price and state checks call it without a guard. A non-empty SKU
     * labels the buy button "buy", otherwise "obtain". A non-empty price is formatted by
     * KioskKitProductController, otherwise "free" is shown. Then, for example, an issue that is
     * acquired but not readable goes to displayDownloadIssueUI.
     */
    public void updateModel(IssueKiosk issue) {
	// Connectivity is read once per update and decides only whether the buy button is enabled.
	boolean online = Internet.checkInternetConnection(getContext());
	// Hides the progress buttons so each display method starts from the same state.
	resetPanelVisibility();
	/**
	 * Updating base and common behaviors...
	 */
	if (_buyButton != null && issue != null) {
	    if (!StringUtils.isNullOrEmpty(issue.getSku())) {
		_buyButton.setText(com.ralvavan.stats.R.string.buy);
	    } else {
		_buyButton.setText(com.ralvavan.stats.R.string.obtain);
	    }
	}

	if (_priceTextView != null && !TextUtils.isEmpty(issue.getPrice())) {
	    String value = KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issue);
	    _priceTextView.setText(value);
	} else if (_priceTextView != null) {
	    _priceTextView.setText(com.ralvavan.stats.R.string.free);
	}
	
	// Restores the progress read button to enabled with the default selector background before any
	// state-specific display runs.
	if (_progressReadButton != null) {
	    _progressReadButton.setEnabled(true);
	    _progressReadButton.setBackgroundResource(R.drawable.afdptek_app_btn_selector);
	}
	// resetPanelVisibility calls setEnabled(true), which re-enables the buy button, so the buy
	// state below must be set after this call to take effect.
	resetPanelVisibility();
	if (_buyButton != null && issue != null) {
	    _buyButton.setEnabled(!issue.isBuying() && online);
	}
	// A running or started download takes precedence over purchase and readability: for example,
	// an acquired issue that is still downloading shows the downloading UI.
	if (issue.isDownloading() || issue.isDownloadStarted()) {
	    displayCurrentDownloadingUI(issue);
	} else {
	    if (!issue.isAcquired()) {
		displayGetIssueUI(issue);
	    } else {
		if (issue.isReadable() && !issue.isDeleting()) {
		    displayAvailableIssueUI(issue);
		} else {
		    displayDownloadIssueUI(issue);
		}
	    }
	}
    }

    /**
     * Chosen when the issue is acquired but either not readable or being deleted.
     */
    protected abstract void displayDownloadIssueUI(IssueKiosk issue);

    /**
     * Chosen when no download is active and the issue has not been acquired.
     */
    protected abstract void displayGetIssueUI(IssueKiosk issue);

    /**
     * Chosen when the issue is acquired, readable and not being deleted.
     */
    protected abstract void displayAvailableIssueUI(IssueKiosk issue);

    /**
     * Chosen whenever a download is running or has started, whatever the acquisition state.
     */
    protected abstract void displayCurrentDownloadingUI(IssueKiosk issue);

    /**
     * INVISIBLE keeps the hidden buttons' space in the layout, so the panel does not shift as
     * states change.
     */
    protected void resetPanelVisibility() {
	if (_progressReadButton != null) {
	    _progressReadButton.setVisibility(View.INVISIBLE);
	}
	if (_progressReadButtonBackground != null) {
	    _progressReadButtonBackground.setVisibility(View.INVISIBLE);
	}
	if (_progressiveDownloadButton != null) {
	    _progressiveDownloadButton.setVisibility(View.INVISIBLE);
	}
	setEnabled(true);
    }
    
    /**
     * MULTIPLY tints each progress drawable that exists with the issue text colour. When prices
     * cannot be retrieved, the price label is removed and nulled, so later updateModel calls skip
     * setting its text.
     */
    public void updateUI() {
	int overlayColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);

	if (_downloadProgressView != null && _downloadProgressView.getProgressDrawable() != null)
	    _downloadProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);

	if (_extractionProgressView != null && _extractionProgressView.getProgressDrawable() != null)
	    _extractionProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);

	if (_dualProgressView != null && _dualProgressView.getProgressDrawable() != null)
	    _dualProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);

	if (!KioskKitController.getInstance(getContext()).canRetrievePrices()) {
	    removeView(_priceTextView);
	    _priceTextView = null;
	}

	// On phones, delete and read buttons share the row equally
	if (DeviceUtils.getDeviceType(getContext()) == DeviceUtils.DeviceType.PHONE) {
	    // The cast requires the delete and read buttons to exist and to sit directly in a
	    // LinearLayout; otherwise these lines throw.
	    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _deleteButton.getLayoutParams();
	    layoutParams.weight = 1;
	    _deleteButton.setLayoutParams(layoutParams);

	    layoutParams = (LinearLayout.LayoutParams) _readButton.getLayoutParams();
	    layoutParams.weight = 1;
	    _readButton.setLayoutParams(layoutParams);
	}
    }

    /**
     * Applies to the cancel, buy, download, read, progress read and progressive download buttons;
     * the delete button and the progress read background keep their own state.
     */
    @Override
    public void setEnabled(boolean enabled) {
	super.setEnabled(enabled);

	if (_cancelDownloadButton != null) {
	    _cancelDownloadButton.setEnabled(enabled);
	}
	if (_buyButton != null) {
	    _buyButton.setEnabled(enabled);
	}
	if (_downloadButton != null) {
	    _downloadButton.setEnabled(enabled);
	}
	if (_readButton != null) {
	    _readButton.setEnabled(enabled);
	}
	if (_progressReadButton != null) {
	    _progressReadButton.setEnabled(enabled);
	}
	if (_progressiveDownloadButton != null) {
	    _progressiveDownloadButton.setEnabled(enabled);
	}
    }
}

/*
 * An abstract card that shows one IssueKiosk: its title, date, cover, synopsis, progress bars and
 * an embedded IssueActionPanelView. The constructor builds the children from a subclass layout or
 * in code, resolves them by id, tints the progress bars, and registers the card as click listener
 * on every action button it finds and on itself. onClick turns button ids into IssueActionListener
 * callbacks, passing the panel as the view; any other click counts as a background click on the
 * card. updateModel binds an issue: it sets the texts, loads the cover through CoverManager,
 * forwards the issue to the panel and sets the progress values. A listener must be set before the
 * first click, because onClick calls it without a check.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridSizeManager;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.AsyncAnimImageView;
import com.bibliotecanacional.ebooks.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class IssueView extends FrameLayout implements View.OnClickListener {

    private static final float VIEW_ENABLE_ALPHA = 1.0f;

    private static final float VIEW_DISABLE_ALPHA = 1.0f;

    protected IssueKiosk _issue;

    /**
     * Loaded from a string resource in init.
     */
    protected String _displaySetting;

    /**
     * Built in init from a resource pattern with the default locale, and used by getFormatedDate.
     */
    private SimpleDateFormat _dateFormat;

    protected TextView _titleView;

    protected TextView _priceView;

    protected AsyncAnimImageView _coverView;

    protected TextView _dateView;

    protected TextView _synopsisView;

    protected IssueActionPanelView _panelView;

    protected ProgressBar _downloadProgressView;

    protected ProgressBar _dualProgressView;

    private IssueActionListener _issueActionListener;

    /**
     * Views must exist before updateUI tints them and before initButtonsListeners looks them up,
     * so building and linking come first and listener registration comes last.
     */
    public IssueView(Context context) {
	super(context);
	int layoutId = getXMLLayoutId();
	init();
	buildUI(layoutId);
	linkViewsToIds();
	updateUI();
	linkViewsToIds();
	initButtonsListeners();
    }

    private void init() {
	_displaySetting = getResources().getString(R.string.afdptek_public_issue_text_display);
	String datePattern = getResources().getString(R.string.afdptek_public_issue_date_format);
	_dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
    }

    public IssueKiosk getIssue() {
	return _issue;
    }

    public IssueActionListener getIssueActionListener() {
	return _issueActionListener;
    }

    public void setIssueActionListener(IssueActionListener issueActionListener) {
	_issueActionListener = issueActionListener;
    }

    /**
     * A positive id is inflated; the default -1 from getXMLLayoutId builds the views in code.
     */
    private void buildUI(int layoutId) {
	if (layoutId > 0) {
	    buildViewComponentsFromXML(layoutId);
	} else {
	    buildViewComponentsFromScratch();
	}

    }

    /**
     * The inflated views are attached to this card, so the lookups by id that follow can resolve
     * them.
     */
    private void buildViewComponentsFromXML(int layouId) {
	LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	mInflater.inflate(layouId, this);
	linkViewsToIds();

    }

    /**
     * Creates the title, date and cover with centred gravity, then relies on buildPanelView to
     * assign _panelView; setId on the next line throws if it does not. Nothing is added as a child
     * in this method.
     */
    private void buildViewComponentsFromScratch() {
	_titleView = new TextView(getContext());
	_titleView.setId(R.id.AF_issueTitle);
	_titleView.setGravity(Gravity.CENTER);

	_dateView = new TextView(getContext());
	_dateView.setId(R.id.AF_issueDate);
	_dateView.setGravity(Gravity.CENTER);

	_coverView = new AsyncAnimImageView(getContext());
	_coverView.setId(R.id.AF_issueCover);


	buildPanelView();
	_panelView.setId(R.id.AF_issueButtonsPanelView);
    }

    /**
     * Every field is reassigned from the lookup, which gives null when the id is absent from this
     * card's tree. Title and price get their text size from IssueGridSizeManager and their colour
     * from the issue text colour.
     */
    protected void linkViewsToIds() {
	_titleView = ((TextView) findViewById(R.id.AF_issueTitle));
	_dateView = ((TextView) findViewById(R.id.AF_issueDate));
	_priceView = ((TextView) findViewById(R.id.AF_issuePrice));
	_coverView = ((AsyncAnimImageView) findViewById(R.id.AF_issueCover));
	_synopsisView = ((TextView) findViewById(R.id.AF_issueSynopsis));

	_panelView = ((IssueActionPanelView) findViewById(R.id.AF_issueButtonsPanelView));

	_downloadProgressView = ((ProgressBar) findViewById(R.id.AF_issueDownloadProgressBar));
	_dualProgressView = ((ProgressBar) findViewById(R.id.AF_issueDualProgressBar));

	if (_titleView != null) {
	    _titleView.setTextSize(IssueGridSizeManager.getInstance(getContext()).getTitleTextSize());
	    _titleView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
	}
	if (_priceView != null) {
	    _priceView.setTextSize(IssueGridSizeManager.getInstance(getContext()).getPriceTextSize());
	    _priceView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
	}
    }

    /**
     * Get the {@link R.layout} layout ID for an XML defining this view
     * components.
     * 
     * @return - an ID from {@link R.layout} namespace, or -1 to mean making
     *         view manually within source code.
     */
    protected int getXMLLayoutId() {
	return -1;
    }

    /**
     * findViewById searches all descendants, so buttons inside the embedded panel are found here
     * and their clicks reach this card. Registering the card itself is what produces background
     * clicks.
     */
    protected void initButtonsListeners() {
	View buyButton = findViewById(R.id.AF_issueBuyButton);
	View downloadButton = findViewById(R.id.AF_issueDownloadButton);
	View readButton = findViewById(R.id.AF_issueReadButton);
	View readBGButton = findViewById(R.id.AF_issueProgressReadButton);
	View cancelDownloadButton = findViewById(R.id.AF_issueCancelDownloadButton);
	View deleteButton = findViewById(R.id.AF_issueDeleteContentButton);
	View progressDownloadButton = findViewById(R.id.AF_issueProgressDownloadButton);

	if (buyButton != null) {
	    buyButton.setOnClickListener(this);
	}
	if (downloadButton != null) {
	    downloadButton.setOnClickListener(this);
	}
	if (readButton != null) {
	    readButton.setOnClickListener(this);
	}

	if (readBGButton != null) {
	    readBGButton.setOnClickListener(this);
	}

	if (cancelDownloadButton != null) {
	    cancelDownloadButton.setOnClickListener(this);
	}

	if (deleteButton != null) {
	    deleteButton.setOnClickListener(this);
	}
	if (progressDownloadButton != null) {
	    progressDownloadButton.setOnClickListener(this);
	}
	setOnClickListener(this);
    }

    /**
     * Both read buttons map to onReadButtonClicked, and both download buttons map to
     * onDownloadButtonClicked. For example, a tap on the progress download button reports a
     * download request for _issue.
     */
    @Override
    public void onClick(View v) {
	if (v.getId() == R.id.AF_issueBuyButton) {
	    _issueActionListener.onBuyButtonClicked(_panelView, _issue);
	} else if (v.getId() == R.id.AF_issueReadButton) {
	    _issueActionListener.onReadButtonClicked(_panelView, _issue);
	} else if (v.getId() == R.id.AF_issueProgressReadButton) {
	    _issueActionListener.onReadButtonClicked(_panelView, _issue);
	} else if (v.getId() == R.id.AF_issueDownloadButton) {
	    _issueActionListener.onDownloadButtonClicked(_panelView, _issue);
	} else if (v.getId() == R.id.AF_issueCancelDownloadButton) {
	    _issueActionListener.onDownloadCancelButtonClicked(_panelView, _issue);
	} else if (v.getId() == R.id.AF_issueDeleteContentButton) {
	    _issueActionListener.onDeleteButtonClicked(_panelView, _issue);
	} else if (v.getId() == R.id.AF_issueProgressDownloadButton) {
	    _issueActionListener.onDownloadButtonClicked(_panelView, _issue);
	} else {
	    // Any other id, including the card's own, is reported as a background click with the card
	    // as the view.
	    _issueActionListener.onBackgroundClicked(this, _issue);
	}
    }

    /**
     * Same MULTIPLY tint as the panel applies, here on the card's own download and dual bars.
     */
    protected void updateUI() {
	int overlayColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);

	if (_downloadProgressView != null && _downloadProgressView.getProgressDrawable() != null)
	    _downloadProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);

	if (_dualProgressView != null && _dualProgressView.getProgressDrawable() != null)
	    _dualProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);

    }

    /**
     * Update model information independently from view initialization. It
     * should be called while binding data on the view.
     * 
     * @param issue
     */
    @SuppressLint("NewApi")
    protected void updateModel(IssueKiosk issue) {
	// Stored first because getFormatedDate and onClick read _issue rather than the parameter.
	_issue = issue;
	if (_titleView != null) {
	    _titleView.setText(_issue.getName());
	}
	if (_dateView != null) {
	    _dateView.setText(getFormatedDate());
	}

	// The subclass's cover size feeds both the cover ID and the URL, so one issue can have a
	// distinct cached cover per size.
	Point sourceSize = getCoverSize();

	String coverID = CoverManager.getInstance(getContext()).getCoverID(_issue, sourceSize);

	// True only when CoverManager holds no URL for this ID yet; the flag is passed on to the async
	// image load.
	boolean cacheOverHttp = false;
	if (!CoverManager.getInstance(getContext()).containsCoverURL(coverID)) {
	    cacheOverHttp = true;
	}

	String coverURL = CoverManager.getInstance(getContext()).getCoverURL(_issue, sourceSize, coverID);

	if (_coverView != null) {
	    // The default image is shown at once and stays until the async load for the new URL
	    // finishes.
	    _coverView.showDefaultImageWithoutAnimation();
	    _coverView.getAsyncImageView().setUrl(coverURL, coverID, cacheOverHttp);
	}

	if (_synopsisView != null) {
	    _synopsisView.setText(issue.getDescription());
	}

	if (_panelView != null) {
	    _panelView.updateModel(issue);
	}

	// Progress is out of 100, and -1 switches the bar to indeterminate: for example, 45 shows
	// 45/100, while -1 shows an indeterminate animation.
	if (_downloadProgressView != null) {
	    _downloadProgressView.setMax(100);
	    _downloadProgressView.setProgress(issue.getGlobalDownloadProgress());
	    _downloadProgressView.setIndeterminate(issue.getGlobalDownloadProgress() == -1);
	}
	// The card ignores clicks while a download cancellation is in progress.
	setClickable(!issue.isDownloadCancelling());

	// The dual bar is shown only once a download has started. setAlpha needs API level 11, hence
	// the SDK check.
	if (_dualProgressView != null) {

	    if (issue.isDownloadStarted()) {
		_dualProgressView.setVisibility(View.VISIBLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    if (issue.isDownloading() || issue.isExtracting()) {
			_dualProgressView.setAlpha(VIEW_ENABLE_ALPHA);
		    } else {
			_dualProgressView.setAlpha(VIEW_DISABLE_ALPHA);
		    }
		}
	    } else {
		_dualProgressView.setVisibility(View.INVISIBLE);
	    }

	    _dualProgressView.setMax(100);
	    _dualProgressView.setIndeterminate(issue.getGlobalDownloadProgress() == -1);
	    _dualProgressView.setProgress(issue.getGlobalDownloadProgress());
	}
    }

    /**
     * Formats the publication date with the resource pattern and capitalizes the first letter;
     * SimpleDateFormat.format throws on a null date.
     */
    protected String getFormatedDate() {
	Date date = _issue.getPublicationDate();
	return StringUtils.capitalizeFirstLetter(_dateFormat.format(date));
    }

    /**
     * Called only on the path that builds views in code, and must assign _panelView.
     */
    protected abstract void buildPanelView();

    /**
     * Return the size of the cover for this view.
     * 
     * @return a Point with width and height.
     */
    protected abstract Point getCoverSize();

    /**
     * Button callbacks receive the action panel as the view, while onBackgroundClicked receives
     * the card itself.
     */
    public static interface IssueActionListener {

	public void onReadButtonClicked(View view, IssueKiosk issue);

	public void onBuyButtonClicked(View view, IssueKiosk issue);

	public void onDownloadButtonClicked(View view, IssueKiosk issue);

	public void onDeleteButtonClicked(View view, IssueKiosk issue);

	public void onDownloadCancelButtonClicked(View view, IssueKiosk issue);

	public void onBackgroundClicked(View view, IssueKiosk issue);
    }
}

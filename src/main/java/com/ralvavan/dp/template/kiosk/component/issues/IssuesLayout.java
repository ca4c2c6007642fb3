package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.bibliotecanacional.ebooks.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout used to display a list of KioskIssue. Allows to show a list, grid or detailed list/grid and provides the associated
 * button to switch display mode.
 * 
 */
public class IssuesLayout extends LinearLayout
{
	private FrameLayout _rootLayoutIssues;
	
	private ListIssueViewSwitcher _contentViewSwitcher;

	/**
	 * The same list instance is handed to the content switcher. updateIssues only clears and
	 * refills it and never reassigns it.
	 */
	private List<Issue> _displayedIssues;	
	
	private KioskIssuesController.SectionType _sectionType;
	
	private DisplayModeButton _displayModeButton;
	
	private ErrorView _errorView;
	
	private KioskController _kioskController;
	
	private TextView _textView;
	
	private LinearLayout _messageContainer;
	
	private LinearLayout _spinnerContainer;
	
	/**
	 * While this is true, showContent does nothing, so the spinner stays on screen. It is set by
	 * showSpinner and cleared only by disableSpinner.
	 */
	private boolean _isSpinnerEnable;
	
	
	/**
	 * Constructor
	 * @param context the context
	 * @param kioskController the KioskController
	 * @param sectionType the type of section to display
	 */
	public IssuesLayout(Context context, KioskController kioskController, KioskIssuesController.SectionType sectionType)
	{
		super(context);

		// The controller
        _kioskController = kioskController;
		_isSpinnerEnable = false;
		_sectionType = sectionType;

		// Build the UI elements
		buildUI();						
	}
	
	/**
	 * Build the UI Components of the Layout
	 */
	private void buildUI()
	{		
		//no bg for the content
		setBackgroundColor(Color.TRANSPARENT);
		
		// This list must exist before the switcher is built, because the switcher receives this
		// instance.
		_displayedIssues = new ArrayList<Issue>();
		
		_rootLayoutIssues = new FrameLayout(getContext());
		// A weight of 1 makes this container fill the space left in this LinearLayout.
		_rootLayoutIssues.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        //no bg for the content
        _rootLayoutIssues.setBackgroundColor(Color.TRANSPARENT);

		// The display mode button
		_displayModeButton = new DisplayModeButton(getContext());
		_displayModeButton.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, KioskActionTab.ITEM_HEIGHT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

		// The content switcher wrapper
		FrameLayout layoutIssues = new FrameLayout(getContext());
		layoutIssues.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        //no bg for the content
        layoutIssues.setBackgroundColor(Color.TRANSPARENT);


		// The content switcher
		_contentViewSwitcher = new ListIssueViewSwitcher(getContext(), _displayedIssues, _kioskController, _sectionType);
		_contentViewSwitcher.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        //no bg for the content
        _contentViewSwitcher.setBackgroundColor(Color.TRANSPARENT);
		
		// The ErrorView
		_errorView = new ErrorView(getContext());
		FrameLayout.LayoutParams errorViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Pixels.convertDipsToPixels(getContext(),46));
		errorViewParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// Places the error view below the display mode button: the button height plus a 6 dp gap.
		errorViewParams.topMargin = KioskActionTab.ITEM_HEIGHT + Pixels.convertDipsToPixels(getContext(),6);
		_errorView.setLayoutParams(errorViewParams);
		
		// Building up the content
		layoutIssues.addView(_contentViewSwitcher);
        // Added after the switcher so the error view draws on top of it in the FrameLayout.
        layoutIssues.addView(_errorView);
		_rootLayoutIssues.addView(layoutIssues);
		// The button is added last so it draws above the issues.
		_rootLayoutIssues.addView(_displayModeButton);
		// Starts hidden; it appears only through showError.
		_errorView.getAnimatedLayoutController().hideWithoutAnimation();
		
		_messageContainer = new LinearLayout(getContext());
		_messageContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		_messageContainer.setGravity(Gravity.CENTER);

		_textView = new TextView(getContext());
        int textViewWidth = LayoutParams.MATCH_PARENT;
        // Phones use the full width, while other devices get a fixed 450 dp text block.
        if(DeviceUtils.getDeviceType(getContext()) != DeviceUtils.DeviceType.PHONE)
        {
            textViewWidth = Pixels.convertDipsToPixels(getContext(), 450);
        }
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(textViewWidth, LayoutParams.WRAP_CONTENT);
        int margin = Pixels.convertDipsToPixels(getContext(), 30);
        textViewParams.setMargins(margin, margin, margin, margin);
		_textView.setLayoutParams(textViewParams);
		_textView.setTextSize(20);
		_textView.setTypeface(Typeface.DEFAULT_BOLD);
		_textView.setTextColor(getResources().getColor(R.color.afdptek_public_text_issue));
		_textView.setGravity(Gravity.CENTER);
        _textView.setBackgroundResource(R.drawable.library_text_background);
        _textView.setPadding(margin,margin,margin,margin);

		_messageContainer.addView(_textView);

		_spinnerContainer = new LinearLayout(getContext());
		_spinnerContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		_spinnerContainer.setGravity(Gravity.CENTER);
		ProgressBar spinner = new ProgressBar(getContext());
		spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		_spinnerContainer.addView(spinner);

        // At first only the spinner is attached. The first showContent then swaps to the issues if
        // any exist, or to the empty message otherwise.
        addView(_spinnerContainer);
		

		
		updateDisplayModeButton();
	}

	/**
	 * Set the message to display when the list is empty
	 * @param message the message
	 */
	public void setEmptyMessage(String message)
	{
		_textView.setText(message);
	}

	/**
	 * Update the IssuesLayout with a list of issues. The IssuesLayout is refreshed
	 * @param issues the issues to display
	 */
	public void updateIssues(List<? extends Issue> issues)
	{		
		_displayedIssues.clear();
		_displayedIssues.addAll(issues);
		_contentViewSwitcher.notifyDataSetChange(-1);
		showContent();
	}
	
	/**
	 * Update the whole UI
	 */
	public void updateUI()
	{
		_contentViewSwitcher.notifyDataSetChange(-1);
		showContent();
	}
	
	/**
	 * Show either the list or the message
	 */
	public void showContent()
	{	
		// Views are swapped only when the current mode differs from the target. An empty list
		// shows the message, and a non-empty list replaces the message or spinner with the
		// content.
		if(_isSpinnerEnable == true) return;
		if (_displayedIssues.size() == 0 && !isEmptyMessageShowed())
		{
			showEmptyMessage();
		}
		else if(_displayedIssues.size() > 0 && (isEmptyMessageShowed() || isSpinnerShowed()))
		{
			showIssuesContent();
		}
	}

	
	public void disableSpinner()
	{
		// This does not detach the spinner. Call showContent afterwards to replace it.
		_isSpinnerEnable = false;
	}
	
	/**
	 * Show spinner
	 */
	public void showSpinner()
	{
		_isSpinnerEnable = true;
		// Each mode removes all children first, so exactly one of the three containers is attached
		// at a time.
		removeAllViews();
		addView(_spinnerContainer);
	}

	/**
	 * Show the empty message 
	 */
	private void showEmptyMessage()
	{
		removeAllViews();
		addView(_messageContainer);
	}

	/**
	 * Show the issues
	 */
	private void showIssuesContent()
	{
		removeAllViews();
		addView(_rootLayoutIssues);
	}	

	
	/**
	 * @return true if the content is displayed
	 */
	public boolean isIssuesContentShowed()
	{
		// A mode is detected by whether its container currently has a parent.
		return (_rootLayoutIssues.getParent() != null);
	}

	/**
	 * @return true if the empty message is displayed
	 */
	public boolean isEmptyMessageShowed()
	{
		return (_messageContainer.getParent() != null);
	}
	
	public boolean isSpinnerShowed()
	{
		return (_spinnerContainer.getParent() != null);
	}
	
	
	/**
	 * Change the display mode of the IssuesLayout
	 * @param id the new display mode associated to the button
	 */
	public void changeDisplayMode(int id)
	{
		_contentViewSwitcher.showId(id);		
	}
	
	/**
	 * Show the error on screen
	 * @param error the error to display, see {@link com.ralvavan.dp.template.kiosk.widget.ErrorView.ErrorKioskType}
	 */
	public void showError(ErrorView.ErrorKioskType error)
	{
		_errorView.addErrorType(error);
	}
	
	/**
	 * Hide the error from the screen
	 * @param error the error to hide, see {@link com.ralvavan.dp.template.kiosk.widget.ErrorView.ErrorKioskType}
	 */
	public void hideError(ErrorView.ErrorKioskType error)
	{
		_errorView.removeErrorType(error);
	}	

	
	/**
	 * Enable/Disable the animation of the Error Layout
	 * @param enable true to enable the animation, false to disable it
	 */
	public void setAnimationErrorView(boolean enable)
	{
		_errorView.setAnimationEnable(enable);
	}
	
	/**
	 * Update the DisplayModeButton depending on the context of the IssuesLayout
	 */
	protected void updateDisplayModeButton()
	{
		_displayModeButton.setEnableDisplayMode(true);
	}
	
	/**
	 * @return the DisplayModeButton
	 */
	public DisplayModeButton getDisplayModeButton()
	{
		return _displayModeButton;
	}
}

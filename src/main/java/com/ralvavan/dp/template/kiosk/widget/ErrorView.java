/*
 * Banner that shows one kiosk error at a time and slides in or out through the animated layout
 * controller. Errors are kept in a list with the most recently added first, and every add or
 * remove calls refresh, which shows the text of the first error or hides the banner when the list
 * is empty.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.animatedlayout.AnimatedLinearLayout;
import com.bibliotecanacional.ebooks.android.R;

import java.util.ArrayList;
import java.util.List;

public class ErrorView extends AnimatedLinearLayout {

	public static enum ErrorKioskType {
		INTERNET_UNVAILABLE, SDCARD_UNVAILABLE;
	}

	/**
	 * Most recent error first, with no duplicates; only the first entry is displayed.
	 */
	private List<ErrorKioskType> _errors;
	private TextView _errorTextView;

	private boolean _isAnimated;

	public ErrorView(Context context) {
		super(context);
		_errors = new ArrayList<ErrorView.ErrorKioskType>();
		_isAnimated = true;
		buildUI();
	}

	protected void buildUI() {
		int paddingLR = Pixels.convertDipsToPixels(getContext(), 8);
		setBackgroundResource(R.drawable.afdptek_issues_label_error);
		setPadding(paddingLR, 0, paddingLR, 0);

		_errorTextView = new TextView(getContext());
		_errorTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_errorTextView.setGravity(Gravity.CENTER);
		_errorTextView.setTextSize(16);
		_errorTextView.setTypeface(Typeface.DEFAULT_BOLD);
		_errorTextView.setTextColor(Color.WHITE);

		addView(_errorTextView);
	}

	/**
	 * Enable or disable showing/hidding animation
	 * @param isEnable
	 */
	public void setAnimationEnable (boolean isEnable) {
		_isAnimated = isEnable;
	}

	/**
	 * An error whose text is empty neither shows nor hides the banner, so it keeps its current
	 * state.
	 */
	protected void refresh() {

		if (_errors.size() > 0) {
			String result = getText(_errors.get(0));

			if (!StringUtils.isNullOrEmpty(result)) {
				_errorTextView.setText(result);

				if (_isAnimated) {
					getAnimatedLayoutController().show();
				} else {
					getAnimatedLayoutController().showWithoutAnimation();
				}
			}
		} else {
			if (_isAnimated) {
				getAnimatedLayoutController().hide();
			} else {
				getAnimatedLayoutController().hideWithoutAnimation();
			}
		}
	}

	/**
	 * An error that is already listed is ignored and causes no refresh; a new one goes to the
	 * front, so it becomes the visible message.
	 */
	public void addErrorType(ErrorKioskType errorType) {
		if (!_errors.contains(errorType)) {
			_errors.add(0, errorType);
			refresh();
		}
	}

	/**
	 * Removing the shown error reveals the next most recent one, and removing the last hides the
	 * banner; refresh runs even if the type was not listed.
	 */
	public void removeErrorType(ErrorKioskType errorType) {
		_errors.remove(errorType);
		refresh();
	}

	/**
	 * Returns an empty string for a type with no text, which refresh treats as nothing to show.
	 */
	protected String getText(ErrorKioskType errorType) {
		String result = "";

		if (errorType == ErrorKioskType.INTERNET_UNVAILABLE) {
			result = getResources().getString(R.string.afdptek_warning_label_internet);
		} else if (errorType == ErrorKioskType.SDCARD_UNVAILABLE) {
			result = getResources().getString(R.string.afdptek_warning_label_sdcard);
		}

		return result;
	}

}

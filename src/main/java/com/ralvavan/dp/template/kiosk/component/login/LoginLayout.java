/*
 * Builds a kiosk account screen that switches between a login form and a linked-account panel,
 * with an embedded web view for account pages. The constructor inflates the layout and runs the
 * build steps. Those steps look up child views, read string resources that act as feature switches
 * and URLs, and wire listeners that pass user actions to the supplied
 * KioskLoginAccountLayoutListener. The owner then controls what is shown through refreshUI,
 * displayCancelButton and displayFormError. The create-account, forgot-password and
 * change-password controls load a URL into the web view and slide the ViewSwitcher forward, and
 * the web view's back button slides it back.
 */
package com.ralvavan.dp.template.kiosk.component.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.utils.ColorUtils;
import com.ralvavan.utils.ViewUtils;
import com.bibliotecanacional.ebooks.android.R;

/**
 * Lint's ViewConstructor check is silenced because the only constructor also takes a listener, so
 * this view has to be created in code rather than inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class LoginLayout extends LinearLayout
{
	// URL
	private static String sCreateAccountUrl;
	/**
	 * These static URL and support-mail strings are rewritten from resources on every buildUI
	 * call, so all instances share the values read by the most recently built one. The click
	 * handlers read them later, at click time.
	 */
	private static String sForgetPasswordUrl;
	private static String sChangePasswordUrl;
	private static String sSupportEmail;
	private static String sSupportEmailSubject;

	/**
	 * Flips between the account panels and the web view. The link handlers call showNext after
	 * loading a URL, and the web view's back button calls showPrevious.
	 */
	private ViewSwitcher _viewSwitcher = null;

	// Create account
	private LinearLayout _createAccountLayout = null;
	private Button _createAccountButton = null;

	// Restore
	private LinearLayout _restoreLayout = null;
	private TextView _restoreText = null;
	private TextView _restoreHelpText = null;
	private Button _restoreButton = null;

	// Help
	private LinearLayout _helpLayout = null;
	private TextView _helpTextView = null;

	// Login
	private LinearLayout _loginLayout = null;
	private EditText _loginEditText = null;
	private EditText _passwordEditText = null;
	private Button _cancelButton = null;
	private Button _linkButton = null;
	private CheckBox _rememberMeCheckBox = null;
	private TextView _rememberMeLabelTextView = null;
	private TextView _errorTextView = null;
	private TextView _passwordForgotTextView = null;

	// Linked
	private LinearLayout _linkedLayout = null;
	private TextView _linkedLoginTextView = null;
	private TextView _changePasswordTextView = null;
	private Button _unlinkButton = null;

	// WebView
	private WebView _webview = null;
	private Button _webviewBackButton = null;
	private ProgressBar _webviewProgressBar;

	// Footer
	private TextView _privacyNoticeTextView = null;
	private TextView _needHelpTextView = null;

	// Listener
	private KioskLoginAccountLayoutListener _kioskLoginAccountLayoutListener = null;

	/**
	 * The listener is stored before buildUI runs, and the handlers wired there read this field
	 * each time they fire.
	 */
	public LoginLayout(Context context, KioskLoginAccountLayoutListener kioskLoginAccountLayoutListener)
	{
		super(context);

		_kioskLoginAccountLayoutListener = kioskLoginAccountLayoutListener;

		buildUI();
	}

	private void buildUI()
	{
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the inflated views become children of this LinearLayout,
		// which is why the findViewById calls on this view below can find them.
		layoutInflater.inflate(R.layout.login_layout, this, true);

		// The URL and mail strings are read before the build steps because buildFooterLayout reads
		// sSupportEmail and sSupportEmailSubject.
		sCreateAccountUrl = getResources().getString(R.string.afdptek_public_login_create_account_url);
		sForgetPasswordUrl = getResources().getString(R.string.afdptek_public_login_forgot_password_url);
		sChangePasswordUrl = getResources().getString(R.string.afdptek_public_login_change_password_url);
		sSupportEmail = getResources().getString(R.string.afdptek_public_support_email);
		sSupportEmailSubject = getResources().getString(R.string.afdptek_public_support_email_subject);

		// Each build step only looks up and configures its own section. setButtonsListeners runs
		// last because it attaches handlers to views found by all of these steps and by the web
		// view lookups.
		buildRestoreLayout();
		buildLoginLayout();
		buildLinkedLayout();
		buildCreateAccountLayout();
		buildHelpLayout();
		buildFooterLayout();

		_viewSwitcher = (ViewSwitcher) findViewById(R.id.afdptek_account_layout_viewswitcher);

		_webviewBackButton = (Button) findViewById(R.id.afdptek_account_layout_webview_back_button);
		_webview = (WebView) findViewById(R.id.afdptek_account_layout_webview);
		_webviewProgressBar = (ProgressBar) findViewById(R.id.afdptek_account_layout_webview_progressbar);
		_webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading the URL here and returning true keeps every followed link inside this
				// web view instead of passing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The progress bar is shown from page start to page finish, so it covers each
				// navigation, including links followed inside the page.
				_webviewProgressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				_webviewProgressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
		});

		setButtonsListeners();
	}

	private void buildRestoreLayout()
	{
		_restoreLayout = (LinearLayout) findViewById(R.id.afdptek_account_layout_restore_layout);
		_restoreText = (TextView) findViewById(R.id.afdptek_account_layout_restore_textview);
		_restoreHelpText = (TextView) findViewById(R.id.afdptek_account_layout_restore_help_textview);
		_restoreButton = (Button) findViewById(R.id.afdptek_account_layout_restore_button);

		// The help text stays only when the resource is exactly "true"; any other value hides it
		// with GONE.
		if (!getContext().getResources().getString(R.string.afdptek_public_restore_help_info).equals("true"))
		{
			_restoreHelpText.setVisibility(GONE);
		}

		// When the controller reports that restoring is unsupported, the whole restore section is
		// removed. Otherwise its message is formatted with the store's display name as the format
		// argument.
		if (!KioskKitController.getInstance(getContext()).canRestoreInAppTransactions())
		{
			_restoreLayout.setVisibility(GONE);
		}
		else
		{
			String restoreMessage = getContext().getResources().getString(R.string.afdptek_restore_purchases_and_subscriptions_related_to_your_Google_play_account,
					KioskKitController.getInstance(getContext()).getInAppStoreDisplayName());
			_restoreText.setText(restoreMessage);
		}
	}

	private void buildLoginLayout()
	{
		_loginLayout = (LinearLayout) findViewById(R.id.afdptek_account_layout_login_layout);
		_loginEditText = (EditText) findViewById(R.id.afdptek_account_layout_login_edit);
		_passwordEditText = (EditText) findViewById(R.id.afdptek_account_layout_pwd_edit);
		_cancelButton = (Button) findViewById(R.id.afdptek_account_layout_cancel_button);
		_linkButton = (Button) findViewById(R.id.afdptek_account_layout_link_button);
		_errorTextView = (TextView)findViewById(R.id.afdptek_account_layout_connection_error);
		_rememberMeCheckBox = (CheckBox) findViewById(R.id.afdptek_account_layout_remember_me_checkbox);
		_rememberMeLabelTextView = (TextView)findViewById(R.id.afdptek_account_layout_remember_me_label_textview);
		_passwordForgotTextView = (TextView) findViewById(R.id.afdptek_account_layout_password_forgot_textview);

		// INVISIBLE rather than GONE keeps the error line's space reserved, so a later
		// displayFormError(true, ...) shows the message without shifting the form.
		_errorTextView.setVisibility(View.INVISIBLE);

		// The login field's hint is replaced by the generic login label unless mail checking is
		// switched on with "true".
		if (!getResources().getString(R.string.afdptek_public_login_check_mail).contentEquals("true"))
		{
			_loginEditText.setHint(R.string.afdptek_login_field_login);
		}

		// The forgot-password link is removed when its URL resource is blank.
		if (getResources().getString(R.string.afdptek_public_login_forgot_password_url).contentEquals(""))
		{
			_passwordForgotTextView.setVisibility(GONE);
		}

		// Hiding with INVISIBLE keeps the row's space, so the layout looks the same whether or not
		// remember-me is enabled.
		if (!getResources().getString(R.string.afdptek_public_login_remember_me_checkbox_enable).contentEquals("true"))
		{
			_rememberMeCheckBox.setVisibility(INVISIBLE);
			_rememberMeLabelTextView.setVisibility(INVISIBLE);
		}

		// Editext style
		ViewUtils.setBackgroundDrawable(_loginEditText, createEditTextBackgroundDrawable());
		// Submitting from the keyboard in the password field has the same effect as pressing the
		// link button.
		_passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Accepts the search or done action, or a hardware Enter key-down. The event can
				// be null for plain IME actions, hence the null check before it is read. Other
				// keys and key-up events return false, so their default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					String login = _loginEditText.getText().toString();
					String password = _passwordEditText.getText().toString();
					_kioskLoginAccountLayoutListener.onLoginFormValidated(login, password);
					handled = true;
				}
				return handled;
			}
		});

		// The field is masked in code with a PasswordTransformationMethod, and its typeface is set
		// to the default font.
		_passwordEditText.setTypeface(Typeface.DEFAULT);
		_passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

		// Editext style
		ViewUtils.setBackgroundDrawable(_passwordEditText, createEditTextBackgroundDrawable());

		_rememberMeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (null != _kioskLoginAccountLayoutListener)
					_kioskLoginAccountLayoutListener.onRememberMeCheckBoxValueChanged(isChecked);
			}
		});

		// The checked image is tinted with the links color; see createCheckBoxDrawable.
		_rememberMeCheckBox.setButtonDrawable(createCheckBoxDrawable());
		boolean persistent = KioskKitController.getInstance(getContext()).isUserDataPersistent();
		// This runs after the listener is attached, so a change of state fires it during
		// construction. If persistent is true, the box goes from its default unchecked state to
		// checked and onRememberMeCheckBoxValueChanged(true) is called. If persistent is false,
		// nothing changes and no call is made.
		_rememberMeCheckBox.setChecked(persistent);

		// The HTML anchor only styles the text as a link, since no LinkMovementMethod is set. A
		// tap reaches the click listener from setButtonsListeners, which opens sForgetPasswordUrl
		// in the embedded web view.
		Spanned result =  Html.fromHtml("<a href=\'" + getResources().getString(R.string.afdptek_public_login_forgot_password_url) + "\'>" + getResources().getString(com.ralvavan.stats.R.string.lose_password) + "</a>");
		_passwordForgotTextView.setText(result);
	}

	private void buildLinkedLayout()
	{
		_linkedLayout = (LinearLayout) findViewById(R.id.afdptek_account_layout_linked_layout);
		_unlinkButton = (Button) findViewById(R.id.afdptek_account_layout_unlink_button);
		_linkedLoginTextView = (TextView) findViewById(R.id.afdptek_account_layout_linked_login);
		_changePasswordTextView = (TextView) findViewById(R.id.afdptek_account_layout_linked_change_password_textview);

		// When the change-password URL is blank the link is hidden with INVISIBLE, so its space
		// stays in the linked panel.
		if (getResources().getString(R.string.afdptek_public_login_change_password_url).contentEquals(""))
		{
			_changePasswordTextView.setVisibility(INVISIBLE);
		}

		// As with the forgot-password link, the anchor only styles the text, and taps go to the
		// click listener that loads the URL with the login substituted.
		Spanned result =  Html.fromHtml("<a href=\'" + getResources().getString(R.string.afdptek_public_login_change_password_url) + "\'>" + getResources().getString(com.ralvavan.stats.R.string.change_password) + "</a>");
		_changePasswordTextView.setText(result);
	}

	private void buildCreateAccountLayout()
	{
		_createAccountLayout = (LinearLayout) findViewById(R.id.afdptek_account_layout_create_account_layout);
		_createAccountButton = (Button) findViewById(R.id.afdptek_account_layout_create_account_button);

		// The section starts hidden unless the resource is "true"; refreshUI checks the same
		// resource again.
		if (!getResources().getString(R.string.afdptek_public_login_allow_account_creation).contentEquals("true"))
		{
			_createAccountLayout.setVisibility(GONE);
		}

	}

	private void buildHelpLayout()
	{
		_helpLayout = (LinearLayout) findViewById(R.id.afdptek_account_layout_help_layout);
		_helpTextView = (TextView) findViewById(R.id.afdptek_account_layout_help_main_text);
		String label = getResources().getString(R.string.afdptek_public_login_main_text);
		// With an empty label, the text from the layout is kept with its own style. Only a
		// configured label is applied, and it is shown in bold.
		if (!label.contentEquals(""))
		{
			_helpTextView.setTypeface(null, Typeface.BOLD);
			_helpTextView.setText(label);
		}
	}

	private void buildFooterLayout()
	{
		_privacyNoticeTextView = (TextView) findViewById(R.id.afdptek_account_layout_privacy_notice);
		_needHelpTextView = (TextView) findViewById(R.id.afdptek_account_layout_need_help_textview);
		
		String legalLink = getResources().getString(R.string.afdptek_public_login_legal_page_url);

		// The privacy notice is removed when the URL is empty or URLUtil.isValidUrl rejects it.
		if (legalLink.contentEquals("") || !URLUtil.isValidUrl(legalLink))
		{
            _privacyNoticeTextView.setVisibility(GONE);
		} 
		else
		{
			// Gestion du lien cliquable et du soulignement en HTML
			String final_url = "<a href=\"" + legalLink + "\" >" + getResources().getString(R.string.privacy_notice) + "</a>";
			
			_privacyNoticeTextView.setText(Html.fromHtml(final_url));
			// LinkMovementMethod makes the anchor tappable, so this link opens through the
			// system's URL handling rather than in the embedded web view.
			_privacyNoticeTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// The help link is removed when no support address is configured.
		if (sSupportEmail.contentEquals(""))
		{
			_needHelpTextView.setVisibility(GONE);
		}
		else
		{
			// Gestion du lien cliquable et du soulignement en HTML
			String final_url = "<a href=\"mailto:" + sSupportEmail + "?subject=" + sSupportEmailSubject + "\" >" + getResources().getString(R.string.need_help) + "</a>";
			
			// The subject resource is inserted into the mailto URI as it is after "?subject=", and
			// tapping the link hands the URI to the system through LinkMovementMethod.
			_needHelpTextView.setText(Html.fromHtml(final_url));
			_needHelpTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * The checked state gets a copy of the checked image tinted with the links color. The
	 * unchecked image is mutated so that its state is not shared with other uses of the same
	 * resource.
	 */
	private Drawable createCheckBoxDrawable()
	{
		int checkboxColor = getResources().getColor(R.color.afdptek_public_login_links_color);

		Drawable checkboxChecked = ColorUtils.forceColorFilter(getContext(), checkboxColor, R.drawable.afdptek_login_checkbox_checked);
		Drawable checkboxUnchecked = getResources().getDrawable(R.drawable.afdptek_login_checkbox_unchecked).mutate();

		StateListDrawable selector = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, and the empty set matches
		// everything. It therefore has to be added last, or the checked image would never show.
		selector.addState(new int[] { android.R.attr.state_checked }, checkboxChecked);
		selector.addState(new int[] {}, checkboxUnchecked);

		return selector;
	}

	/**
	 * Builds the field background from one image tinted twice: the focused color while the field
	 * has focus, and the default color otherwise. As in createCheckBoxDrawable, the empty state
	 * set comes last as the fallback.
	 */
	private Drawable createEditTextBackgroundDrawable()
	{
		int focusedColor = getResources().getColor(R.color.afdptek_public_login_edittext_focused_color);
		int defaultColor = getResources().getColor(R.color.afdptek_public_login_edittext_default_color);

		Drawable editTextFocused = ColorUtils.forceColorFilter(getContext(), focusedColor, R.drawable.afdptek_login_textedit);
		Drawable editTextUnfocused = ColorUtils.forceColorFilter(getContext(), defaultColor, R.drawable.afdptek_login_textedit);

		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_focused }, editTextFocused);
		selector.addState(new int[] {}, editTextUnfocused);

		return selector;
	}

	private void setButtonsListeners()
	{
		_webviewBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Right-push animations mirror the left-push animations used when the web view
				// opens, so going back looks like the reverse of that transition.
				_viewSwitcher.setInAnimation(getContext(), R.anim.push_right_in);
				_viewSwitcher.setOutAnimation(getContext(), R.anim.push_right_out);
				_viewSwitcher.showPrevious();
			}
		});

		// The restore, unlink and remember-me handlers check for a null listener before calling
		// it.
		_restoreButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (null != _kioskLoginAccountLayoutListener)
				{
					_kioskLoginAccountLayoutListener.onRestoreButtonClicked();
				}
			}
		});

		_cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				_kioskLoginAccountLayoutListener.onCancelButtonClicked();
			}
		});

		// Reads both fields at click time and passes the raw text, even if empty, to the same
		// callback used for keyboard submission.
		_linkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				String login = _loginEditText.getText().toString();
				String password = _passwordEditText.getText().toString();
				_kioskLoginAccountLayoutListener.onLoginFormValidated(login, password);
			}
		});

		_unlinkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (null != _kioskLoginAccountLayoutListener)
				{
					_kioskLoginAccountLayoutListener.onUnlinkButtonClicked();
				}
			}
		});

		_passwordForgotTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The URL is loaded before the switch, so the web view's progress bar is already
				// showing as the web view slides in.
				_webview.loadUrl(sForgetPasswordUrl);

				_viewSwitcher.setInAnimation(getContext(), R.anim.push_left_in);
				_viewSwitcher.setOutAnimation(getContext(), R.anim.push_left_out);
				_viewSwitcher.showNext();
			}
		});

		_changePasswordTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Update URL with the login field content
				String login = _loginEditText.getText().toString();
				// The "_mail_" token is replaced with the login field text, URL-encoded. For
				// example, a URL ending in "user=_mail_" with login "ana+1@x" loads a URL ending in
				// "user=ana%2B1%40x".
				_webview.loadUrl(sChangePasswordUrl.replace("_mail_", Uri.encode(login)));

				_viewSwitcher.setInAnimation(getContext(), R.anim.push_left_in);
				_viewSwitcher.setOutAnimation(getContext(), R.anim.push_left_out);
				_viewSwitcher.showNext();
			}
		});

		_createAccountButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Like the other web links, this loads the static URL first and then slides the
				// web view in from the right.
				_webview.loadUrl(sCreateAccountUrl);

				_viewSwitcher.setInAnimation(getContext(), R.anim.push_left_in);
				_viewSwitcher.setOutAnimation(getContext(), R.anim.push_left_out);
				_viewSwitcher.showNext();
			}
		});
	}

	/**
	 * To call to refresh the kiosk interface
	 * 
	 * @param online
	 *            Boolean corresponding to the server check (isOnline)
	 * @param isLinked
	 *            Boolean corresponding to the linking status
	 * @param interfaceEnable
	 *            Boolean corresponding to interface enable/disable state
	 */
	public void refreshUI(boolean online, boolean isLinked, boolean interfaceEnable)
	{
		// A linked account shows only the linked panel with the login from the controller, and
		// hides help, create-account and the login form.
		if (isLinked)
		{
			_linkedLoginTextView.setText(KioskKitController.getInstance(getContext()).getLinkedLogin());
			_helpLayout.setVisibility(View.GONE);
			_createAccountLayout.setVisibility(View.GONE);
			_linkedLayout.setVisibility(View.VISIBLE);
			_loginLayout.setVisibility(View.GONE);
		}
		else
		{
			// In the unlinked case the create-account section is only ever made visible here,
			// never hidden. When the resource is not "true", it stays hidden from
			// buildCreateAccountLayout or from an earlier linked refresh.
			if (getResources().getString(R.string.afdptek_public_login_allow_account_creation).contentEquals("true"))
			{
				_createAccountLayout.setVisibility(View.VISIBLE);
			}
			_helpLayout.setVisibility(View.VISIBLE);
			_linkedLayout.setVisibility(View.GONE);
			_loginLayout.setVisibility(View.VISIBLE);
		}

		// Each of these six action controls is enabled only when both flags are true. For example,
		// online true with interfaceEnable false disables all six. The cancel button, input fields
		// and checkbox are not changed here.
		_linkButton.setEnabled(interfaceEnable && online);
		_restoreButton.setEnabled(interfaceEnable && online);
		_createAccountButton.setEnabled(interfaceEnable && online);
		_changePasswordTextView.setEnabled(interfaceEnable && online);
		_passwordForgotTextView.setEnabled(interfaceEnable && online);
		_unlinkButton.setEnabled(interfaceEnable && online);
	}

	/**
	 * To call to show/hide the cancel button
	 * 
	 * @param show
	 */
	public void displayCancelButton(boolean show)
	{
		// Hiding uses INVISIBLE, so the button row keeps its layout whether or not cancel is
		// offered.
		if (null != _cancelButton)
			_cancelButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * To call to show/hide the form error
	 * 
	 * @param show
	 */
	public void displayFormError(boolean show, String errorMessage)
	{
		// The text is set even when hiding, and INVISIBLE keeps the error line's space, so
		// toggling the error does not move the form.
		_errorTextView.setText(errorMessage);
		_errorTextView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Listener used to handle login layout user actions
	 */
	public interface KioskLoginAccountLayoutListener
	{
		/**
		 * Event that will be called when user press the link button
		 * 
		 * @param email
		 * @param password
		 */
		void onLoginFormValidated(String email, String password);

		/**
		 * Event that will be called when user press the unlink button
		 */
		void onUnlinkButtonClicked();

		/**
		 * Event that will be called when user press the Remember Me checkbox
		 */
		void onRememberMeCheckBoxValueChanged(boolean checked);

		/**
		 * Event that will be called when user press the cancel button
		 */
		void onCancelButtonClicked();

		/**
		 * Event that will be called when user touch the restore button
		 */
		void onRestoreButtonClicked();
	}
}

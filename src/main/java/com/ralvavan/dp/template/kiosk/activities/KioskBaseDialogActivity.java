/*
 * Abstract activity that shows a subclass's content as a titled popup over a transparent window.
 * onCreate builds a vertical layout: a title from getTitle(), a separator, and a frame holding the
 * view from buildContentView() with a glass pane stacked on top. It then calls refreshUI() and
 * hides the spinner. Subclasses supply buildContentView and refreshUI. setInterfaceEnable stores
 * the flag and calls refreshUI again; while the flag is true, touches that no view consumes close
 * the dialog.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.bibliotecanacional.ebooks.android.R;

public abstract class KioskBaseDialogActivity extends Activity implements OnTouchListener {

    private LinearLayout _glassPane;
    protected boolean interfaceEnable;

    private TextView _titleTextView;

    public KioskBaseDialogActivity() {
        interfaceEnable = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Transparent window background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which happens at the end of
        // buildUI. Devices other than tablets request the indeterminate progress feature.
        if(DeviceUtils.getDeviceType(this) != DeviceUtils.DeviceType.TABLET) {
        	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        // buildUI calls buildContentView(), so any subclass state it reads must exist before
        // super.onCreate runs. refreshUI() then applies the initial interfaceEnable, which the
        // constructor sets to true.
        buildUI();
        refreshUI();
        
        setSpinnerVisibility(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        super.onTouchEvent(event);
        // From Honeycomb on, any touch not consumed by a view closes the dialog while the interface
        // is enabled. The touch is always reported as handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && interfaceEnable) {
            finish();
        }
        return true;
    }

    protected void buildUI() {
        // Like the progress feature, FEATURE_NO_TITLE must be requested before the setContentView
        // call below. The window title is replaced by _titleTextView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        int verticalPadding = Pixels.convertDipsToPixels(this, 13);
        int hortizontalPadding = Pixels.convertDipsToPixels(this, 15);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundResource(R.drawable.afdptek_popup_background_repeat);

        // The glass pane for light gray an spinner animation.
        _glassPane = new LinearLayout(this);
        _glassPane.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // An alpha of 150 out of 255 over near-white dims the form but leaves it visible.
        _glassPane.setBackgroundColor(Color.argb(150, 250, 250, 250));
        _glassPane.setGravity(Gravity.CENTER);
        // Consuming every touch keeps taps from reaching the form below while the pane shows. It
        // also keeps them from reaching onTouchEvent, so the dialog cannot be closed during a
        // lock.
        _glassPane.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View pV, MotionEvent pEvent) {
                return true;

            }
        });
        _glassPane.setVisibility(View.GONE);

        ProgressBar pb = new ProgressBar(this);
        pb.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _glassPane.addView(pb);

        _titleTextView = new TextView(this);
        _titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _titleTextView.setBackgroundColor(getResources().getColor(R.color.afdptek_public_popup_title_background_color));
        _titleTextView.setTextSize(22);
        _titleTextView.setTextColor(getResources().getColor(R.color.afdptek_public_popup_title_text_color));
        _titleTextView.setPadding(hortizontalPadding, verticalPadding, hortizontalPadding, verticalPadding);
        _titleTextView.setSingleLine();
        _titleTextView.setEllipsize(TruncateAt.MARQUEE);
        // A limit of -1 repeats the marquee without end. The marquee scrolls only while the view
        // is selected, which is why setSelected(true) is called below.
        _titleTextView.setMarqueeRepeatLimit(-1);
        _titleTextView.setHorizontalFadingEdgeEnabled(true);
        _titleTextView.setHorizontallyScrolling(true);
        // getTitle() returns whatever the subclass set before calling super.onCreate, so a title
        // must be set by then to appear here.
        _titleTextView.setText(getTitle());
        _titleTextView.setSelected(true);

        View seperatorView = new View(this);

        seperatorView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(this, 2)));
        seperatorView.setBackgroundColor(getResources().getColor(R.color.afdptek_public_popup_title_text_color));

        FrameLayout formContener = new FrameLayout(this);
        formContener.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Order sets the drawing order: the glass pane, added last, is drawn over the content
        // inside the FrameLayout.
        formContener.addView(buildContentView());
        formContener.addView(_glassPane);

        mainLayout.addView(_titleTextView);
        mainLayout.addView(seperatorView);
        mainLayout.addView(formContener);

        setContentView(mainLayout);
    }

    abstract protected View buildContentView();

    abstract protected void refreshUI();

    /**
     * Set the interface to the enable mode.
     * @param enable
     */
    protected void setInterfaceEnable(final boolean enable) {
        // The flag is stored before refreshUI() so the subclass reads the new value. The same flag
        // decides whether outside touches close the dialog.
        interfaceEnable = enable;
        refreshUI();
    }

    /**
     * Set the spinner visibility
     */
    public void setSpinnerVisibility(boolean isVisible) {
        if (isVisible) {
            // Each time the pane is shown, the old spinner is replaced by a new ProgressBar.
            _glassPane.removeAllViews();
            ProgressBar pb = new ProgressBar(this);
            pb.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            _glassPane.addView(pb);
            _glassPane.setVisibility(View.VISIBLE);
        }
        else {
            if (_glassPane != null) {
                _glassPane.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touched view still handle the event, even after finish() has
        // been requested.
        if (interfaceEnable) {
            finish();
        }
        return false;
    }

}

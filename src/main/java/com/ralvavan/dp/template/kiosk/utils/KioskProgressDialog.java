/*
 * Shows a horizontal progress dialog out of 100 whose bar area can be hidden or shown at any time.
 * The wanted visibility is stored, applied at once if the dialog's views exist, and applied again
 * in onStart. A value set before show therefore still takes effect.
 */
package com.ralvavan.dp.template.kiosk.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

/**
 * Horizontal progress dialog whose bar (with its percent and count texts) can be hidden while
 * there is no progress to show.
 */
public class KioskProgressDialog extends ProgressDialog {

    private int _progressBarVisibility = View.VISIBLE;

    public KioskProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A maximum of 100 lets progress values be given as percents.
        setMax(100);
    }

    /**
     * Shows or hides the progress bar, now or once the dialog is shown.
     *
     * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
     */
    public void setVisibilityToProgressBar(int visibility) {
        _progressBarVisibility = visibility;
        applyProgressBarVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        applyProgressBarVisibility();
    }

    private void applyProgressBarVisibility() {
        View progressBar = findViewById(android.R.id.progress);
        // Before the dialog's content exists, no bar is found and nothing changes; onStart applies
        // the stored value later.
        if (progressBar != null && progressBar.getParent() instanceof View) {
            // The bar's parent also holds its percent and count texts.
            ((View) progressBar.getParent()).setVisibility(_progressBarVisibility);
        }
    }
}

package com.ralvavan.dp.template.kiosk.dal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.template.kiosk.utils.KioskProgressDialog;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DialogUtils;
import com.bibliotecanacional.ebooks.android.R;

import java.util.List;

/**
 * Manager for the restoration of in-app transactions.
 */
public class RestoreManager implements
        KioskKitRestoreTransactionsListener {

    private static final String LOG_TAG = "RestoreController";

    /**
     * Progress bar is the restore.
     */
    private KioskProgressDialog _progressionDialog;

    /**
     * Activity to display the popup.
     */
    private Activity _activity;

    /**
     * Information dialog.
     */
    private AlertDialog _informationDialog;

    /**
     * Internal instance.
     */
    public static RestoreManager sInstance;

    /**
     * Restore listener.
     */
    private RestoreListener _restoreListener;

    /**
     * Current context
     */
    private Context _context;

    /**
     * Market used.
     */
    private String _marketName;

    /**
     * Kioskkit controller.
     */
    private KioskKitController _kioskKitController;

    /**
     * Private constructor.
     */
    private RestoreManager(final Context context) {
        // The application context is held so the singleton does not keep an activity alive.
        // Dialogs use _activity instead.
        this._context = context.getApplicationContext();
        this._kioskKitController = KioskKitController.getInstance(this._context);
        this._marketName = this._context.getString(R.string.afdptek_market_googleplay);
        if (ConnectionGlobals.MARKET_TYPE_ID == "4") {
            this._marketName = this._context.getString(R.string.afdptek_market_amazon);
        }
    }

    /**
     * Return an internal instance.
     *
     * @return - {@link RestoreManager}, an internal instance.
     */
    public static RestoreManager getInstance(final Context context) {
        // Created on the first call. Later calls ignore their context argument.
        if (sInstance == null) {
            // build the bean
            sInstance = new RestoreManager(context);
        }
        return sInstance;
    }

    /**
     * Start a restore.
     *
     * @param activity - {@link Activity}, current activity, used to display popup.
     * @param restoreListener - {@link RestoreListener}, listener triggered on restore.
     */
    public void startRestore(final Activity activity, final RestoreListener restoreListener) {
        // A null message makes the dialog show the default confirmation text naming the market.
        this.startRestore(activity, null, restoreListener);
    }

    /**
     * Ask the user to confirm the restore, showing the given information if any.
     *
     * @param activity - {@link Activity}, activity to display the popup.
     * @param informationToContinue - {@link String}, information to give to the user.
     * @param restoreListener - {@link RestoreListener}, listener to restore.
     */
    public void startRestore(final Activity activity, final String informationToContinue, final RestoreListener restoreListener) {
        // Each call replaces the activity and listener, so only the latest caller receives
        // onRestoreFinished and later dialogs.
        this._activity = activity;
        this._restoreListener = restoreListener;

        final String title = this._context.getString(R.string.afdptek_restore_dialog_title_transactions);
        String content = informationToContinue;
        if (content == null) {
            content = this._context.getString(R.string.afdptek_restore_are_u_sure, this._marketName);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this._activity);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(title);
        alertDialog.setMessage(content);
        // Cancelling, by back key or by touching outside, ends the flow like "no", so the listener
        // still hears back when the user declines.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                performRestoreFinished();
            }
        });

        // Declare yes and no
        alertDialog.setNegativeButton(this._context.getString(com.ralvavan.stats.R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        performRestoreFinished();
                    }
                });
        alertDialog.setPositiveButton(this._context.getString(com.ralvavan.stats.R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Calls the private no-argument startRestore, which begins the actual
                        // restore. It does not reopen this dialog.
                        startRestore();
                    }
                });

        this._informationDialog = alertDialog.show();
        // Touching outside cancels the dialog, which fires the cancel listener above.
        this._informationDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Begin transactions restoration.
     */
    private void startRestore() {
        // A second restore while one is running is refused with a warning. The warning also ends
        // this flow for the listener.
        if (!isTransactionsRestoring()) {
            // Begin the restore process if not launch
            this._kioskKitController.restoreInAppTransactions(this);
            // The restore callbacks write to _progressionDialog, which is created here.
            this.showProgressionDialog();
        } else {
            // Otherwise, show a popup for warning
            this.showWarningDialog(this._context.getResources().getString(R.string.afdptek_restore_already_started));
        }
    }

    /**
     * Whether transactions are currently being restored.
     */
    public boolean isTransactionsRestoring() {
        return this._kioskKitController.isTransactionsRestoring();
    }

    /**
     * Getter for market used.
     *
     * @return - {@link String}, market used.
     */
    public String getMarketName() {
        return this._marketName;
    }

    /**
     * Show a popup to warn user about the restoration.
     *
     * @param message - {@link String}, the message to display.
     */
    public void showWarningDialog(String message) {
        final String title = this._context.getResources().getString(R.string.afdptek_dialog_title_warning);

        // Without an activity, no dialog is shown and the listener is not notified.
        if (this._activity != null) {
            // Display a simple dialog, restoration cannot be performed because restore is curently processing
            DialogUtils.showSimpleDialog(this._activity, android.R.drawable.ic_dialog_alert, title, message, null);

            // Interrupt restore
            this.performRestoreFinished();
        }
    }

    /**
     * Display a progression displaying the restore progress in the activity using the util method.
     */
    @SuppressLint("NewApi")
    private void showProgressionDialog() {
        if (this._activity != null) {
            this._progressionDialog = new KioskProgressDialog(this._activity);
            this._progressionDialog.setTitle(R.string.afdptek_restore_dialog_title_transactions);
            this._progressionDialog.setMessage(this._context.getString( R.string.afdptek_restore_market_communication_inprogress,
                    getMarketName()));
            // Not cancelable. The only way out is the OK button, which is enabled only in
            // onAllTransactionsRestored.
            this._progressionDialog.setCancelable(false);
            this._progressionDialog.setIndeterminate(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Hides the "current/max" counter text. This setter only exists from Honeycomb on.
                this._progressionDialog.setProgressNumberFormat(null);
            }
            this._progressionDialog.setProgress(0);
            this._progressionDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performRestoreFinished();
                            dialog.dismiss();
                            _progressionDialog = null;
                        }
                    });

            this._progressionDialog.show();
            // getButton returns the button only after show(), so disabling it has to come after
            // that call.
            this._progressionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            // The bar stays hidden until onAllTransactionsRetrieved reports at least one
            // transaction.
            this._progressionDialog.setVisibilityToProgressBar(View.GONE);
        }
    }

    /**
     * Debut the restoration
     * @param transactions - {@link List} of {@link TransactionData} to restore.
     * @param ce - {@link ConnectionError} to handle if found.
     */
    @Override
    public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError ce) {
        // With an empty list, the bar stays hidden.
        if (transactions.size() > 0) {
            this._progressionDialog.setVisibilityToProgressBar(View.VISIBLE);
        }
    }

    /**
     * Display the current transaction.
     * @param transactionData - {@link TransactionData} transaction to restore.
     * @param currentTransactionIndex - number of transaction restored.
     * @param transationsNumber - total transaction to restore.
     */
    @Override
    public void onTransactionRestoring(TransactionData transactionData, int currentTransactionIndex,
                                       int transationsNumber) {
        String translation = this._context.getString(R.string.afdptek_restore_purchases_inprogress_plurial_first);
        String after = this._context
                .getString(R.string.afdptek_restore_purchases_inprogress_plurial_second);

        // The index is zero-based, so the singular wording is used only for the first transaction.
        if (currentTransactionIndex == 0) {
            translation = this._context
                    .getString(R.string.afdptek_restore_purchases_inprogress_singular_first);
            after = this._context
                    .getString(R.string.afdptek_restore_purchases_inprogress_singular_second);
        }

        // Reads as "<index+1> <first> <total> <second>". For example, index 2 of 5 starts with "3"
        // and includes "5".
        this._progressionDialog.setMessage(currentTransactionIndex + 1 + " " + translation
                + " " + transationsNumber + " " + after);
        // Percentage of transactions handled so far. For example, index 2 of 5 gives (3 / 5) * 100
        // = 60.
        this._progressionDialog.setProgress((int) (((float) (currentTransactionIndex + 1) / transationsNumber) * 100));
    }

    /**
     * Restoration terminated.
     * @param ce - {@link ConnectionError} final error if any.
     */
    @Override
    public void onAllTransactionsRestored(ConnectionError ce) {

        // Every outcome ends by enabling OK. No transactions resets progress to 0; any other error
        // shows 100 with a coloured message.
        if (ce.getType() == ConnectionError.ConnectionErrorType.NoError) {
            this._progressionDialog.setProgress(100);
            this._progressionDialog.setMessage(this._context.getString(R.string.afdptek_restore_succeed));
        } else if (ce.getType() == ConnectionError.ConnectionErrorType.NoTransactionsToRestore) {
            String message = this._context.getString(R.string.afdptek_restore_any_purchases_to_restore);
            this._progressionDialog.setProgress(0);
            this._progressionDialog.setMessage(message);
            this._progressionDialog.setVisibilityToProgressBar(View.GONE);
        } else {
            String message = this._context.getString(R.string.afdptek_restore_error) + "\n"
                    + ce.getMessage();
            this._progressionDialog.setProgress(100);
            this._progressionDialog.setMessage(this.getErrorMessageFormatted(message));
            this._progressionDialog.setVisibilityToProgressBar(View.GONE);
        }

        this._progressionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Colorize error message.
     *
     * @param message - {@link String}, the message to display.
     * @return - {@link Spanned}, the colorized message.
     */
    private Spanned getErrorMessageFormatted(String message) {
        // Masks off the alpha byte and formats the RGB as six hex digits. For example, 0xFFCC0000
        // becomes "#CC0000".
        final String color = String.format("#%06X", (0xFFFFFF & this._context.getResources()
                .getColor(R.color.afdptek_message_error)));
        return Html.fromHtml("<font color='" + color + "'>" + message + "</font>");
    }

    /**
     * Called when restore is finished, use to call restore finished listener.
     */
    public void performRestoreFinished() {
        // Does nothing when no listener was given.
        if (this._restoreListener != null) {
            this._restoreListener.onRestoreFinished();
        }
        // The singleton lets go of the caller's activity, its dialog and its listener.
        this._activity = null;
        this._informationDialog = null;
        this._restoreListener = null;
    }

    /**
     * Restore listener.
     */
    public interface RestoreListener {
        /**
         * Triggered when restoration is finished.
         */
        void onRestoreFinished();
    }
}

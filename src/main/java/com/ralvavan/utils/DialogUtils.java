/*
 * Dialog helpers: a listener contract for yes/no questions that carries a caller's tag, and a
 * one-button message dialog built with AlertDialog.Builder.
 */
package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    /**
     * Listener of a question dialog: the answer, or its cancellation, with the dialog's tag.
     */
    public interface SimpleQuestionListener {
        /**
         * positive tells which answer button was pressed; the tag is the object given when the
         * dialog was shown.
         */
        void dialogResponse(boolean positive, Object tag);

        /**
         * Called instead of dialogResponse when the dialog is dismissed without an answer.
         */
        void dialogCancelled(Object tag);
    }

    /**
     * Shows a dialog with an OK button, which runs onOk (may be null). An icon id of 0 shows no
     * icon.
     */
    public static void showSimpleDialog(Context context, int iconId, String title, String message, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button closes the dialog whether or not onOk is given.
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                });
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        // Builds and shows the dialog at once; the context must be able to show windows.
        builder.show();
    }
}

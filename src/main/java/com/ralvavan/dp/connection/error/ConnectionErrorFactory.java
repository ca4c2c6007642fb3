/*
 * Turns a ConnectionErrorType into a ConnectionError that carries a localized message from the
 * app's string resources. One factory is kept per application context. getInstance replaces it
 * when called with a different application context. getError then finds the message id through a
 * switch on the type and reads the text from the stored context.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;

import com.bibliotecanacional.ebooks.android.R;

/**
 * Builds errors with their message from the string resources.
 */
public class ConnectionErrorFactory
{
    /**
     * The shared factory. It is replaced rather than updated when getInstance sees another
     * application context.
     */
    private static ConnectionErrorFactory _instance;

    private final Context _context;

    private ConnectionErrorFactory(Context context)
    {
        _context = context;
    }

    /**
     * @param context any context of the application
     * @return the factory of the application
     */
    public static synchronized ConnectionErrorFactory getInstance(Context context)
    {
        // The caller's context is swapped for the application context, so the static instance
        // never holds an Activity, and calls from anywhere in one application compare equal on the
        // next line.
        Context appContext = context.getApplicationContext();
        if (_instance == null || _instance._context != appContext)
            _instance = new ConnectionErrorFactory(appContext);
        return _instance;
    }

    /**
     * @param type the kind of error
     * @return an error of that type with its message
     */
    public ConnectionError getError(ConnectionError.ConnectionErrorType type)
    {
        // Each call builds a new error, and the message is read through the stored context at the
        // time of the call.
        return new ConnectionError(type, _context.getString(getMessageId(type)));
    }

    private static int getMessageId(ConnectionError.ConnectionErrorType type)
    {
        switch (type)
        {
            case NoError: return R.string.dpconnection_error_none;
            case NoConnectionError: return R.string.dpconnection_error_no_connection;
            case NotInitializedError: return R.string.dpconnection_error_not_initialized;
            case InvalidCertificateError: return R.string.dpconnection_error_invalid_certificate;
            case NotConnectedError: return R.string.dpconnection_error_not_connected;
            case DemoEnable: return R.string.dpconnection_error_demo;
            case WrongLoginOrPasswordError: return R.string.dpconnection_error_wrong_login;
            case NotLinkedError: return R.string.dpconnection_error_not_linked;
            case UnknownTitleError: return R.string.dpconnection_error_unknown_title;
            case UnknownIssueError: return R.string.dpconnection_error_unknown_issue;
            case UnknownProductError: return R.string.dpconnection_error_unknown_product;
            case IssueNotAcquiredError: return R.string.dpconnection_error_issue_not_acquired;
            case InvalidReceiptError: return R.string.dpconnection_error_invalid_receipt;
            case IssueAlreadyBoughtError: return R.string.dpconnection_error_issue_already_bought;
            case SubscriptionAlreadyBoughtError: return R.string.dpconnection_error_subscription_already_bought;
            case UserCancelNoError: return R.string.dpconnection_error_user_cancel;
            case NoIssuesError: return R.string.dpconnection_error_no_issues;
            case NoTransactionsToRestore: return R.string.dpconnection_error_no_transactions;
            // Every type without its own case, such as ServerError, falls back to the generic
            // server message.
            default: return R.string.dpconnection_error_server;
        }
    }
}

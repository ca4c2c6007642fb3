/*
 * Pairs an outcome type with the message shown to the user; ConnectionHelper obtains instances
 * through ConnectionErrorFactory and passes them to every listener.
 */
package com.ralvavan.dp.connection.error;

/**
 * Outcome of a call to the publisher's server: its type and a message for the user.
 */
public class ConnectionError
{
    /**
     * Kinds of outcome. The server names its errors with these constant names.
     */
    public enum ConnectionErrorType
    {
        /**
         * Marks success only; send never takes it from a server error code.
         */
        NoError,
        NoConnectionError,
        ServerError,
        NotInitializedError,
        InvalidCertificateError,
        /**
         * An answer carrying this code makes ConnectionHelper drop its session id so the next
         * request reopens one.
         */
        NotConnectedError,
        /**
         * Reported when a session opens in demonstration mode; requests still proceed after it.
         */
        DemoEnable,
        WrongLoginOrPasswordError,
        NotLinkedError,
        UnknownTitleError,
        UnknownIssueError,
        UnknownProductError,
        IssueNotAcquiredError,
        InvalidReceiptError,
        IssueAlreadyBoughtError,
        SubscriptionAlreadyBoughtError,
        UserCancelNoError,
        NoIssuesError,
        NoTransactionsToRestore
    }

    /**
     * Both fields are final, so an outcome never changes after construction.
     */
    private final ConnectionErrorType _type;
    private final String _message;

    /**
     * @param type the kind of outcome
     * @param message the message shown to the user
     */
    public ConnectionError(ConnectionErrorType type, String message)
    {
        _type = type;
        _message = message;
    }

    /**
     * @return the kind of outcome
     */
    public ConnectionErrorType getType()
    {
        return _type;
    }

    /**
     * @return the message shown to the user
     */
    public String getMessage()
    {
        return _message;
    }
}

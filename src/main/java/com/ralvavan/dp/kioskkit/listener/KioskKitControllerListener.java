/*
 * Callback interface through which the controller reports issue list refreshes, changes to a
 * single issue, issues that are no longer acquired, the login outcome and connection errors.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Told by KioskKitController about the issue list, the account and errors (on the main thread).
 */
public interface KioskKitControllerListener {

    /**
     * The issues were stored again from the server.
     */
    void onIssueListUpdated(KioskKitController kkcontroller);

    /**
     * One issue changed in the database (bought, restored).
     */
    void onIssueContentUpdated(KioskKitController kkcontroller, Issue issue);

    /**
     * These issues are no longer acquired (after an unlink or a refresh); their downloaded
     * content may be removed.
     */
    void canRemoveDataForIssue(List<Issue> issues);

    void onLoginCompleted(KioskKitController kkcontroller);

    /**
     * Login failure comes with the ConnectionError explaining it. It is kept apart from onError,
     * which covers connecting and refreshing.
     */
    void onLoginFailed(KioskKitController kkcontroller, ConnectionError error);

    /**
     * Connecting or refreshing failed.
     */
    void onError(KioskKitController kkcontroller, ConnectionError error);
}

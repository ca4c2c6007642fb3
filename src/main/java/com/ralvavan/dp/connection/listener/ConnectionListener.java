/*
 * Gathers the single-purpose connection callbacks into one interface: session, unlink, push
 * subscription, transaction restore, titles, issues, issue source and user subscriptions. It adds
 * callbacks for account creation, lookup and linking, categories, issues by category, thumbnails,
 * previews, summaries, metadata and unsubscription. A single object can then be passed to every
 * connection request. Most callbacks carry a ConnectionError whose type separates success from
 * failure. The thumbnail, mini-thumbnail, preview and summary callbacks get only a map of their
 * results and no error.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.product.UserSubscriptionsListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Every callback of the connection, for a screen that follows all of them.
 */
public interface ConnectionListener extends OnConnectionEstablishedListener, OnAccountUnlinkedListener,
        OnNotificationSubscribedListener, OnTransactionRestoredListener, AllTitlesListener, AllIssuesListener,
        SourceIssueListener, UserSubscriptionsListener
{
    void onAccountCreationFinished(ConnectionError error);

    void onLookUpAccountFinished(ConnectionError error);

    void onAccountLinked(ConnectionError error);

    void onAllCategoriesFinished(List<CategoryInfo> categories, ConnectionError error);

    void onIssuesForCategoriesFinished(List<IssueInfo> issues, List<CategoryInfo> categories, HashMap<String, Object> sources,
            ConnectionError error);

    void onIssueThumbFinished(HashMap<String, Object> issueInfo);

    void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo);

    void onIssuePreviewFinished(HashMap<String, Object> issueInfo);

    void onIssueSummaryFinished(HashMap<String, Object> issueInfo);

    void onIssuesMetadataFinished(HashMap<String, Object> sources, ConnectionError error);

    void onNotificationUnsubscribed(ConnectionError error);
}

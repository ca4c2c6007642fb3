package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Told when an issue has been added to the account (or device).
 */
public interface OnIssueAddedListener
{
    /**
     * @param issueId the issue added
     * @param error NoError on success, else the reason of the refusal
     * @param receipt the store receipt sent for it
     */
    void onIssueAdded(String issueId, ConnectionError error, String receipt);
}

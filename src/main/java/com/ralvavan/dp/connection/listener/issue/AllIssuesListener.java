package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Told when the issues of a title have been retrieved.
 */
public interface AllIssuesListener
{
    /**
     * @param titleId the title asked for
     * @param allIssues its issues (empty on error)
     * @param error NoError on success, else the reason of the failure
     */
    void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error);
}

package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

/**
 * Told when the source (zave) of an issue has been retrieved.
 */
public interface SourceIssueListener
{
    /**
     * @param issueId the issue asked for
     * @param source the URL of its zave (of its first part for a multi-part zave)
     * @param hash the hash of the zave
     * @param kind DEFAULT or MULTI_PART
     * @param error NoError on success, else the reason of the failure
     * @param parts the parts of a multi-part zave (empty otherwise)
     */
    void onIssueSourceFinished(String issueId, String source, String hash, String kind, ConnectionError error, List<ZavePart> parts);
}

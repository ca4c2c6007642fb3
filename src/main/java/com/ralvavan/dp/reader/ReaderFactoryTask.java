/*
 * Verifies, at the end of a single-part download, that the unzipped issue can be read. The
 * constructor stores the folder, version and issue id, and tags the task with a map holding the
 * TaskInfo under that class's name. process loads the ZaveDocument and fails with an IOException
 * when no page is listed or any listed page file is absent. Otherwise it reports full progress and
 * returns the folder and issue id.
 */
package com.ralvavan.dp.reader;

import android.content.Context;

import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;

import java.io.IOException;
import java.util.HashMap;

/**
 * Last task of a single-part download: checks that the unzipped issue is a readable zave (its
 * documentInfo.xml lists pages, and every page file is there), and fails the download otherwise.
 * Its result is {zave folder, issue id}.
 */
public class ReaderFactoryTask extends Task<String[], SimpleProgress, String[]> {

    private final String _zavePath;
    private final String _hash;
    private final String _issueId;

    /**
     * @param context the context
     * @param zavePath folder the issue is unzipped into
     * @param hash version of the issue's content
     * @param issueId the issue
     * @param taskInfo what the download's notification shows
     */
    public ReaderFactoryTask(Context context, String zavePath, String hash, String issueId, final TaskInfo taskInfo) {
        _zavePath = zavePath;
        _hash = hash;
        _issueId = issueId;
        // Anonymous HashMap filled in an initializer block; it declares serialVersionUID because
        // HashMap is Serializable.
        setTag(new HashMap<String, Object>() {
            private static final long serialVersionUID = 1L;

            {
                put(TaskInfo.class.getName(), taskInfo);
            }
        });
    }

    @Override
    protected String[] process(String[] params) throws Exception {
        ZaveDocument document = ZaveDocument.load(_zavePath);
        int pages = document.getPageCount();
        // A document listing 24 pages with 23 on disk fails with "23 of 24 pages". The incoming
        // params are not used.
        if (pages == 0 || document.getAvailablePages().size() < pages) {
            throw new IOException("Issue " + _issueId + " (version " + _hash + ") holds no readable document: "
                    + document.getAvailablePages().size() + " of " + pages + " pages");
        }
        publishProgress(new SimpleProgress(100));
        return new String[] { _zavePath, _issueId };
    }
}

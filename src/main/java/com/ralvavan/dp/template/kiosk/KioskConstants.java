/*
 * Holds the app's shared paths; buildIssueFilePath delegates to ZaveDownloadManager so the kiosk
 * and the downloader agree on each issue's folder.
 */
package com.ralvavan.dp.template.kiosk;

import com.ralvavan.utils.zave.ZaveDownloadManager;

/**
 * Constants of the kiosk app.
 */
public class KioskConstants {

    /** Folder of the app's files, ending with a separator; set by the application at start. */
    public static String PATH_DIR;

    /**
     * @return the folder the issue's zave is unzipped into (the one ZaveDownloadManager uses)
     */
    public static String buildIssueFilePath(KioskApplication application, String issueId) {
        return ZaveDownloadManager.getInstance(application).getFinalDestPath(issueId);
    }
}

/*
 * Extends a stored issue with in-memory flags and progress counters for download, extraction,
 * reading and deletion, which other code sets and views read. No setter checks one flag against
 * another, so callers must keep them consistent, for example downloading against downloaded. All
 * of them start false or 0.
 */
package com.ralvavan.dp.template.kiosk.model;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

/**
 * An issue as the kiosk shows it: the stored issue with its download and display state.
 */
public class IssueKiosk extends Issue {

    private boolean _downloadStarted;
    private boolean _downloading;
    private boolean _downloadCancelling;
    private boolean _downloadPreview;
    private boolean _downloaded;
    private boolean _extracting;
    private boolean _readable;
    private boolean _deleting;
    /** Progress of the whole download, 0-100 (-1: unknown) */
    private int _globalDownloadProgress;
    /** Progress of the first part's download, 0-100 */
    private int _firstPartDownloadProgress;
    /**
     * Parts of the issue as given; the getter returns this same list, not a copy, and it is null
     * until set.
     */
    private List<ZavePart> _issueParts;

    /**
     * Wraps a copy of the stored issue.
     */
    public IssueKiosk(Issue issue) {
        super(issue);
    }

    public boolean isDownloadStarted() {
        return _downloadStarted;
    }

    /**
     * Like every setter here, it only stores the value; nothing is redrawn or told of the change.
     */
    public void setDownloadStarted(boolean downloadStarted) {
        _downloadStarted = downloadStarted;
    }

    public boolean isDownloading() {
        return _downloading;
    }

    public void setDownloading(boolean downloading) {
        _downloading = downloading;
    }

    public boolean isDownloadCancelling() {
        return _downloadCancelling;
    }

    public void setDownloadCancelling(boolean downloadCancelling) {
        _downloadCancelling = downloadCancelling;
    }

    public void setDownloadPreview(boolean downloadPreview) {
        _downloadPreview = downloadPreview;
    }

    public boolean isDownloaded() {
        return _downloaded;
    }

    public void setIsDownloaded(boolean downloaded) {
        _downloaded = downloaded;
    }

    public boolean isExtracting() {
        return _extracting;
    }

    public void setIsExtracting(boolean extracting) {
        _extracting = extracting;
    }

    public boolean isReadable() {
        return _readable;
    }

    public void setIsReadable(boolean readable) {
        _readable = readable;
    }

    public boolean isDeleting() {
        return _deleting;
    }

    public void setDeleting(boolean deleting) {
        _deleting = deleting;
    }

    public int getGlobalDownloadProgress() {
        return _globalDownloadProgress;
    }

    /**
     * Stored as given; no setter checks the 0-100 range.
     */
    public void setGlobalDownloadProgress(int globalDownloadProgress) {
        _globalDownloadProgress = globalDownloadProgress;
    }

    public int getFirstPartDownloadProgress() {
        return _firstPartDownloadProgress;
    }

    public void setFirstPartDownloadProgress(int firstPartDownloadProgress) {
        _firstPartDownloadProgress = firstPartDownloadProgress;
    }

    public List<ZavePart> getIssueParts() {
        return _issueParts;
    }

    public void setIssueParts(List<ZavePart> issueParts) {
        _issueParts = issueParts;
    }
}

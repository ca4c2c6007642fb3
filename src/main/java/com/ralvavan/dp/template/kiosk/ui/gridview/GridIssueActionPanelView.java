/*
 * Action panel for a grid cell that shows one of four state layouts (buy, download, downloading,
 * read) together with a metadata block. linkViewsWithIds looks these layouts up after the base
 * class has linked its own views, and resetPanelVisibility hides all of them. Each display method
 * then makes the layout for the issue's state visible and enables its buttons from the issue
 * flags, the storage state and the network state. The display methods dereference the state
 * layouts and the metadata block, so the lookups must have run first.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.IssueActionPanelView;
import com.ralvavan.dp.template.kiosk.utils.IssueUtils;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.Internet;
import com.bibliotecanacional.ebooks.android.R;

public class GridIssueActionPanelView extends IssueActionPanelView {

    /**
     * Metadata block, made visible by every display method except displayAvailableIssueUI for an
     * issue that is not fully downloaded.
     */
    private LinearLayout _metadatasLinearLayout;

    /**
     * Layout of the buy panel
     */
    protected LinearLayout _panelStateBuy;
    /**
     * Layout of the panel download
     */
    protected LinearLayout _panelStateDownload;
    /**
     * Layout of the downloading panel
     */
    protected LinearLayout _panelStateCancelDL;
    /**
     * Layout of the read panel
     */
    protected LinearLayout _panelStateRead;

    public GridIssueActionPanelView(Context context, int layoutId) {
        super(context, layoutId);
    }

    public GridIssueActionPanelView(Context context) {
        super(context);
    }

    @Override
    protected int getXMLLayoutId() {
        return R.layout.issue_panelview_grid;
    }

    @Override
    protected void linkViewsWithIds() {

        super.linkViewsWithIds();

        _panelStateBuy = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateBuy);
        _panelStateDownload = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateDownload);
        _panelStateCancelDL = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateDownloading);
        _panelStateRead = (LinearLayout) findViewById(R.id.AF_issueGridPanelStateRead);

        _metadatasLinearLayout = (LinearLayout) findViewById(R.id.AF_issueGridPanelMetadatas);
    }

    @Override
    protected void resetPanelVisibility() {

        super.resetPanelVisibility();

        if (_panelStateBuy != null) {
            // INVISIBLE rather than GONE keeps each layout's space, so the panel keeps its size
            // when the state changes.
            _panelStateBuy.setVisibility(View.INVISIBLE);
        }
        if (_panelStateDownload != null) {
            _panelStateDownload.setVisibility(View.INVISIBLE);
        }
        if (_panelStateCancelDL != null) {
            _panelStateCancelDL.setVisibility(View.INVISIBLE);
        }
        if (_panelStateRead != null) {
            _panelStateRead.setVisibility(View.INVISIBLE);
        }

        if (_metadatasLinearLayout != null) {
            _metadatasLinearLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Layout of the panel which display the job of downloading
     */
    @Override
    protected void displayCurrentDownloadingUI(IssueKiosk issue) {

        // Storage counts as available only when it is fully mounted; any other state, such as
        // read-only, disables the storage buttons below.
        boolean sdCardAccess = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        /**
         * Layout the progressive download button
         */
        if (IssueUtils.isMultipartIssue(issue, getContext())) {
            // A multipart issue can be read before the whole download ends, so the progressive
            // read button is shown.
            _progressReadButtonBackground.setVisibility(View.VISIBLE);
            _progressReadButton.setVisibility(View.VISIBLE);

            if (!issue.isReadable()) {
                // Until the first part is readable the button stays disabled, and its background
                // is drawn as a bar filled to the first part's download progress.
                _progressReadButton.setEnabled(false);
                ButtonUtils.drawProgressBar9patchBackground(getContext(), _progressReadButton,
                        R.drawable.afdptek_app_btn_normal, issue.getFirstPartDownloadProgress());
            } else {
                _progressReadButton.setEnabled(true);
                _progressReadButton.setBackgroundResource(R.drawable.afdptek_app_btn_selector);
            }
        } else {
            _progressReadButton.setVisibility(View.GONE);
            _progressReadButtonBackground.setVisibility(View.GONE);
        }

        /**
         * Layout the cancel download button
         */
        if (_cancelDownloadButton != null) {
            _cancelDownloadButton.setEnabled(!issue.isDeleting() && sdCardAccess);
        }

        if (issue.isDownloadCancelling()) {
            // While a cancel is in progress the whole panel is disabled.
            setEnabled(false);
        }

        // This last call sets the final button state: enabled only when the issue is not being
        // deleted, storage is mounted and no cancel is under way.
        _cancelDownloadButton.setEnabled(!issue.isDeleting() && sdCardAccess && !issue.isDownloadCancelling());

        _panelStateCancelDL.setVisibility(View.VISIBLE);
        _metadatasLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Layout the panel which display the read/delete buttons
     */
    @Override
    protected void displayAvailableIssueUI(IssueKiosk issue) {

        boolean sdCardAccess = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (_readButton != null) {
            // Read and delete both need mounted storage and no delete already running.
            _readButton.setEnabled(!issue.isDeleting() && sdCardAccess);
        }

        if (_deleteButton != null) {
            _deleteButton.setEnabled(!issue.isDeleting() && sdCardAccess);
        }

        // Not fully downloaded ==> Display progressive download button
        if (!issue.isDownloaded()) {
            if (_progressiveDownloadButton != null) {
                _progressiveDownloadButton.setVisibility(View.VISIBLE);
            }
        }else{
            // The metadata block appears only for a fully downloaded issue; otherwise it stays as
            // resetPanelVisibility left it.
            _metadatasLinearLayout.setVisibility(View.VISIBLE);
        }
        _panelStateRead.setVisibility(View.VISIBLE);
    }

    /**
     * Layout the panel option of product
     */
    @Override
    protected void displayGetIssueUI(IssueKiosk issue) {

        boolean bInternetConnection = Internet.checkInternetConnection(getContext());

        if (_panelStateBuy != null) {
            // Buying needs a network connection and no purchase already in progress.
            _buyButton.setEnabled(!issue.isBuying() && bInternetConnection);
            _panelStateBuy.setVisibility(View.VISIBLE);
        }
        _metadatasLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Layout the panel available download
     */
    @Override
    protected void displayDownloadIssueUI(IssueKiosk issue) {

        boolean bInternetConnection = Internet.checkInternetConnection(getContext());
        boolean sdCardAccess = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (_downloadButton != null) {
            // Download is enabled only when it has not started, the network is reachable and
            // storage is mounted; a false in any of the three disables it.
            _downloadButton.setEnabled(!issue.isDownloadStarted() && bInternetConnection && sdCardAccess);
        }

        _panelStateDownload.setVisibility(View.VISIBLE);
        _metadatasLinearLayout.setVisibility(View.VISIBLE);
    }

}

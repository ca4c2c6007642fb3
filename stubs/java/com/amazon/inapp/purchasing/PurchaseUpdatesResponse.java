/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1), which can't be had here. Only the members
 * the store code calls.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String _userId;
    private final PurchaseUpdatesRequestStatus _status;
    private final Set<Receipt> _receipts;
    private final Offset _offset;
    private final boolean _isMore;

    PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Offset offset, boolean isMore) {
        _userId = userId;
        _status = status;
        _receipts = receipts;
        _offset = offset;
        _isMore = isMore;
    }

    public String getUserId() {
        return _userId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return _status;
    }

    public Set<Receipt> getReceipts() {
        return _receipts;
    }

    /**
     * @return the position to go on from with the next request
     */
    public Offset getOffset() {
        return _offset;
    }

    public boolean isMore() {
        return _isMore;
    }
}

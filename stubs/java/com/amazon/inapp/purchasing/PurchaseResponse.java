/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1), which can't be had here. Only the members
 * the store code calls.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final String _requestId;
    private final String _userId;
    private final PurchaseRequestStatus _status;
    private final Receipt _receipt;

    PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
        _requestId = requestId;
        _userId = userId;
        _status = status;
        _receipt = receipt;
    }

    public String getRequestId() {
        return _requestId;
    }

    public String getUserId() {
        return _userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return _status;
    }

    /**
     * @return the receipt of a SUCCESSFUL purchase, null otherwise
     */
    public Receipt getReceipt() {
        return _receipt;
    }
}

/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1), which can't be had here. Only the members
 * the store code calls.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

    public enum GetUserIdRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final GetUserIdRequestStatus _status;
    private final String _userId;

    GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
        _status = status;
        _userId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return _status;
    }

    public String getUserId() {
        return _userId;
    }
}

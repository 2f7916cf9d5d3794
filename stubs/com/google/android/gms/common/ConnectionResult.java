// Stand-in for Google Play services' ConnectionResult (why a GoogleApiClient failed to connect).
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int statusCode) {
        errorCode = statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

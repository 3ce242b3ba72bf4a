package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (no machine here has Play services): only
 * the members the app uses.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mErrorCode + "}";
    }
}

/*
 * Stand-in for Google Play services' ApiException: a failed call with its status code. Not Google's code; written for this project from the SDK's calls.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int mStatusCode;

    /**
     * Takes a bare code; the real one takes a Status.
     */
    public ApiException(int statusCode) {
        super("status " + statusCode);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}

/*
 * Stand-in for the Facebook SDK's AccessToken: the signed-in user's id and token. Not Facebook's code; written for this project from the SDK's calls.
 */
package com.facebook;

public class AccessToken {
    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}

/*
 * Stand-in for Google Sign-In's account: who signed in. Not Google's code; written for this project from the SDK's calls.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String mId;
    private final String mIdToken;
    private final String mEmail;
    private final String mDisplayName;

    public GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        mId = id;
        mIdToken = idToken;
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Always null here, unlike Google Sign-In, which gives the account's photo URL when it has
     * one.
     */
    public Uri getPhotoUrl() {
        return null;
    }
}

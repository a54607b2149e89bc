/*
 * Stand-in for Google Sign-In's client: the sign-in screen's intent. Not Google's code; written for this project from the SDK's calls.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    /**
     * This intent carries no options, unlike Google Sign-In's, which passes the sign-in
     * configuration.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}

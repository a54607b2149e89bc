/*
 * Stand-in for Google Sign-In. Nobody is signed in: the sign-in result is a cancel
 * (ApiException 12501) unless a test's own call to signInNext hands in an account, which the
 * next result carries once. Not Google's code; written for this project from the SDK's calls.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sNextAccount;

    /** For tests only: the account that the next sign-in result carries. */
    public static void signInNext(GoogleSignInAccount account) {
        sNextAccount = account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * Ignores data, unlike Google Sign-In, which reads the result from this intent; gives the
     * signInNext account once, else a cancel.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = sNextAccount;
        sNextAccount = null;
        if (account == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return new Task<GoogleSignInAccount>(account, null);
    }
}

/*
 * Stand-in for the Facebook SDK's LoginManager. logInWithReadPermissions opens the login screen
 * for a result; nobody is signed in, so the result is a cancel unless a test's own call to
 * signInNext hands in an access token, which the next result carries once. Not Facebook's code; written for this project from the SDK's calls.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.FACEBOOK_LOGIN";

    private static LoginManager sInstance;
    private static AccessToken sNextToken;

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** For tests only: the access token that the next login result carries. */
    public static void signInNext(AccessToken token) {
        sNextToken = token;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).handlers.put(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                AccessToken token = sNextToken;
                sNextToken = null;
                if (token == null || resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }
}

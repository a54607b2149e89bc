/*
 * Stand-in for the Facebook SDK's FacebookCallback. Not Facebook's code; written for this project from the SDK's calls.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

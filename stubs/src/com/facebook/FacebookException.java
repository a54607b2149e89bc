/*
 * Stand-in for the Facebook SDK's FacebookException. Not Facebook's code; written for this project from the SDK's calls.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

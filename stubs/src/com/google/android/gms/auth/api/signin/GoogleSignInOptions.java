/*
 * Stand-in for Google Sign-In's options: what the sign-in asks for. Not Google's code; written for this project from the SDK's calls.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    boolean mRequestEmail;
    String mServerClientId;

    public static final class Builder {
        private final GoogleSignInOptions mOptions = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions options) {
            mOptions.mRequestEmail = options.mRequestEmail;
            mOptions.mServerClientId = options.mServerClientId;
        }

        public Builder requestEmail() {
            mOptions.mRequestEmail = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            mOptions.mServerClientId = serverClientId;
            return this;
        }

        /**
         * Returns the builder's own object each time, so later builder calls change options
         * already built; the real builder returns a new one.
         */
        public GoogleSignInOptions build() {
            return mOptions;
        }
    }
}

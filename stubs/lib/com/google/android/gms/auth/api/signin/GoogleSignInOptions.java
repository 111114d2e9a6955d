// Stand-in for Google Sign-In (play-services-auth, not served by any registry): only the members the app calls.
package com.google.android.gms.auth.api.signin;

/**
 * What the app asks the sign-in service for. The stand-in keeps nothing: every account it returns
 * carries an id, an e-mail and a display name.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}

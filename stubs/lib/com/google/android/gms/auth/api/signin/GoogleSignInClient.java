// Stand-in for Google Sign-In (play-services-auth, not served by any registry): only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Gives the intent that starts the sign-in service. No activity of this build answers it: without
 * Google's service there is no account picker, and the caller reports that sign-in is unavailable.
 */
public class GoogleSignInClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.standin.SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}

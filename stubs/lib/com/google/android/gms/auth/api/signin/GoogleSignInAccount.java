// Stand-in for Google Sign-In (play-services-auth, not served by any registry): only the members the app calls.
package com.google.android.gms.auth.api.signin;

/**
 * The Google account the sign-in service returned.
 */
public class GoogleSignInAccount {

    private final String mId;
    private final String mEmail;
    private final String mDisplayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}

// Stand-in for Huawei In-App Purchases (HMS Core, not served by any registry): only the members the app
// calls. No HMS Core runs here, so every request fails as if the store were unavailable.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.IntentSender;

public class Status {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    /** Opens the store's payment screen; the stand-in has none. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no HMS Core payment screen");
    }
}

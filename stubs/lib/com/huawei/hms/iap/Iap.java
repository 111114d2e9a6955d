// Stand-in for Huawei In-App Purchases (HMS Core, not served by any registry): only the members the app
// calls. No HMS Core runs here, so every request fails as if the store were unavailable.
package com.huawei.hms.iap;

import android.content.Context;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }
}

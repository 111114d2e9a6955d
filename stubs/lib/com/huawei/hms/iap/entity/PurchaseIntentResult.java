// Stand-in for Huawei In-App Purchases (HMS Core, not served by any registry): only the members the app
// calls. No HMS Core runs here, so every request fails as if the store were unavailable.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
    private final Status mStatus;

    public PurchaseIntentResult(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}

// Stand-in for Huawei In-App Purchases (HMS Core, not served by any registry): only the members the app
// calls. No HMS Core runs here, so every request fails as if the store were unavailable.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {
    private final Status mStatus;

    public IapApiException(Status status) {
        super("IAP error " + status.getStatusCode());
        mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }

    public Status getStatus() {
        return mStatus;
    }
}

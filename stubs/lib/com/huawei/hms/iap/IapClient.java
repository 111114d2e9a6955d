// Stand-in for Huawei In-App Purchases (HMS Core, not served by any registry): only the members the app
// calls. No HMS Core runs here, so every request fails as if the store were unavailable.
package com.huawei.hms.iap;

import android.content.Intent;

import java.util.List;

import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

public class IapClient {
    /** The stand-in's answer to every request: HMS Core is not available. */
    public static final int ERROR_HMS_NOT_AVAILABLE = 60050;

    public static final class PriceType {
        public static final int IN_APP_CONSUMABLE = 0;

        private PriceType() {
        }
    }

    public interface Callback<T> {
        void onSuccess(T result);
        void onFailure(Exception e);
    }

    IapClient() {
    }

    public void createPurchaseIntent(String productId, int priceType, Callback<PurchaseIntentResult> callback) {
        callback.onFailure(unavailable());
    }

    public void consumeOwnedPurchase(String purchaseToken, Callback<Void> callback) {
        callback.onFailure(unavailable());
    }

    public void obtainOwnedPurchases(int priceType, String continuationToken, Callback<OwnedPurchasesResult> callback) {
        callback.onFailure(unavailable());
    }

    public void obtainProductInfo(List<String> productIds, int priceType, Callback<ProductInfoResult> callback) {
        callback.onFailure(unavailable());
    }

    /** The payment screen's answer; without one it reports a failure. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent intent) {
        return new PurchaseResultInfo(ERROR_HMS_NOT_AVAILABLE, null, null);
    }

    private static IapApiException unavailable() {
        return new IapApiException(new Status(ERROR_HMS_NOT_AVAILABLE));
    }
}

/*
 * Thin wrappers over IapClient calls that pass their results to the app's callback types. forward
 * adapts the store's IapClient.Callback to IapApiCallback, so success and failure reach onSuccess
 * and onFail unchanged. consumeOwnedPurchase is the exception: it reports to OnCallback, which
 * gets no result on success and only the exception message on failure. startResolutionForResult
 * starts the store's screen from a status returned by an earlier request.
 */
package valnovex.phototracker.huawei;

import android.app.Activity;
import android.util.Log;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

import java.util.List;

import valnovex.phototracker.utils.Utils;

/**
 * The Huawei in-app purchase requests the donation screen makes.
 */
public class IapRequestHelper {
    private static final String TAG = "IapRequestHelper";

    /**
     * Used only by consumeOwnedPurchase: success carries no value, and failure carries just the
     * exception message, which may be null.
     */
    public interface OnCallback {
        void onSuccess();
        void onFailed(String errMsg);
    }

    /**
     * Each call builds a new adapter bound to the given callback; the callback is not checked for
     * null, so a null one fails only when the store answers.
     */
    private static <T> IapClient.Callback<T> forward(final IapApiCallback<T> callback) {
        return new IapClient.Callback<T>() {
            @Override
            public void onSuccess(T result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFail(e);
            }
        };
    }

    public static void createPurchaseIntent(IapClient iapClient, String productId, int priceType,
                                            IapApiCallback<PurchaseIntentResult> callback) {
        // The product id and price type go to the store as given; the resulting
        // PurchaseIntentResult arrives through callback.onSuccess.
        iapClient.createPurchaseIntent(productId, priceType, forward(callback));
    }

    /** Opens the store's payment screen; its answer comes back to onActivityResult with the code. */
    public static void startResolutionForResult(Activity activity, Status status, int requestCode) {
        // Returns without doing anything when Utils.isNullVarArgs reports the activity or status
        // missing.
        if (Utils.isNullVarArgs(activity, status)) {
            return;
        }
        // A failure to start is only logged, so the caller then gets no onActivityResult for this
        // request code.
        try {
            status.startResolutionForResult(activity, requestCode);
        } catch (Exception e) {
            Log.e(TAG, "startResolutionForResult: " + e.getMessage());
        }
    }

    public static void consumeOwnedPurchase(IapClient iapClient, String purchaseToken, final OnCallback callback) {
        iapClient.consumeOwnedPurchase(purchaseToken, new IapClient.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(Exception e) {
                // Only getMessage is forwarded; the status code of an IapApiException is lost
                // here.
                callback.onFailed(e.getMessage());
            }
        });
    }

    public static void obtainOwnedPurchases(IapClient iapClient, int priceType, String continuationToken,
                                            IapApiCallback<OwnedPurchasesResult> callback) {
        // The continuation token is passed through unchanged.
        iapClient.obtainOwnedPurchases(priceType, continuationToken, forward(callback));
    }

    public static void obtainProductInfo(IapClient iapClient, List<String> productIds, int priceType,
                                         IapApiCallback<ProductInfoResult> callback) {
        // The whole id list goes to the store in a single request with one price type.
        iapClient.obtainProductInfo(productIds, priceType, forward(callback));
    }
}

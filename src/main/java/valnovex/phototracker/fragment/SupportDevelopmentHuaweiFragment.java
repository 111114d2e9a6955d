/*
 * Runs purchases of consumable support products through the Huawei IAP client for the screen that
 * the base fragment builds and displays. initBilling creates the client once an activity is
 * available, then reconciles owned purchases. queryProductDetails fills the base product list.
 * launchBilling opens the purchase screen under request code 4002, whose result onActivityResult
 * turns into a delivery, a re-query of owned purchases, or a cancel toast. Delivery records the
 * purchase token through DeliveryUtils, consumes the purchase, then shows the message dialog.
 * Every IAP call goes through mBillingClient, so each one depends on initBilling's listener having
 * already run.
 */
package valnovex.phototracker.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.Arrays;
import java.util.List;

import org.apache.sanselan.util.Debug;
import org.json.JSONException;

import valnovex.phototracker.R;
import valnovex.phototracker.huawei.DeliveryUtils;
import valnovex.phototracker.huawei.ExceptionHandle;
import valnovex.phototracker.huawei.IapApiCallback;
import valnovex.phototracker.huawei.IapRequestHelper;
import valnovex.phototracker.model.PaymentProduct;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class SupportDevelopmentHuaweiFragment extends SupportDevelopmentBaseFragment {

    private static final String TAG = "SupportDevelopmentHu";

    /**
     * Set only inside initBilling's activity listener and null until then. Purchase, query,
     * consume and onNewIntent all read it.
     */
    private IapClient mBillingClient;

    @Override
    protected void initBilling() {
        // The IAP client is built from an activity, so creation waits for the listener that
        // getAvailableActivity calls with one.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                mBillingClient = Iap.getIapClient(activity);
                // A null continuation token asks for the first page of owned purchases. Anything
                // bought but not yet consumed is then delivered and consumed at startup.
                queryPurchases(null);
            }
        });
    }

    @Override
    protected void launchBilling(String productId) {
        // Ids not present in the list loaded by queryProductDetails are ignored, and no purchase
        // is started.
        final PaymentProduct paymentProduct = getProductById(productId);
        if (Utils.isNull(paymentProduct)) {
            return;
        }
        // The consumable price type matches the type used by queryPurchases and
        // queryProductDetails. Consuming a purchase lets the same product be bought again.
        IapRequestHelper.createPurchaseIntent(mBillingClient, paymentProduct.getProductId(), IapClient.PriceType.IN_APP_CONSUMABLE,
                new IapApiCallback<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        if (Utils.isNull(result)) {
                            Log.e(TAG, "result is null");
                            return;
                        }
                        // The status carries the resolution that opens the store's purchase
                        // screen. Without it there is nothing to launch, so the flow stops after
                        // logging.
                        final Status status = result.getStatus();
                        if (Utils.isNull(status)) {
                            Log.e(TAG, "status is null");
                            return;
                        }
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                // 4002 - purchase request code, handled in onActivityResult
                                IapRequestHelper.startResolutionForResult(activity, status, 4002);
                            }
                        });
                    }

                    @Override
                    public void onFail(Exception e) {
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                // ExceptionHandle maps the exception to a return code, and 0 is
                                // treated as nothing further to do.
                                int returnCode = ExceptionHandle.handle(activity, e);
                                if (returnCode != 0) {
                                    Log.e(TAG, "createPurchaseIntent, returnCode: " + returnCode);
                                    // 60051 - product already owned
                                    if (returnCode == 60051) {
                                        // Re-reading owned purchases delivers and consumes the
                                        // item already held. That makes it purchasable again
                                        // instead of blocking every later attempt.
                                        queryPurchases(null);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    @Override
    protected int getAppStoreImageResId() {
        return R.mipmap.ic_huawei;
    }

    @Override
    protected void checkPurchasesAvailability() {

    }

    /**
     * Return from the purchase screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the superclass call above.
        if (4002 != requestCode) {
            return;
        }
        // A null intent or a detached fragment (null context) leaves nothing to parse or show.
        if (Utils.isNull(data) || Utils.isNull(getContext())) {
            return;
        }
        // A fresh client is built from the context here rather than using mBillingClient.
        PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(getContext()).parsePurchaseResultInfoFromIntent(data);
        // Return codes other than the listed cases fall out of the switch with no action.
        switch(purchaseResultInfo.getReturnCode()) {
            case 60000: // order canceled
                Toast.makeText(getContext(), "Order has been canceled!", Toast.LENGTH_SHORT).show();
                break;
            // These codes share the already-owned handling: a fresh query of owned purchases,
            // which delivers whatever is still unconsumed.
            case -1:
            case 1:
            case 60051: // product already owned
                queryPurchases(null);
                break;
            case 0: // success
                // The purchase JSON and its signature come straight from the result intent.
                deliverProduct(purchaseResultInfo.getInAppPurchaseData(), purchaseResultInfo.getInAppDataSignature());
                break;
        }
    }

    /**
     * Passes an intent received by the host to the IAP client. It dereferences mBillingClient, so
     * it must only run after initBilling's listener has set it.
     */
    public void onNewIntent(Intent intent) {
        mBillingClient.parsePurchaseResultInfoFromIntent(intent);
    }

    /**
     * Parses the purchase JSON and acts only on purchase state 0. A token already recorded is only
     * consumed. A new token is first recorded through DeliveryUtils and then consumed. In both
     * paths the message dialog opens only after consumption succeeds.
     */
    private void deliverProduct(String purchaseData, String dataSignature) {
        if (Utils.isNull(getContext())) {
            return;
        }
        try {
            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(purchaseData);
            // Any non-zero purchase state is skipped without delivery or consumption.
            if (inAppPurchaseDataBean.getPurchaseState() != 0) {
                return;
            }

            final String purchaseToken = inAppPurchaseDataBean.getPurchaseToken();
            final String productId = inAppPurchaseDataBean.getProductId();

            // A token recorded by an earlier delivery is consumed again but not recorded a second
            // time. A purchase returned by repeated queries is therefore delivered at most once.
            if (DeliveryUtils.isDelivered(getContext(), purchaseToken)) {
                Toast.makeText(getContext(), productId + " has been delivered", Toast.LENGTH_SHORT).show();
                IapRequestHelper.consumeOwnedPurchase(mBillingClient, purchaseToken,
                        new IapRequestHelper.OnCallback() {
                            @Override
                            public void onSuccess() {
                                // Shows the product id with its price label. If the product is
                                // missing from the loaded list, for example before details arrive,
                                // an empty label is used.
                                PaymentProduct paymentProduct = getProductById(inAppPurchaseDataBean.getProductId());
                                showInputMessageDialog(productId, (!Utils.isNull(paymentProduct) ? paymentProduct.getPriceLabel() : StringUtils.EMPTY_STRING));
                            }

                            @Override
                            public void onFailed(String errMsg) {

                            }
                        });
            } else if (DeliveryUtils.deliverProduct(getContext(), productId, purchaseToken)) {
                Log.i(TAG, "delivery success");
                Toast.makeText(getContext(), productId + " delivery success", Toast.LENGTH_SHORT).show();
                IapRequestHelper.consumeOwnedPurchase(mBillingClient, purchaseToken,
                        new IapRequestHelper.OnCallback() {
                            @Override
                            public void onSuccess() {
                                PaymentProduct paymentProduct = getProductById(inAppPurchaseDataBean.getProductId());
                                showInputMessageDialog(productId, (!Utils.isNull(paymentProduct) ? paymentProduct.getPriceLabel() : StringUtils.EMPTY_STRING));
                            }

                            @Override
                            public void onFailed(String errMsg) {

                            }
                        });
            } else {
                // On a false result the purchase is neither recorded nor consumed, so it stays
                // owned and a later queryPurchases offers it to deliverProduct again.
                Log.e(TAG, productId + " delivery fail");
                Toast.makeText(getContext(), productId + " delivery fail", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException error) {
            // Malformed purchase JSON is logged, and nothing is delivered or consumed.
            Log.e(TAG, "delivery:" + error.getMessage());
        }
    }

    /**
     * Pages through owned consumable purchases and calls deliverProduct for each one. It calls
     * itself with each returned continuation token until a page comes back without one.
     */
    private void queryPurchases(final String continuationToken) {
        IapRequestHelper.obtainOwnedPurchases(mBillingClient, IapClient.PriceType.IN_APP_CONSUMABLE, continuationToken,
                new IapApiCallback<OwnedPurchasesResult>() {
                    @Override
                    public void onSuccess(OwnedPurchasesResult result) {
                        if (Utils.isNull(result)) {
                            Log.e(TAG,"obtainOwnedPurchases result is null");
                            return;
                        }
                        Log.i(TAG,"obtainOwnedPurchases, success");
                        if (result.getInAppPurchaseDataList() != null) {
                            List<String> inAppPurchaseDataList = result.getInAppPurchaseDataList();
                            List<String> inAppSignature = result.getInAppSignature();
                            for (int i = 0; i < inAppPurchaseDataList.size(); i++) {
                                final String inAppPurchaseData = inAppPurchaseDataList.get(i);
                                // Data and signatures are read from parallel lists by the same
                                // index. The signature list must be at least as long as the data
                                // list.
                                final String inAppSignatureVal = inAppSignature.get(i);
                                deliverProduct(inAppPurchaseData, inAppSignatureVal);
                            }
                        }
                        // Example: the first call passes null, and a page returning token "t1"
                        // triggers a call with "t1". A later page with an empty or null token ends
                        // the chain.
                        if (!TextUtils.isEmpty(result.getContinuationToken())) {
                            // Continue to query if the continuation marker is present.
                            queryPurchases(result.getContinuationToken());
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        // Failures are logged, then passed to ExceptionHandle once an activity is
                        // available.
                        Log.e(TAG, "obtainOwnedPurchases, type=" + IapClient.PriceType.IN_APP_CONSUMABLE + ", " + e.getMessage());
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                ExceptionHandle.handle(activity, e);
                            }
                        });
                    }
                });

    }

    @Override
    protected void queryProductDetails() {
        // The same six ids are requested by the RuStore fragment, so both stores list the same
        // products.
        List<String> productIds = Arrays.asList("sd_0", "sd_1", "sd_2", "sd_3", "sd_4", "sd_5");
        IapRequestHelper.obtainProductInfo(mBillingClient, productIds, IapClient.PriceType.IN_APP_CONSUMABLE, new IapApiCallback<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult productInfoResult) {
                if (Utils.isNull(productInfoResult)) {
                    return;
                }
                // A null product list keeps the previously loaded products. The UI is still
                // refreshed below.
                if (!Utils.isNull(productInfoResult.getProductInfoList())) {
                    clearPaymentProducts();
                    for (ProductInfo product : productInfoResult.getProductInfoList()) {
                        addPaymentProduct(product.getProductId(), product.getPrice(), product.getProductDesc());
                    }
                    // Sorting after all additions makes the displayed order independent of the
                    // order the server returns.
                    sortPaymentProducts();
                }
                updateProductsUI();
            }

            @Override
            public void onFail(Exception e) {
                Log.e(TAG, "queryProductDetails: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                // The UI is refreshed on failure too, so the screen does not keep waiting for
                // products.
                updateProductsUI();
            }
        });
    }

    public static SupportDevelopmentHuaweiFragment newInstance() {
        return new SupportDevelopmentHuaweiFragment();
    }

}

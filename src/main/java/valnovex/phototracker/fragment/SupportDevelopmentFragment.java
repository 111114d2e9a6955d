/*
 * Implements the billing hooks with Google Play Billing. initBilling builds the BillingClient with
 * a purchase listener and connects; once setup reports OK it queries the fixed list of in-app
 * SKUs. Each OK query result is kept in mSkuDetailsList, copied into the base class product list,
 * sorted and rendered on the UI thread. A tap looks up the matching SkuDetails and starts the
 * purchase flow. A completed purchase is consumed and opens the donation message dialog.
 * mBillingClient is only set by initBilling, so the other billing calls depend on it having run
 * with a context.
 */
package valnovex.phototracker.fragment;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.model.PaymentProduct;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class SupportDevelopmentFragment extends SupportDevelopmentBaseFragment {

    /**
     * Null until initBilling succeeds in getting a context.
     */
    private BillingClient mBillingClient;
    /**
     * Keeps the SkuDetails objects that launchBillingFlow needs, since the base product list only
     * stores id, price and description.
     */
    List<SkuDetails> mSkuDetailsList = new ArrayList<>();

    public static SupportDevelopmentFragment newInstance() {
        return new SupportDevelopmentFragment();
    }

    @Override
    protected int getAppStoreImageResId() {
        // Play Store icon shown on the support screen.
        return R.mipmap.ic_playmarket;
    }

    @Override
    protected void checkPurchasesAvailability() {
    }

    /**
     * Returns the first entry whose SKU equals skuId, or null for a null id or no match; in that
     * case launchBilling does nothing.
     */
    private SkuDetails getSkuDetailsById(String skuId) {
        if (Utils.isNull(skuId)) {
            return null;
        }
        for (SkuDetails skuDetails : mSkuDetailsList) {
            if (skuId.equals(skuDetails.getSku())) {
                return skuDetails;
            }
        }
        return null;
    }

    @Override
    protected void initBilling() {
        if (Utils.isNull(getContext())) {
            return;
        }
        mBillingClient = BillingClient.newBuilder(getContext()).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult,
                                           final List<Purchase> purchases)
            {
                // Only an OK result with a non-null purchase list is handled; any other result is
                // ignored.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        !Utils.isNull(purchases))
                {

                    // Only the first purchase in the update is processed.
                    final Purchase purchase = purchases.get(0);
                    if (Utils.isNull(purchase)) {
                        return;
                    }

                    // The purchase is consumed so the same in-app product can be bought again; the
                    // consume result is ignored.
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {}
                    });

                    List<String> purchaseSkus = purchase.getSkus();

                    if (Utils.isNull(purchaseSkus) || purchaseSkus.isEmpty()) {
                        return;
                    }

                    // The first SKU of the purchase is mapped back to a loaded product; an unknown
                    // SKU means no dialog is shown.
                    final PaymentProduct product = getProductById(purchaseSkus.get(0));
                    if (Utils.isNull(product)) {
                        return;
                    }

                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            // The order id becomes the message key and the price label is shown on
                            // the message.
                            showInputMessageDialog(purchase.getOrderId(), product.getPriceLabel());
                        }
                    });
                }
            }
        }).enablePendingPurchases().build();

        // Connecting is asynchronous; once setup reports OK, products are queried again, in
        // addition to the query made from onCreateView.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    @Override
    protected void launchBilling(final String skuId) {
        // Waits for an available activity, since launchBillingFlow needs one to show the purchase
        // screen.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if (StringUtils.isNullOrBlank(skuId)) {
                    return;
                }
                SkuDetails skuDetails = getSkuDetailsById(skuId);
                if (Utils.isNull(skuDetails)) {
                    return;
                }

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                mBillingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void queryProductDetails() {

        // Requests details for a fixed list of ten in-app SKU ids.
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(Arrays.asList(
                "sd_0",
                "sd_1",
                "sd_2",
                "sd_3",
                "sd_4",
                "sd_5",
                "sd_6",
                "sd_7",
                "sd_8",
                "sd_9"
                )
            ).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(
                        BillingResult billingResult,
                        List<SkuDetails> skuDetailsList)
                {
                    // Any non-OK response leaves the product list and the UI unchanged.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (Utils.isNull(skuDetailsList)) {
                            return;
                        }
                        // SkuDetails are appended on each response, while the product list is
                        // cleared and rebuilt from this response alone.
                        mSkuDetailsList.addAll(skuDetailsList);
                        clearPaymentProducts();
                        for (SkuDetails details: skuDetailsList) {
                            addPaymentProduct(details.getSku(), details.getPrice(), details.getDescription());
                        }
                        sortPaymentProducts();
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                // The response may arrive off the main thread, so the view update
                                // is posted to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProductsUI();
                                    }
                                });
                            }
                        });
                    }
                }
            }
        );
    }
}

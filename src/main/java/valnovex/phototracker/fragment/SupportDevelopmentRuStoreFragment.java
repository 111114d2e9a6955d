/*
 * Runs consumable support purchases through the RuStore billing client for the screen that the
 * base fragment displays. initBilling creates the client and checks whether purchases are
 * available, and that check sets the base availability flag and message. queryProductDetails loads
 * the same six product ids into the base list. launchBilling buys a product, confirms a successful
 * payment, and only then shows the message dialog. All calls share mBillingClient, which exists
 * only if initBilling ran with a context attached.
 */
package valnovex.phototracker.fragment;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.apache.sanselan.util.Debug;

import ru.rustore.sdk.billingclient.RuStoreBillingClient;
import ru.rustore.sdk.billingclient.RuStoreBillingClientFactory;
import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.core.tasks.OnCompleteListener;

import valnovex.phototracker.R;
import valnovex.phototracker.model.PaymentProduct;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class SupportDevelopmentRuStoreFragment extends SupportDevelopmentBaseFragment {

    private static final String TAG = "SupportDevelopmentRu";

    /**
     * Assigned in initBilling and dereferenced by every billing method and onNewIntent without a
     * null check.
     */
    private RuStoreBillingClient mBillingClient;

    /**
     * Both values are passed to the client factory together with the context in initBilling.
     */
    private static final String CONSOLE_APPLICATION_ID = "YOUR_CONSOLE_APPLICATION_ID";
    private static final String YOUR_APP_SCHEMA = "tracker-schema";

    @Override
    protected void initBilling() {
        // Without a context no client is created. Every later method relies on this call having
        // created one.
        if (Utils.isNull(getContext())) {
            return;
        }
        mBillingClient = RuStoreBillingClientFactory.INSTANCE.create(getContext(), CONSOLE_APPLICATION_ID, YOUR_APP_SCHEMA);
        // Availability is checked right after the client exists, so the base flag and message
        // reflect the store's state early.
        checkPurchasesAvailability();
    }

    public static SupportDevelopmentRuStoreFragment newInstance() {
        return new SupportDevelopmentRuStoreFragment();
    }

    @Override
    protected void checkPurchasesAvailability() {
        mBillingClient.getPurchases().checkPurchasesAvailability().addOnCompleteListener(new OnCompleteListener<FeatureAvailabilityResult>() {
            @Override
            public void onFailure(Throwable throwable) {
                // A failed check counts as unavailable, and the throwable's message becomes the
                // base fragment's not-available text.
                Log.e(TAG, "checkPurchasesAvailability.onFailure: " + throwable.getMessage() + "\n" + Debug.getStackTrace(throwable));
                setPaymentsNotAvailableMessage(throwable.getMessage());
                setPaymentsAvailable(false);
            }

            @Override
            public void onSuccess(FeatureAvailabilityResult featureAvailabilityResult) {
                // Only the Available and Unavailable subtypes are handled. Any other result leaves
                // the flag, message and UI unchanged.
                if (featureAvailabilityResult instanceof FeatureAvailabilityResult.Available) {
                    setPaymentsAvailable(true);
                    updatePaymentsAvailabilityUI();
                } else if (featureAvailabilityResult instanceof FeatureAvailabilityResult.Unavailable) {
                    final FeatureAvailabilityResult.Unavailable unav = (FeatureAvailabilityResult.Unavailable) featureAvailabilityResult;
                    // The cause's message is logged with its formatted stack trace and also handed
                    // to the base as the not-available text.
                    Log.e(TAG, "checkPurchasesAvailability.Unavailable: " + unav.getCause().getMessage() + "\n" + Utils.formatStackTrace(unav.getCause().getStackTrace()));
                    setPaymentsNotAvailableMessage(unav.getCause().getMessage());
                    setPaymentsAvailable(false);
                    updatePaymentsAvailabilityUI();
                }
            }
        });
    }

    @Override
    protected int getAppStoreImageResId() {
        return R.mipmap.ic_rustore;
    }

    @Override
    protected void launchBilling(String productId) {
        // Null or blank ids are rejected before any store call.
        if (StringUtils.isNullOrBlank(productId)) {
            return;
        }

        // Payment outcomes arrive in onSuccess as PaymentResult subtypes. onFailure covers a task
        // that failed outright and is only logged.
        mBillingClient.getPurchases().purchaseProduct(productId).addOnCompleteListener(new OnCompleteListener<PaymentResult>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.w(TAG, "launchBilling.onFailure: " + Debug.getStackTrace(throwable));
                    }

                    @Override
                    public void onSuccess(PaymentResult paymentResult) {
                        // Cancelled and failed payments are only logged, and the user gets no
                        // message from this fragment.
                        if (paymentResult instanceof PaymentResult.Cancelled) {
                            final PaymentResult.Cancelled paymentResultCancelled = (PaymentResult.Cancelled) paymentResult;
                            Log.w(TAG, "launchBilling.onSuccess. PaymentResult.Cancelled. PurchaseId: " + paymentResultCancelled.getPurchaseId());
                        } else if (paymentResult instanceof PaymentResult.Failure) {
                            final PaymentResult.Failure paymentResultFailure = (PaymentResult.Failure) paymentResult;
                            Log.w(TAG, "launchBilling.onSuccess. PaymentResult.Failure. Error code: " + paymentResultFailure.getErrorCode());
                        } else if (paymentResult instanceof PaymentResult.Success) {
                            final PaymentResult.Success paymentResultSuccess = (PaymentResult.Success) paymentResult;
                            // The product is looked up before confirmation so its price label is
                            // ready for the dialog. It is null if the id is not in the loaded
                            // list.
                            final PaymentProduct product = getProductById(paymentResultSuccess.getProductId());
                            // The dialog follows only a confirmed purchase. A failed confirmation
                            // is logged, and no dialog appears.
                            mBillingClient.getPurchases().confirmPurchase(paymentResultSuccess.getPurchaseId(), StringUtils.EMPTY_STRING).addOnCompleteListener(new OnCompleteListener<Unit>() {
                                @Override
                                public void onFailure(Throwable throwable) {
                                    Log.w(TAG, "launchBilling.confirmPurchase.onFailure: " + Debug.getStackTrace(throwable));
                                }

                                @Override
                                public void onSuccess(Unit unit) {
                                    // Unlike the Huawei flow, the dialog receives the purchase id
                                    // rather than the product id. The price label falls back to an
                                    // empty string.
                                    showInputMessageDialog(paymentResultSuccess.getPurchaseId(), (!Utils.isNull(product) ? product.getPriceLabel() : StringUtils.EMPTY_STRING));
                                }
                            });
                        }
                    }
                });
}

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // No request codes are handled here, because RuStore results come back through the task
        // listeners above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives the billing client the intents that reach the host, so it can process returns from the
     * store. It requires initBilling to have created the client.
     */
    public void onNewIntent(Intent intent) {
        mBillingClient.onNewIntent(intent);
    }

    @Override
    protected void queryProductDetails() {
        List<String> productIds = Arrays.asList("sd_0", "sd_1", "sd_2", "sd_3", "sd_4", "sd_5");

        // A failed product query marks payments unavailable and refreshes the availability UI with
        // the error message.
        mBillingClient.getProducts().getProducts(productIds).addOnCompleteListener(new OnCompleteListener<List<Product>>() {
            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, throwable.getMessage() + "\n" + Debug.getStackTrace(throwable));
                setPaymentsNotAvailableMessage(throwable.getMessage());
                setPaymentsAvailable(false);
                updatePaymentsAvailabilityUI();
            }

            @Override
            public void onSuccess(List<Product> products) {
                // Success marks payments available even for an empty list. An empty or null list
                // returns before the product list or UI is touched.
                setPaymentsAvailable(true);
                if (ListUtils.isEmpty(products)) {
                    return;
                }

                clearPaymentProducts();
                for (Product product : products) {
                    addPaymentProduct(product.getProductId(), product.getPriceLabel(), product.getDescription());
                }
                sortPaymentProducts();

                // The UI updates are posted with runOnUiThread, so they run on the main thread
                // whichever thread delivered the store result.
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProductsUI();
                                updatePaymentsAvailabilityUI();
                            }
                        });
                    }
                });

            }
        });
    }

}

/*
 * Dialog that lets the user buy consumable in-app products through the Google Play Billing
 * library. onCreateView shows a loading frame and calls initBilling, which builds the client with
 * a purchase listener and connects it. A successful setup triggers querySkuDetails, which stores
 * the results in mSkuDetailsList; updateSkuDetailsUI then renders one tappable row per product.
 * Tapping a row calls launchBilling with that row's product id. A successful purchase is consumed
 * and confirmed with a message box, and both close controls just dismiss the dialog.
 */
package valnovex.phototracker.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class SupportDevelopmentDialogFragment extends BaseDialogFragment {

    private ImageButton mCloseButton;

    /**
     * Created in initBilling each time the view is built and shared by every callback below. Calls
     * on it are only useful after startConnection reports OK.
     */
    private BillingClient mBillingClient;

    /**
     * Filled by the SKU query callback. It is read both to build the rows and to find the details
     * for a tapped row.
     */
    List<SkuDetails> mSkuDetailsList = new ArrayList<>();


    /**
     * Tapping this frame closes the dialog, just like the close button.
     */
    private ViewGroup ok_frame_frame;

    private ViewGroup sku_frame_view;
    private ViewGroup loading_frame;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support_development, container, false);

        mCloseButton = view.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SupportDevelopmentDialogFragment.this.dismiss();
                    }
                }
        );

        // The product list starts hidden behind the loading frame until SKU details arrive. If
        // they never arrive, the loading frame stays visible.
        sku_frame_view = view.findViewById(R.id.sku_frame_view);
        sku_frame_view.setVisibility(View.GONE);
        loading_frame = view.findViewById(R.id.loading_frame);
        loading_frame.setVisibility(View.VISIBLE);

        ok_frame_frame = view.findViewById(R.id.ok_frame_frame);
        ok_frame_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportDevelopmentDialogFragment.this.dismiss();
            }
        });

        // Billing starts only after the views have been looked up, because the callbacks it
        // triggers write into them.
        initBilling();

        return view;
    }

    /**
     * Consumes in-app purchases in two passes. The first pass covers those reported by the
     * synchronous queryPurchases when its response is OK. The second covers every purchase
     * returned by the asynchronous history query. Consume results are ignored in both passes.
     */
    private void consumeAsync() {
        // call queryPurchases to get all pending purchases
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            // mark purchases as consumed
            if (!Utils.isNull(result.getPurchasesList())) {
                for (Purchase purchase : result.getPurchasesList()) {
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(int responseCode, String outToken) {
                        }
                    };
                    mBillingClient.consumeAsync(purchase.getPurchaseToken(), listener);
                }
            }
        }
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                // A null history list ends the callback with nothing consumed.
                if (Utils.isNull(purchasesList)) {
                    return;
                }
                for (Purchase purchase : purchasesList) {
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(int responseCode, String outToken) {
                        }
                    };
                    mBillingClient.consumeAsync(purchase.getPurchaseToken(), listener);
                }
            }
        });
    }

    private void initBilling() {
        // The purchase listener receives the results of flows started by launchBilling.
        mBillingClient = BillingClient.newBuilder(getContext())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                        // Only an OK response with a non-null list counts as success.
                        // Cancellations and errors also reach this listener, and they are ignored.
                        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {

                            // consume the purchase so that it can be bought again
                            ConsumeResponseListener listener = new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(int responseCode, String outToken) {
                                }
                            };
                            // The token comes from the first entry of the list, and the consume
                            // outcome is not checked.
                            mBillingClient.consumeAsync(purchases.get(0).getPurchaseToken(), listener);

                            // The success box needs a live activity, so it is shown through
                            // getAvailableActivity.
                            getAvailableActivity(
                                    new ActivityEnabledListener() {
                                        @Override
                                        public void onActivityEnabled(FragmentActivity activity) {
                                            MessageUtils.ShowMessageBox(R.string.support_development_title, R.string.support_development_message_success,
                                                    R.mipmap.ic_launcher_foreground, getContext());
                                        }
                                    }
                            );
                        }
                    }
                })
                .build();
        // The connection is asynchronous. The SKU query runs only when setup finishes with OK;
        // otherwise the dialog keeps showing the loading frame.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode ==  BillingClient.BillingResponse.OK) {
                    querySkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Requests details for the ten in-app product ids sd_0 through sd_9. Ids the store does not
     * know are absent from the response, so only the products that exist get a row.
     */
    private void querySkuDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        skuList.add("sd_0");
        skuList.add("sd_1");
        skuList.add("sd_2");
        skuList.add("sd_3");
        skuList.add("sd_4");
        skuList.add("sd_5");
        skuList.add("sd_6");
        skuList.add("sd_7");
        skuList.add("sd_8");
        skuList.add("sd_9");
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);


        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode,
                                                     List<SkuDetails> skuDetailsList) {
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            // Results are appended to any earlier ones rather than replacing them,
                            // and then the rows are rebuilt from the whole list.
                            mSkuDetailsList.addAll(skuDetailsList);

                            getAvailableActivity(
                                    new ActivityEnabledListener() {
                                        @Override
                                        public void onActivityEnabled(FragmentActivity activity) {
                                            // View changes are posted to the UI thread, because
                                            // views may only be touched there.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateSkuDetailsUI();
                                                }
                                            });
                                        }
                                    }
                            );

                        }
                    }
                });
    }

    private void updateSkuDetailsUI() {
        // Old rows are cleared first so a rebuild never shows a product twice. An empty list
        // returns before the loading frame is hidden.
        sku_frame_view.removeAllViews();

        if ((Utils.isNull(mSkuDetailsList)) || (mSkuDetailsList.size() == 0)) {
            return;
        }

        for (SkuDetails skuDetails : mSkuDetailsList) {
            View view = getLayoutInflater().inflate(R.layout.title_sku_item, null);
            TextView textViewPrice = view.findViewById(R.id.sku_price_text_view);
            TextView textViewName = view.findViewById(R.id.sku_name_text_view);

            textViewPrice.setText(skuDetails.getPrice());
            textViewName.setText(skuDetails.getDescription());

            // The tag carries the product id, which the click handler turns back into its
            // SkuDetails through getSkuDetailsById.
            view.setTag(skuDetails.getSku());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchBilling(v.getTag().toString());
                }
            });
            sku_frame_view.addView(view);

        }
        sku_frame_view.setVisibility(View.VISIBLE);
        loading_frame.setVisibility(View.GONE);
    }

    /**
     * Linear search by product id. It returns null for a null id or for an id with no loaded
     * details.
     */
    private SkuDetails getSkuDetailsById(String sku) {
        SkuDetails result = null;
        if (Utils.isNull(sku)) {
            return result;
        }

        for (SkuDetails skuDetails : mSkuDetailsList) {
            if (sku.equals(skuDetails.getSku())) {
                result = skuDetails;
                break;
            }
        }

        return result;
    }

    /**
     * The id is copied into a final local so the anonymous listener can capture it. A blank id
     * returns before any billing flow starts.
     */
    private void launchBilling(String sku) {
        final String skuId = sku;

        getAvailableActivity(
                new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        if (StringUtils.isNullOrBlank(skuId)) {
                            return;
                        }

                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(getSkuDetailsById(skuId))
                                .build();
                        mBillingClient.launchBillingFlow(activity, flowParams);
                    }
                }
        );
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}

// Stand-in for the RuStore billing SDK (not served by any registry): only the members the app calls.
// The stand-in store sells nothing unless a test offers products (StandInStore) and approves a purchase.
package ru.rustore.sdk.billingclient;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import ru.rustore.sdk.billingclient.model.product.Product;
import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.billingclient.usecase.ProductsUseCase;
import ru.rustore.sdk.billingclient.usecase.PurchasesUseCase;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.core.tasks.Task;

public final class RuStoreBillingClient {

    private final PurchasesUseCase mPurchases = new PurchasesUseCase() {
        @Override
        public Task<FeatureAvailabilityResult> checkPurchasesAvailability() {
            synchronized (StandInStore.class) {
                // Availability depends only on whether a test has offered products, while the real
                // SDK asks the RuStore app about the user and the app.
                return Task.success(StandInStore.sProducts.isEmpty()
                        ? new FeatureAvailabilityResult.Unavailable(new IllegalStateException("The store takes no payments here"))
                        : new FeatureAvailabilityResult.Available());
            }
        }

        @Override
        public Task<PaymentResult> purchaseProduct(String productId) {
            // No payment screen opens here, and the purchase succeeds only if a test approved it
            // beforehand.
            String purchaseId = StandInStore.takeApprovedPurchaseId();
            return Task.success(purchaseId == null ? new PaymentResult.Failure(StandInStore.ERROR_NOT_PAID)
                    : new PaymentResult.Success(purchaseId, productId));
        }

        @Override
        public Task<Unit> confirmPurchase(String purchaseId, String developerPayload) {
            synchronized (StandInStore.class) {
                StandInStore.sConfirmed.add(purchaseId);
            }
            return Task.success(Unit.INSTANCE);
        }
    };

    private final ProductsUseCase mProducts = productIds -> {
        List<Product> result = new ArrayList<>();
        synchronized (StandInStore.class) {
            for (Product product : StandInStore.sProducts) {
                if (productIds.contains(product.getProductId())) {
                    result.add(product);
                }
            }
        }
        return Task.success(result);
    };

    RuStoreBillingClient() {
    }

    public PurchasesUseCase getPurchases() {
        return mPurchases;
    }

    public ProductsUseCase getProducts() {
        return mProducts;
    }

    /** The store's return deep link; the stand-in store has no payment screen to return from. */
    public void onNewIntent(Intent intent) {
    }
}

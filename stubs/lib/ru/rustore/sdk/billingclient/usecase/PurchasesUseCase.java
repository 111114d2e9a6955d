// Stand-in for the RuStore billing SDK (not served by any registry): only the members the app calls.
// The stand-in store sells nothing unless a test offers products (StandInStore) and approves a purchase.
package ru.rustore.sdk.billingclient.usecase;

import kotlin.Unit;

import ru.rustore.sdk.billingclient.model.purchase.PaymentResult;
import ru.rustore.sdk.core.feature.model.FeatureAvailabilityResult;
import ru.rustore.sdk.core.tasks.Task;

public interface PurchasesUseCase {
    Task<FeatureAvailabilityResult> checkPurchasesAvailability();
    Task<PaymentResult> purchaseProduct(String productId);
    Task<Unit> confirmPurchase(String purchaseId, String developerPayload);
}

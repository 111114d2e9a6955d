// Stand-in for the RuStore billing SDK (not served by any registry): only the members the app calls.
// The stand-in store sells nothing unless a test offers products (StandInStore) and approves a purchase.
package ru.rustore.sdk.billingclient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.rustore.sdk.billingclient.model.product.Product;

/**
 * The stand-in store's state. Nothing is offered and every purchase fails until a test's own call
 * offers products or approves the next purchase.
 */
public final class StandInStore {
    /** Error code of a purchase the stand-in store refuses (it takes no payments). */
    public static final int ERROR_NOT_PAID = 1;

    static final List<Product> sProducts = new ArrayList<>();
    static final List<String> sConfirmed = new ArrayList<>();
    static boolean sApproveNextPurchase = false;

    private StandInStore() {
    }

    /** For tests only. */
    public static synchronized void offer(Product... products) {
        java.util.Collections.addAll(sProducts, products);
    }

    /** For tests only: the next purchase succeeds as if paid. */
    public static synchronized void approveNextPurchase() {
        sApproveNextPurchase = true;
    }

    /** Purchase ids the app confirmed. */
    public static synchronized List<String> getConfirmedPurchases() {
        return new ArrayList<>(sConfirmed);
    }

    /** For tests only: back to an empty store. */
    public static synchronized void reset() {
        sProducts.clear();
        sConfirmed.clear();
        sApproveNextPurchase = false;
    }

    static synchronized String takeApprovedPurchaseId() {
        if (!sApproveNextPurchase) {
            return null;
        }
        sApproveNextPurchase = false;
        return UUID.randomUUID().toString();
    }
}

// Stand-in for the RuStore billing SDK (not served by any registry): only the members the app calls.
// The stand-in store sells nothing unless a test offers products (StandInStore) and approves a purchase.
package ru.rustore.sdk.billingclient;

import android.content.Context;

public final class RuStoreBillingClientFactory {
    public static final RuStoreBillingClientFactory INSTANCE = new RuStoreBillingClientFactory();

    private RuStoreBillingClientFactory() {
    }

    public RuStoreBillingClient create(Context context, String consoleApplicationId, String deeplinkScheme) {
        return new RuStoreBillingClient();
    }
}

// Stand-in for the RuStore billing SDK (not served by any registry): only the members the app calls.
// The stand-in store sells nothing unless a test offers products (StandInStore) and approves a purchase.
package ru.rustore.sdk.billingclient.model.product;

public final class Product {
    private final String mProductId;
    private final String mPriceLabel;
    private final String mDescription;

    public Product(String productId, String priceLabel, String description) {
        mProductId = productId;
        mPriceLabel = priceLabel;
        mDescription = description;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getPriceLabel() {
        return mPriceLabel;
    }

    public String getDescription() {
        return mDescription;
    }
}

// Stand-in for Huawei In-App Purchases (HMS Core, not served by any registry): only the members the app
// calls. No HMS Core runs here, so every request fails as if the store were unavailable.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String mProductId;
    private final String mPrice;
    private final String mProductDesc;

    public ProductInfo(String productId, String price, String productDesc) {
        mProductId = productId;
        mPrice = price;
        mProductDesc = productDesc;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getProductDesc() {
        return mProductDesc;
    }
}

// Stand-in for Huawei In-App Purchases (HMS Core, not served by any registry): only the members the app
// calls. No HMS Core runs here, so every request fails as if the store were unavailable.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {
    private final List<ProductInfo> mProductInfoList;

    public ProductInfoResult(List<ProductInfo> productInfoList) {
        mProductInfoList = productInfoList;
    }

    public List<ProductInfo> getProductInfoList() {
        return mProductInfoList;
    }
}

// Stand-in for the RuStore billing SDK (not served by any registry): only the members the app calls.
// The stand-in store sells nothing unless a test offers products (StandInStore) and approves a purchase.
package ru.rustore.sdk.billingclient.model.purchase;

public abstract class PaymentResult {

    public static final class Success extends PaymentResult {
        private final String mPurchaseId;
        private final String mProductId;

        public Success(String purchaseId, String productId) {
            mPurchaseId = purchaseId;
            mProductId = productId;
        }

        public String getPurchaseId() {
            return mPurchaseId;
        }

        public String getProductId() {
            return mProductId;
        }
    }

    public static final class Cancelled extends PaymentResult {
        private final String mPurchaseId;

        public Cancelled(String purchaseId) {
            mPurchaseId = purchaseId;
        }

        public String getPurchaseId() {
            return mPurchaseId;
        }
    }

    public static final class Failure extends PaymentResult {
        private final Integer mErrorCode;

        public Failure(Integer errorCode) {
            mErrorCode = errorCode;
        }

        public Integer getErrorCode() {
            return mErrorCode;
        }
    }
}

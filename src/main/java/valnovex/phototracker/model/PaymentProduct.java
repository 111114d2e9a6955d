/*
 * Holds a purchasable product's id, display price label and description, all set together by the
 * constructor and changeable afterwards through setters.
 */
package valnovex.phototracker.model;

public class PaymentProduct {

    private String mProductId;
    private String mPriceLabel;
    private String mDescription;

    /**
     * No argument is checked, so any field may be null.
     */
    public PaymentProduct(String productId, String priceLabel, String description) {
        mProductId = productId;
        mPriceLabel = priceLabel;
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
    public String getPriceLabel() {
        return mPriceLabel;
    }
    public String getProductId() {
        return mProductId;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
    public void setPriceLabel(String priceLabel) {
        mPriceLabel = priceLabel;
    }
    public void setProductId(String productId) {
        mProductId = productId;
    }

}

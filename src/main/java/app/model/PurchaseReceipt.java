package app.model;

/**
 * The fields of a store purchase's JSON that the subscription check reads, filled by Gson.
 */
public class PurchaseReceipt {
    private String packageName;
    private String productId;

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }
}

// Stand-in for Google Play Billing's SkuDetails: a product at the billing stand-in's placeholder price.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getPrice() {
        return BillingClient.PRICE;
    }

    public long getPriceAmountMicros() {
        return BillingClient.PRICE_MICROS;
    }
}

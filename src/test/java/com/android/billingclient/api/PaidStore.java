package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Test code alone: plays a store that has been paid, by handing a completed purchase of a product
 * to the app's purchase listener. The store signs nothing: no key is made for the app's check.
 */
public class PaidStore {

    public static void deliver(PurchasesUpdatedListener listener, String productId, String packageName) throws Exception {
        JSONObject json = new JSONObject().put("orderId", "GPA.1").put("packageName", packageName)
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", "token-1").put("acknowledged", false);
        List<Purchase> purchases = Collections.singletonList(new Purchase(json, ""));
        listener.onPurchasesUpdated(new BillingResult(0, ""), purchases);
    }
}

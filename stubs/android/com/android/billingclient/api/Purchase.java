// Stand-in for Google Play Billing's Purchase: the purchase JSON and its signature. The billing
// stand-in owns no purchase and never makes one.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final JSONObject json;
    private final String signature;

    Purchase(JSONObject json, String signature) {
        this.json = json;
        this.signature = signature;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getOriginalJson() {
        return json.toString();
    }

    /** 1: purchased. */
    public int getPurchaseState() {
        return 1;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }
}

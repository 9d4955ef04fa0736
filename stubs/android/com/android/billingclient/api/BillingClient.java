// Stand-in for Google Play Billing's BillingClient. No store is reached and the purchase checks stay
// in force, so it answers unpaid: setup succeeds, each requested product has details at one
// placeholder price, no purchase is owned, and every purchase flow ends USER_CANCELED.
// `paid` is a switch for tests alone; the app never sets it. With it on, a flow ends with a
// purchase and each product looked up is owned. Those purchases carry no signature: the stand-in
// holds no signing key.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    /** Set by tests only; the app never sets it. */
    public static boolean paid;

    static final String PRICE = "$0.99";
    static final long PRICE_MICROS = 990_000L;
    private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    /** Product id -> product type, for every product this client was asked about. */
    private final Map<String, String> lookedUp = new LinkedHashMap<>();

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(OK, ""));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String id : params.skus) {
            lookedUp.put(id, params.type);
            details.add(new SkuDetails(id));
        }
        listener.onSkuDetailsResponse(new BillingResult(OK, ""), details);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            lookedUp.put(product.id, product.type);
            details.add(new ProductDetails(product.id));
        }
        listener.onProductDetailsResponse(new BillingResult(OK, ""), details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        for (Map.Entry<String, String> product : lookedUp.entrySet())
            if (paid && product.getValue().equals(params.type)) owned.add(purchase(product.getKey()));
        listener.onQueryPurchasesResponse(new BillingResult(OK, ""), owned);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean bought = paid && params != null;
        BillingResult result = new BillingResult(bought ? OK : USER_CANCELED, bought ? "" : "Purchase cancelled");
        listener.onPurchasesUpdated(result, bought ? Collections.singletonList(purchase(params.productId)) : null);
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(new BillingResult(paid ? OK : ITEM_NOT_OWNED, ""), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(paid ? OK : ITEM_NOT_OWNED, ""));
    }

    private Purchase purchase(String productId) {
        String token = UUID.randomUUID().toString();
        try {
            return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                    .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", token).put("acknowledged", false), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

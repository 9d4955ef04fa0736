/*
 * Sells in-app products through the Google Play Billing library, offers a rewarded ad as a free
 * way to get likes, and sends follow requests to the app server. Each show…Dialog method asks the
 * server for one product type, opens a BillingClient, queries SKU details, sorts them by price and
 * stores the chosen item in shared fields. The billing result comes back through
 * onPurchasesUpdated into handlePurchases, which checks the signature, reports the purchase to the
 * server and then consumes or acknowledges it according to purchaseMode. Every result goes to the
 * single stored TextResultListener. Because each dialog method overwrites that listener and the
 * shared fields, starting a second flow before the first ends replaces the first flow's state.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.activity.ShareActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import api.AdManager;
import api.ApiCallback;
import api.FinishListener;
import api.ServerApi;
import api.TextResultListener;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import security.PurchaseVerifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the PurchasesUpdatedListener for every BillingClient it builds, so purchases from any of
 * its dialogs end up in onPurchasesUpdated on this same instance.
 */
public class PurchaseManager implements PurchasesUpdatedListener {
    private Context context;
    private ServerApi serverApi;
    /**
     * Request body shared by every server call in this class. Each call clears and refills it
     * before sending, so two requests in flight at once use the same list object.
     */
    private ArrayList<NameValuePair> requestParams;
    private LocalizedStrings localizer;
    private AdManager adHelper;
    /**
     * Reward amount from the last rewarded ad. It is reset to 0 before the ad is shown, set in
     * onUserEarnedReward and read when the ad is dismissed; only a value above 0 leads to a server
     * grant.
     */
    private int rewardAmount;
    /**
     * Receives every outcome as a (token, id) pair of strings. Examples are ("back","back") on
     * close or failure, ("follow","") after a follow, and (purchaseToken, productId) after a
     * consume. Each public entry point replaces it.
     */
    private TextResultListener callback;
    /**
     * Rebuilt on each product-list response, so it is null until the first one arrives; the
     * back-key handlers check for null before ending the connection.
     */
    private BillingClient billingClient;
    /**
     * Target user sent as follow_user_id, both by subscribeFollow and by gift purchases in
     * handlePurchases.
     */
    private int followUserId;
    private boolean followed;
    /**
     * Chooses the branch taken in handlePurchases. It must be set before the billing flow starts,
     * because the result arrives later through onPurchasesUpdated.
     */
    private int purchaseMode; // 0: gift to a user, 1: subscription, 2: likes
    /**
     * The server's product id for the current pick, sent to the server and passed to the callback
     * after a consume.
     */
    private String productId;
    /**
     * Lower-cased id of the current pick. It is used both to find the purchase in handlePurchases
     * and to find the SKU position when the billing flow is launched.
     */
    private String productIdLower;
    /**
     * Price string from SkuDetails.getPrice for the current pick, sent to the server as
     * localized_price.
     */
    private String localizedPrice;
    /**
     * Price string taken from the server's product list for the current pick, sent back as price.
     */
    private String price;
    /**
     * Set true once the rewarded ad load has finished, whatever its outcome, and reset when the
     * dialog opens or is closed.
     */
    private boolean adLoaded;
    /**
     * Set true once the SKU list is ready. The ad-load callback reveals the dialog content only
     * when this is already true, so whichever callback finishes second still finds the content
     * shown.
     */
    private boolean dialogVisible;

    /**
     * Builds the server client and the localizer for the given context. Later casts to Activity
     * mean the dialog methods need an Activity context.
     */
    public PurchaseManager(Context context) {
        this.context = context;
        serverApi = new ServerApi(this.context);
        requestParams = new ArrayList();
        localizer = new LocalizedStrings(this.context);
        // Called so PrefsHelper is set up with this context before its static getInteger lookups
        // run; the returned instance is not kept.
        PrefsHelper.getInstance(this.context);
    }

    /**
     * Editor on the private "penpal" preferences file, the same file prefs() reads.
     */
    private SharedPreferences.Editor prefsEditor() {
        return this.context.getSharedPreferences("penpal", Context.MODE_PRIVATE).edit();
    }

    private SharedPreferences prefs() {
        return this.context.getSharedPreferences("penpal", Context.MODE_PRIVATE);
    }

    /**
     * Local subscription flag. It defaults to false when the key has never been written.
     */
    private boolean isSubscribed() {
        return prefs().getBoolean("subs", false);
    }

    /**
     * Uses commit, so the write finishes before the call returns and an isSubscribed call right
     * after sees the new value.
     */
    private void setSubscribed(boolean z) {
        prefsEditor().putBoolean("subs", z).commit();
    }

    // Checks the purchase signature against the app's public key
    private boolean verifySignature(String signedData, String signature) {
        // An IOException from the verifier counts as a failed check, so handlePurchases stops
        // without contacting the server.
        try {
            return PurchaseVerifier.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends a follow or unfollow request for followUserId and maps the server's proc code onto the
     * callback: 0 gives ("follow","") and sets followed, -2 gives ("subs","subs"), and any other
     * value gives ("",""). A response that does not parse is dropped without any callback.
     */
    private void subscribeFollow(final boolean subscribe) {
        requestParams.clear();
        // The boolean goes to the server as the text "1" or "0"; for example, subscribe=false
        // sends is_subscribe=0.
        requestParams.add(new BasicNameValuePair("is_subscribe", String.valueOf(subscribe ? 1 : 0)));
        // Falls back to 0 when no user_id is stored.
        requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        requestParams.add(new BasicNameValuePair("follow_user_id", String.valueOf(followUserId)));
        serverApi.follow(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    int proc = new JSONObject(response).getInt("proc");
                    if (proc == 0) {
                        callback.onTextReceived("follow", "");
                        followed = true;
                    } else if (proc == -2) {
                        callback.onTextReceived("subs", "subs");
                    } else {
                        callback.onTextReceived("", "");
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Runs after a subscription has been acknowledged. On response code 0 (OK) it sets the local
     * subscription flag, reports ("", productId) and ends the billing connection; on any other
     * code it does nothing.
     */
    AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener() {
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                setSubscribed(true);
                callback.onTextReceived("", productId);
                billingClient.endConnection();
            }
        }
    };

    /**
     * Runs after a one-time purchase has been consumed. On code 0 it ends the connection first and
     * then reports the consumed token with productId, so the caller can treat the item as
     * delivered.
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, @androidx.annotation.NonNull String purchaseToken) {
            if (billingResult.getResponseCode() == 0) {
                billingClient.endConnection();
                callback.onTextReceived(purchaseToken, productId);
            }
        }
    };

    /**
     * Same as consumeListener, but it also sets the local subscription flag after reporting.
     */
    ConsumeResponseListener consumeSubsListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, @androidx.annotation.NonNull String purchaseToken) {
            if (billingResult.getResponseCode() == 0) {
                billingClient.endConnection();
                callback.onTextReceived(purchaseToken, productId);
                setSubscribed(true);
            }
        }
    };

    /**
     * Handles purchases returned by the billing flow. It acts only on entries whose products
     * include productIdLower, so productIdLower must be set before the flow launches. A PURCHASED
     * entry is verified and then, according to purchaseMode, sent to the server and consumed
     * (modes 0 and 2) or acknowledged (mode 1). The server call comes first, so consumption or
     * acknowledgement happens only after the server answers with proc 0. Any other proc ends the
     * connection and leaves the purchase unconsumed.
     */
    void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // purchase state 1: purchased, 0: unspecified
            if (purchase.getProducts().contains(productIdLower.toLowerCase()) && purchase.getPurchaseState() == 1) {
                if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // A failed signature check returns from the whole method, so any later
                    // purchases in the same list are skipped as well.
                    return;
                }

                // Mode 0 is set by both showGiftDialog and showMessageDialog, so both kinds of
                // item are reported through purchaseIos with follow_user_id.
                if (purchaseMode == 0) {
                    // Purchase and Follow
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // The shared list is cleared, so nothing left over from the product-list
                    // request is sent with the receipt.
                    requestParams.clear();
                    requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                    requestParams.add(new BasicNameValuePair("receipt_data", purchase.getPurchaseToken()));
                    requestParams.add(new BasicNameValuePair("follow_user_id", String.valueOf(followUserId)));
                    requestParams.add(new BasicNameValuePair("transaction_id", purchase.getOrderId()));
                    requestParams.add(new BasicNameValuePair("signature", purchase.getSignature()));
                    requestParams.add(new BasicNameValuePair("product_id", productId));
                    requestParams.add(new BasicNameValuePair("localized_price", localizedPrice));
                    requestParams.add(new BasicNameValuePair("price", price));

                    // The consume is deferred until the server has recorded the receipt. If the
                    // server says no, the purchase stays unconsumed and still owned in Play.
                    serverApi.purchaseIos(requestParams, new ApiCallback() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                if (new JSONObject(response).getInt("proc") == 0) {
                                    // consumeParams is captured from the enclosing loop iteration,
                                    // so the consume uses the token of the purchase that was just
                                    // reported.
                                    billingClient.consumeAsync(consumeParams, consumeListener);
                                } else{
                                    // Ends the connection on a non-zero proc without calling the
                                    // callback. A reply that does not parse is swallowed and
                                    // leaves the connection open.
                                    billingClient.endConnection();
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                } else if (purchaseMode == 1) {
                    // Subscribe
                    if (!purchase.isAcknowledged()) {
                        // Only purchases not yet acknowledged are reported. Play expects
                        // subscriptions to be acknowledged, and that happens in ackListener after
                        // the server accepts.
                        final AcknowledgePurchaseParams acknowledgeParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        requestParams.clear();
                        requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                        requestParams.add(new BasicNameValuePair("receipt_data", purchase.getPurchaseToken()));
                        requestParams.add(new BasicNameValuePair("transaction_id", purchase.getOrderId()));
                        requestParams.add(new BasicNameValuePair("signature", purchase.getSignature()));
                        requestParams.add(new BasicNameValuePair("product_id", productId));
                        requestParams.add(new BasicNameValuePair("localized_price", localizedPrice));
                        requestParams.add(new BasicNameValuePair("price", price));

                        serverApi.purchaseSubscribe(requestParams, new ApiCallback() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    if (new JSONObject(response).getInt("proc") == 0) {
                                        // On success, ackListener sets the subscription flag and
                                        // notifies the caller.
                                        billingClient.acknowledgePurchase(acknowledgeParams, ackListener);
                                    } else{
                                        billingClient.endConnection();
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                    } else {
                        // An already acknowledged subscription needs no server call; only the
                        // local flag is brought up to date. recreate rebuilds the hosting Activity
                        // so it reloads with the new flag, and this happens only the first time
                        // the flag flips.
                        if (!isSubscribed()) {
                            setSubscribed(true);
                            Toast.makeText(context, "Item Purchased", Toast.LENGTH_SHORT).show();
                            ((Activity) context).recreate();
                        }
                    }
                } else if (purchaseMode == 2) {
                    // Buy likes
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // Same server fields as a gift, minus follow_user_id.
                    requestParams.clear();
                    requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                    requestParams.add(new BasicNameValuePair("receipt_data", purchase.getPurchaseToken()));
                    requestParams.add(new BasicNameValuePair("transaction_id", purchase.getOrderId()));
                    requestParams.add(new BasicNameValuePair("signature", purchase.getSignature()));
                    requestParams.add(new BasicNameValuePair("product_id", productId));
                    requestParams.add(new BasicNameValuePair("localized_price", localizedPrice));
                    requestParams.add(new BasicNameValuePair("price", price));

                    // Likes are consumed after the server accepts, so the same product can be
                    // bought again later.
                    serverApi.purchaseLikes(requestParams, new ApiCallback() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                if (new JSONObject(response).getInt("proc") == 0) {
                                    billingClient.consumeAsync(consumeParams, consumeListener);
                                } else{
                                    billingClient.endConnection();
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            } else if (purchase.getProducts().contains(productIdLower.toLowerCase()) && purchase.getPurchaseState() == 0) {
                // An entry for this product in state 0 (unspecified) clears the subscription flag,
                // whatever purchaseMode is.
                setSubscribed(false);
            }
        }
    }

    /**
     * Shows the gem gift dialog for a user. It loads "Gem" products from the server, prices them
     * through Play and lets the user choose one before paying. The content stays behind a progress
     * view until the SKU query succeeds. The pay button launches the billing flow for the current
     * pick, and the result arrives in onPurchasesUpdated with purchaseMode 0.
     */
    public void showGiftDialog(final String penpalName, final int penpalId, final TextResultListener callback) {
        // Set before any async work, so a purchase finishing from this dialog goes through the
        // gift branch of handlePurchases.
        purchaseMode = 0;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with a null parent, so the dialog's own window sets the final layout size once
        // setContentView runs.
        final View vLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.pay_dialog, null);

        // Custom layout
        TextView payBt = vLayout.findViewById(R.id.pay_bt);
        LinearLayout payLl = vLayout.findViewById(R.id.pay_ll);
        ImageView giftIv = vLayout.findViewById(R.id.gift_iv);
        ImageView gemIv = vLayout.findViewById(R.id.gem_iv);
        final ScrollView captureScroll = vLayout.findViewById(R.id.capture_scroll);
        final LinearLayout progressLL = vLayout.findViewById(R.id.progress_ll);

        // The gem icon replaces the gift icon in the shared pay_dialog layout.
        giftIv.setVisibility(View.GONE);
        gemIv.setVisibility(View.VISIBLE);
        gemIv.setImageDrawable(context.getResources().getDrawable(R.drawable.gem));

        // Stored now, so the close button and back key can report ("back","back") even before any
        // product has loaded.
        this.callback = callback;

        payLl.setEnabled(true);
        payLl.setBackground(context.getDrawable(R.drawable.button_style_touch_default));
        payBt.setText(localizer.localize("Buy and send"));

        ImageView dialogCloseIv = vLayout.findViewById(R.id.dialog_close_iv);
        TextView payTitleTv = vLayout.findViewById(R.id.pay_title_tv);
        TextView payContent1Tv = vLayout.findViewById(R.id.pay_content_1_tv);
        TextView payContent2Tv = vLayout.findViewById(R.id.pay_content_2_tv);
        TextView payContent3Tv = vLayout.findViewById(R.id.pay_content_3_tv);

        payTitleTv.setText("GEM " + localizer.localize("Gift"));

        try {
            // The penpal name is made bold by searching for it in the formatted text. If the name
            // does not appear, indexOf returns -1, setSpan throws, and the catch shows the same
            // text without styling.
            String str = String.format(localizer.localize("Keep in touch with {@} and show support."), penpalName);
            SpannableStringBuilder sps = new SpannableStringBuilder(str);
            sps.setSpan(new StyleSpan(Typeface.BOLD), str.indexOf(penpalName), str.indexOf(penpalName) + penpalName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            payContent1Tv.setText(sps);
        } catch (Exception e) {
            payContent1Tv.setText(String.format(localizer.localize("Keep in touch with {@} and show support."), penpalName));
        }

        payContent2Tv.setText(localizer.localize("The more you spend, the higher you are on the list of followers."));

        try {
            // The second line is joined with a newline here, while the fallback below joins the
            // two strings with no separator.
            String str = String.format(localizer.localize("{@} earns a share of purchase."), penpalName) + "\n" + localizer.localize("(Earns up to 70%)");
            SpannableStringBuilder sps = new SpannableStringBuilder(str);
            sps.setSpan(new StyleSpan(Typeface.BOLD), str.indexOf(penpalName), str.indexOf(penpalName) + penpalName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            payContent3Tv.setText(sps);
        } catch (Exception e) {
            payContent3Tv.setText(localizer.localize("{@} earns a share of purchase.") + localizer.localize("(Earns up to 70%)"));
        }

        final TextView purchaseItemTv = vLayout.findViewById(R.id.purchase_item_tv);
        // Lower-cased ids are collected outside the server callback so the billing callbacks can
        // use them later for the SKU query and the index lookup.
        final ArrayList<String> productIdLowerList = new ArrayList<>();
        requestParams.clear();
        requestParams.add(new BasicNameValuePair("type", "Gem"));
        // Everything after this call runs asynchronously. A non-zero proc or a parse error leaves
        // the dialog on its progress view, with billingClient possibly still null.
        serverApi.getProductIds(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                final ArrayList<String> titleList = new ArrayList<>();
                final ArrayList<String> productIdList = new ArrayList<>();
                final ArrayList<String> priceList = new ArrayList<>();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("proc") == 0) {
                        // product_ids holds a JSON array encoded as a string, so it is read as a
                        // string and parsed a second time.
                        final JSONArray productArray = new JSONArray(jsonObject.getString("product_ids"));
                        JSONObject jsonObject1;
                        for (int i = 0; i < productArray.length(); i++) {
                            jsonObject1 = productArray.getJSONObject(i);
                            // Turns the server title into a format string. For example, "Pack {@}"
                            // becomes "Pack %s", which is later filled with the SKU's localized
                            // price to give "Pack 1.99".
                            titleList.add(jsonObject1.getString("title").replace("{@}", "%s"));
                            productIdList.add(jsonObject1.getString("product_id"));
                            priceList.add(jsonObject1.getString("price"));
                            productIdLowerList.add(jsonObject1.getString("product_id").toLowerCase());
                        }

                        // A new client is built for every response, and the field is overwritten.
                        // enablePendingPurchases is required by the library before build.
                        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(PurchaseManager.this).build();
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                // Response code 0 means OK. Any other code only shows a toast and
                                // leaves the dialog showing its progress view.
                                if (billingResult.getResponseCode() == 0) {
                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    // Queries one-time ("inapp") products using the lower-cased
                                    // ids, so these must match the Play product ids exactly.
                                    params.setSkusList(productIdLowerList).setType("inapp");
                                    billingClient.querySkuDetailsAsync(
                                            params.build(),
                                            new SkuDetailsResponseListener() {
                                                public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                                                    if (billingResult.getResponseCode() == 0) {
                                                        // The gift target is recorded only once SKU details
                                                        // have arrived, and is later sent with the purchase.
                                                        followUserId = penpalId;

                                                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                                            // Orders the SKU list by priceAmountMicros, lowest
                                                            // first. For example, 990000 (0.99) sorts before
                                                            // 4990000 (4.99).
                                                            Collections.sort(skuDetailsList, new Comparator<SkuDetails>() {
                                                                @Override
                                                                public int compare(SkuDetails skuDetails1, SkuDetails skuDetails2) {
                                                                    if (skuDetails1.getPriceAmountMicros() >= skuDetails2.getPriceAmountMicros()) {
                                                                        return 1;
                                                                    } else if (skuDetails1.getPriceAmountMicros() <= skuDetails2.getPriceAmountMicros()){
                                                                        return -1;
                                                                    } else {
                                                                        return 0;
                                                                    }
                                                                }
                                                            });

                                                            // Fills title i with the price of SKU i as it stands
                                                            // after sorting; titleList itself keeps the server's
                                                            // order.
                                                            for (int i = 0; i < skuDetailsList.size(); i++) {
                                                                titleList.set(i, String.format(titleList.get(i), skuDetailsList.get(i).getPrice()));
                                                            }

                                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        // The view changes are posted to the UI thread,
                                                                        // since this callback may run off the main thread.
                                                                        progressLL.setVisibility(View.GONE);
                                                                        captureScroll.setVisibility(View.VISIBLE);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });

                                                            // Preselects the first entry, so paying without
                                                            // opening the picker buys item 0.
                                                            purchaseItemTv.setText(titleList.get(0));
                                                            productId = productIdList.get(0);
                                                            productIdLower = productIdLowerList.get(0);
                                                            localizedPrice = skuDetailsList.get(0).getPrice();
                                                            price = priceList.get(0);

                                                            // Tapping the item opens a list of titles. The
                                                            // chosen position sets all four selection fields
                                                            // from the lists at that same index.
                                                            purchaseItemTv.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    final ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(context,
                                                                            R.layout.spinner_item, titleList);

                                                                    androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(context);
                                                                    b.setAdapter(titleAdapter, new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            String title = titleAdapter.getItem(which);
                                                                            productId = productIdList.get(which);
                                                                            productIdLower = productIdLowerList.get(which);
                                                                            localizedPrice = skuDetailsList.get(which).getPrice();
                                                                            price = priceList.get(which);

                                                                            purchaseItemTv.setText(title);
                                                                        }
                                                                    });
                                                                    b.show();
                                                                }
                                                            });

                                                            // Paying closes the dialog and then launches the
                                                            // billing flow. The flow's result later reaches
                                                            // onPurchasesUpdated rather than this listener.
                                                            payLl.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    dialog.cancel();

                                                                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                                                    // Finds the SKU by looking up the position of
                                                                    // productIdLower in the server-ordered id list and
                                                                    // using that position in the sorted SKU list.
                                                                    BillingFlowParams flowParams = builder.setSkuDetails(skuDetailsList.get(productIdLowerList.indexOf(productIdLower)))
                                                                            .build();

                                                                    billingClient.launchBillingFlow((Activity) context, flowParams);
                                                                }
                                                            });
                                                        } else {
                                                            // Reached when Play returned no details for any
                                                            // requested id. The dialog stays open on its
                                                            // progress view.
                                                            Toast.makeText(context.getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(context.getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                    );
                                } else {
                                    Toast.makeText(context.getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            // A dropped billing connection is not retried here; later billing
                            // calls run on the disconnected client.
                            public void onBillingServiceDisconnected() {
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        });

        // Closing ends the billing connection and reports ("back","back"). billingClient is used
        // here without a null check.
        dialogCloseIv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Google Play Billing
                billingClient.endConnection();
                dialog.dismiss();
                callback.onTextReceived("back", "back");
            }
        });

        // The dismiss listener is empty; the close button and the back-key handler report the
        // outcome themselves.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        // setCancelable(false) below stops the back key from closing the dialog, so this handler
        // closes it, ends billing and reports "back". It returns false, so the key event is still
        // passed on.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (billingClient != null) // Google Play Billing
                        billingClient.endConnection();

                    dialog.dismiss();
                    callback.onTextReceived("back", "back");
                }
                return false;
            }
        });

        dialog.setContentView(vLayout);
        // Resizes the window for the soft keyboard and keeps the keyboard hidden when the dialog
        // opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // A transparent window background lets the layout's own background define the dialog's
        // visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Follows or unfollows a user without any purchase. It preloads an interstitial ad, stores the
     * callback and target, and then sends the request through subscribeFollow.
     */
    public void followUser(final String penpalName, final int followUserId, final boolean subscribe, TextResultListener callback) {
        adHelper = AdManager.getInstance();
        // Only starts loading the ad; nothing in this method shows it.
        AdManager.loadInterstitialAd(context);

        this.callback = callback;
        this.followUserId = followUserId;

        subscribeFollow(subscribe);
    }

    /**
     * Loads "Msg" products and, once SKU details arrive, selects the cheapest one and immediately
     * launches its billing flow. The product picker is attached, but the flow starts in the same
     * UI-thread step. Purchases go through handlePurchases with purchaseMode 0, like gifts.
     */
    public void showMessageDialog(final String penpalName, final int penpalId, final TextResultListener callback) {
        // Mode 0 means the purchase is reported with followUserId, which is set to penpalId once
        // SKUs load.
        purchaseMode = 0;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View vLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.pay_dialog, null);

        // Custom layout
        TextView payBt = vLayout.findViewById(R.id.pay_bt);
        LinearLayout payLl = vLayout.findViewById(R.id.pay_ll);
        ImageView giftIv = vLayout.findViewById(R.id.gift_iv);
        ImageView gemIv = vLayout.findViewById(R.id.gem_iv);
        final ScrollView captureScroll = vLayout.findViewById(R.id.capture_scroll);
        final LinearLayout progressLL = vLayout.findViewById(R.id.progress_ll);

        // Only the gift icon is hidden; the title and content views of the layout keep their
        // default text.
        giftIv.setVisibility(View.GONE);

        this.callback = callback;

        final TextView purchaseItemTv = vLayout.findViewById(R.id.purchase_item_tv);
        final ArrayList<String> productIdLowerList = new ArrayList<>();
        requestParams.clear();
        // Asks the server for message products rather than gems.
        requestParams.add(new BasicNameValuePair("type", "Msg"));
        serverApi.getProductIds(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                final ArrayList<String> titleList = new ArrayList<>();
                final ArrayList<String> productIdList = new ArrayList<>();
                final ArrayList<String> priceList = new ArrayList<>();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("proc") == 0) {
                        final JSONArray productArray = new JSONArray(jsonObject.getString("product_ids"));
                        JSONObject jsonObject1;
                        for (int i = 0; i < productArray.length(); i++) {
                            jsonObject1 = productArray.getJSONObject(i);
                            titleList.add(jsonObject1.getString("title").replace("{@}", "%s"));
                            productIdList.add(jsonObject1.getString("product_id"));
                            priceList.add(jsonObject1.getString("price"));
                            productIdLowerList.add(jsonObject1.getString("product_id").toLowerCase());
                        }

                        // Replaces any earlier client with a new one for this product list.
                        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(PurchaseManager.this).build();
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == 0) {
                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    params.setSkusList(productIdLowerList).setType("inapp");
                                    billingClient.querySkuDetailsAsync(
                                            params.build(),
                                            new SkuDetailsResponseListener() {
                                                public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                                                    if (billingResult.getResponseCode() == 0) {
                                                        // Sets the recipient sent to the server with the
                                                        // purchase.
                                                        followUserId = penpalId;

                                                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                                            Collections.sort(skuDetailsList, new Comparator<SkuDetails>() {
                                                                @Override
                                                                public int compare(SkuDetails skuDetails1, SkuDetails skuDetails2) {
                                                                    if (skuDetails1.getPriceAmountMicros() >= skuDetails2.getPriceAmountMicros()) {
                                                                        return 1;
                                                                    } else if (skuDetails1.getPriceAmountMicros() <= skuDetails2.getPriceAmountMicros()){
                                                                        return -1;
                                                                    } else {
                                                                        return 0;
                                                                    }
                                                                }
                                                            });

                                                            for (int i = 0; i < skuDetailsList.size(); i++) {
                                                                titleList.set(i, String.format(titleList.get(i), skuDetailsList.get(i).getPrice()));
                                                            }

                                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // captureScroll is not made visible in this flow;
                                                                    // only the progress view is hidden before the
                                                                    // billing flow starts.
                                                                    progressLL.setVisibility(View.GONE);
                                                                    purchaseItemTv.setText(titleList.get(0));
                                                                    productId = productIdList.get(0);
                                                                    productIdLower = productIdLowerList.get(0);
                                                                    localizedPrice = skuDetailsList.get(0).getPrice();
                                                                    price = priceList.get(0);

                                                                    // The title picker is attached to purchaseItemTv,
                                                                    // but the dialog is cancelled just below, so it can
                                                                    // only be reached if the dialog is shown again.
                                                                    purchaseItemTv.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            final ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(context,
                                                                                    R.layout.spinner_item, titleList);

                                                                            androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(context);
                                                                            b.setAdapter(titleAdapter, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    String title = titleAdapter.getItem(which);
                                                                                    productId = productIdList.get(which);
                                                                                    productIdLower = productIdLowerList.get(which);
                                                                                    localizedPrice = skuDetailsList.get(which).getPrice();
                                                                                    price = priceList.get(which);

                                                                                    purchaseItemTv.setText(title);
                                                                                }
                                                                            });
                                                                            b.show();
                                                                        }
                                                                    });
                                                                    // The dialog is cancelled before the billing flow
                                                                    // opens, so the Play purchase screen appears on top
                                                                    // of the Activity.
                                                                    dialog.cancel();

                                                                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                                                    // With the defaults just set, this is the SKU at the
                                                                    // index of the first server id in the price-sorted
                                                                    // list.
                                                                    BillingFlowParams flowParams = builder.setSkuDetails(skuDetailsList.get(productIdLowerList.indexOf(productIdLower)))
                                                                            .build();

                                                                    billingClient.launchBillingFlow((Activity) context, flowParams);
                                                                }
                                                            });

                                                        } else {
                                                            Toast.makeText(context.getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(context.getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                    );
                                } else {
                                    Toast.makeText(context.getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            public void onBillingServiceDisconnected() {
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        // The back key ends billing, closes the dialog and reports "back". The key event is not
        // consumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (billingClient != null) // Google Play Billing
                        billingClient.endConnection();

                    dialog.dismiss();
                    callback.onTextReceived("back", "back");
                }
                return false;
            }
        });

        dialog.setContentView(vLayout);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.show();
    }

    // Google Play Billing
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @androidx.annotation.Nullable List<Purchase> purchases) {
        // Receives billing flow results for every client this class builds. Code 0 with a non-null
        // list goes to handlePurchases. Code 7 (item already owned) is ignored and the connection
        // stays open. Any other code, including 1 (user cancelled), ends the connection and
        // reports ("back","back").
        if (billingResult.getResponseCode() == 0
                && purchases != null) {
            // A code 0 result with a null list falls through to the error branch below and is
            // reported as "back".
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == 7) {
            // Item already owned: nothing to do
        } else {
            if (billingResult.getResponseCode() == 1) {
                // Cancelled by the user
                if (billingClient != null)
                    billingClient.endConnection();
            } else {
                if (billingClient != null)
                    billingClient.endConnection();
            }

            // callback must already be set; every dialog method stores it before a billing flow
            // can start.
            callback.onTextReceived("back", "back");
        }
    }

    /**
     * Shows the likes purchase as a dark overlay with a progress view and then a picker dialog of
     * "Likes" products. Picking an item launches the billing flow right away. A failed SKU query
     * or an empty SKU list cancels the overlay and reports ("back","back"). A failed billing setup
     * shows a toast and leaves the overlay open.
     */
    public void showLikeDialog(final TextResultListener callback) {
        // Mode 2 sends the eventual purchase to purchaseLikes and consumes it afterwards.
        purchaseMode = 2;
        adLoaded = false;
        dialogVisible = false;
        adHelper = AdManager.getInstance();

        // Uses a full-screen theme, and its window background is set to a translucent dark overlay
        // below.
        final Dialog dialog = new Dialog(context, R.style.AppThemeNoActionBarBlack);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View vLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.buy_gem_dialog, null);

        // Custom layout
        final LinearLayout progressLL = vLayout.findViewById(R.id.progress_ll);
        this.callback = callback;

        final ArrayList<String> productIdLowerList = new ArrayList<>();
        requestParams.clear();
        requestParams.add(new BasicNameValuePair("type", "Likes"));
        serverApi.getProductIds(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                final ArrayList<String> titleList = new ArrayList<>();
                final ArrayList<String> productIdList = new ArrayList<>();
                final ArrayList<String> priceList = new ArrayList<>();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("proc") == 0) {
                        final JSONArray productArray = new JSONArray(jsonObject.getString("product_ids"));
                        JSONObject jsonObject1;
                        for (int i = 0; i < productArray.length(); i++) {
                            jsonObject1 = productArray.getJSONObject(i);
                            titleList.add(jsonObject1.getString("title").replace("{@}", "%s"));
                            productIdList.add(jsonObject1.getString("product_id"));
                            priceList.add(jsonObject1.getString("price"));
                            productIdLowerList.add(jsonObject1.getString("product_id").toLowerCase());
                        }

                        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(PurchaseManager.this).build();
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == 0) {
                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    params.setSkusList(productIdLowerList).setType("inapp");
                                    billingClient.querySkuDetailsAsync(
                                            params.build(),
                                            new SkuDetailsResponseListener() {
                                                public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                                                    if (billingResult.getResponseCode() == 0) {
                                                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                                            Collections.sort(skuDetailsList, new Comparator<SkuDetails>() {
                                                                @Override
                                                                public int compare(SkuDetails skuDetails1, SkuDetails skuDetails2) {
                                                                    if (skuDetails1.getPriceAmountMicros() >= skuDetails2.getPriceAmountMicros()) {
                                                                        return 1;
                                                                    } else if (skuDetails1.getPriceAmountMicros() <= skuDetails2.getPriceAmountMicros()){
                                                                        return -1;
                                                                    } else {
                                                                        return 0;
                                                                    }
                                                                }
                                                            });

                                                            for (int i = 0; i < skuDetailsList.size(); i++) {
                                                                titleList.set(i, String.format(titleList.get(i), skuDetailsList.get(i).getPrice()));
                                                            }

                                                            // Marks the list as ready. This method has no ad
                                                            // callback, so the flag is only reset again by the
                                                            // back key.
                                                            dialogVisible = true;

                                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    progressLL.setVisibility(View.GONE);
                                                                    try {
                                                                        // Preselects item 0 in the same way as the other
                                                                        // dialogs, although here any tap in the picker
                                                                        // overwrites every field.
                                                                        productId = productIdList.get(0);
                                                                        productIdLower = productIdLowerList.get(0);
                                                                        localizedPrice = skuDetailsList.get(0).getPrice();
                                                                        price = priceList.get(0);

                                                                        final ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(context,
                                                                                R.layout.spinner_item, titleList);

                                                                        androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(context);
                                                                        // The title is colored through HTML font markup.
                                                                        // "GGG" in the localized text is replaced with
                                                                        // "GEM", e.g. "Buy GGG" becomes "Buy GEM".
                                                                        b.setTitle(Html.fromHtml("<font color='#E6437A'>" + localizer.localize("Buy GGG").replace("GGG", "GEM") + "</font>"));
                                                                        b.setAdapter(titleAdapter, new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                productId = productIdList.get(which);
                                                                                productIdLower = productIdLowerList.get(which);
                                                                                localizedPrice = skuDetailsList.get(which).getPrice();
                                                                                price = priceList.get(which);
                                                                                // dialog here is the picker's own DialogInterface
                                                                                // parameter, which hides the outer overlay variable,
                                                                                // so only the picker is closed before billing
                                                                                // starts.
                                                                                dialog.cancel();

                                                                                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                                                                // Looks up the picked id's position in the
                                                                                // server-ordered list and uses that position in the
                                                                                // price-sorted SKU list.
                                                                                BillingFlowParams flowParams = builder.setSkuDetails(skuDetailsList.get(productIdLowerList.indexOf(productIdLower)))
                                                                                        .build();

                                                                                billingClient.launchBillingFlow((Activity) context, flowParams);
                                                                            }
                                                                        });

                                                                        // Cancelling the picker, for example with the back
                                                                        // key or an outside tap, also cancels the overlay
                                                                        // behind it. No callback is called on this path.
                                                                        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                            @Override
                                                                            public void onCancel(DialogInterface arg0) {
                                                                                dialog.cancel();
                                                                            }
                                                                        });
                                                                        b.show();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // No SKU matched, so the overlay is closed and the
                                                            // caller gets ("back","back") before the toast is
                                                            // shown.
                                                            dialog.cancel();
                                                            PurchaseManager.this.callback.onTextReceived("back", "back");
                                                            Toast.makeText(context.getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        dialog.cancel();
                                                        PurchaseManager.this.callback.onTextReceived("back", "back");
                                                        Toast.makeText(context.getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                    );
                                } else {
                                    // Billing setup failed. Only a toast is shown, and the overlay
                                    // stays up with its progress view.
                                    Toast.makeText(context.getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            public void onBillingServiceDisconnected() {
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        // The cancel and dismiss listeners are empty here; the cleanup for cancel paths happens at
        // the call sites.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        // The back key ends billing, closes the overlay, reports "back" and resets both readiness
        // flags.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (billingClient != null) // Google Play Billing
                        billingClient.endConnection();

                    dialog.dismiss();
                    callback.onTextReceived("back", "back");
                    adLoaded = false;
                    dialogVisible = false;
                }
                return false;
            }
        });

        dialog.setContentView(vLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.overlay_dark_20)));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Offers three ways to get likes on one screen: buying a product, watching a rewarded ad, or
     * sharing a link. The banner adView is added to the dialog and removed again on dismiss or
     * cancel. Two async loads run side by side: the rewarded ad, which enables or disables the ad
     * button, and the product list, which reveals the content and wires the buy and ad buttons.
     * noGems shows an extra notice line.
     */
    public void showLikeAdDialog(final boolean noGems, final AdView adView, final TextResultListener callback) {
        purchaseMode = 2;
        adLoaded = false;
        dialogVisible = false;
        adHelper = AdManager.getInstance();

        final Dialog dialog = new Dialog(context, R.style.AppThemeNoActionBarBlack);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View vLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_like_ad, null);

        // Custom layout
        TextView payBt = vLayout.findViewById(R.id.pay_bt);
        // Button labels are run through the localizer, so they follow the user's language.
        payBt.setText(localizer.localize("Buy"));

        LinearLayout payLl = vLayout.findViewById(R.id.pay_ll);
        TextView adTv = vLayout.findViewById(R.id.ad_bt);
        adTv.setText(localizer.localize("View Ad"));
        TextView shareTv = vLayout.findViewById(R.id.share_bt);
        shareTv.setText(localizer.localize("Share link"));
        LinearLayout shareLl = vLayout.findViewById(R.id.share_ll);

        // Share opens ShareActivity with where="like" and leaves this dialog open behind it.
        shareLl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtra("where", "like");
                context.startActivity(intent);
            }
        });

        final LinearLayout adLl = vLayout.findViewById(R.id.ad_ll);
        final LinearLayout adProgressLl = vLayout.findViewById(R.id.ad_progress_ll);
        // The ad button area shows its own progress view until the rewarded ad callback hides it.
        adProgressLl.setVisibility(View.VISIBLE);
        ImageView giftIv = vLayout.findViewById(R.id.gift_iv);
        final ScrollView captureScroll = vLayout.findViewById(R.id.capture_scroll);
        final LinearLayout progressLL = vLayout.findViewById(R.id.progress_ll);

        giftIv.setVisibility(View.GONE);
        this.callback = callback;

        final LinearLayout adViewLl = vLayout.findViewById(R.id.ad_view_ll);
        try {
            // addView throws if adView is still attached to another parent; the catch leaves the
            // banner out instead of failing.
            adViewLl.addView(adView);
        } catch (Exception e) {}

        ImageView adCloseIv = vLayout.findViewById(R.id.dialog_close_iv);
        TextView contentTv = vLayout.findViewById(R.id.content_tv);
        LinearLayout contentLl = vLayout.findViewById(R.id.content_ll);

        // Shows the notice only when the caller says the user has no gems. "GGG" is replaced with
        // "GEM" in the same way as the title below.
        if (noGems) {
            contentLl.setVisibility(View.VISIBLE);
            String str = localizer.localize("You have no more GEM.").replace("GGG", "GEM");
            contentTv.setText(str);
        } else {
            contentLl.setVisibility(View.GONE);
        }

        TextView payTitleTv = vLayout.findViewById(R.id.pay_title_tv);
        String str = localizer.localize("Three ways to get GGG").replace("GGG", "GEM");
        payTitleTv.setText(str);

        // The rewarded ad loads in parallel with the product list. When the load finishes, the
        // callback hides the ad progress view and reveals the content if the product list is
        // already in. It enables the ad button when adOpened is true and disables it otherwise.
        // Any exception still marks adLoaded.
        AdManager.loadRewardedAdWithCallback(context, new FinishListener() {
            public void onFinished(boolean adOpened) {
                try {
                    adProgressLl.setVisibility(View.GONE);

                    // The content is revealed here only if the SKU callback finished first.
                    // Otherwise that callback reveals it itself.
                    if (dialogVisible) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressLL.setVisibility(View.GONE);
                                    captureScroll.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    // adLoaded is set whether or not an ad is available; adOpened decides whether
                    // the button is usable.
                    adLoaded = true;
                    // adLl is changed directly, without runOnUiThread, unlike the reveal step
                    // above.
                    if (adOpened) {
                        adLl.setEnabled(true);
                        adLl.setBackground(context.getDrawable(R.drawable.button_style_touch_default));
                    } else {
                        adLl.setEnabled(false);
                        adLl.setBackground(context.getDrawable(R.drawable.button_style_disable));
                    }
                } catch (Exception e) {
                    adLoaded = true;
                }
            }
        });

        final ArrayList<String> productIdLowerList = new ArrayList<>();
        requestParams.clear();
        requestParams.add(new BasicNameValuePair("type", "Likes"));
        // Same product-list and SKU query sequence as showLikeDialog, but the results go into the
        // buy and ad buttons of this dialog rather than into a picker shown right away.
        serverApi.getProductIds(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                final ArrayList<String> titleList = new ArrayList<>();
                final ArrayList<String> productIdList = new ArrayList<>();
                final ArrayList<String> priceList = new ArrayList<>();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("proc") == 0) {
                        final JSONArray productArray = new JSONArray(jsonObject.getString("product_ids"));
                        JSONObject jsonObject1;
                        for (int i = 0; i < productArray.length(); i++) {
                            jsonObject1 = productArray.getJSONObject(i);
                            titleList.add(jsonObject1.getString("title").replace("{@}", "%s"));
                            productIdList.add(jsonObject1.getString("product_id"));
                            priceList.add(jsonObject1.getString("price"));
                            productIdLowerList.add(jsonObject1.getString("product_id").toLowerCase());
                        }

                        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(PurchaseManager.this).build();
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                if (billingResult.getResponseCode() == 0) {
                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    params.setSkusList(productIdLowerList).setType("inapp");
                                    billingClient.querySkuDetailsAsync(
                                            params.build(),
                                            new SkuDetailsResponseListener() {
                                                public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                                                    if (billingResult.getResponseCode() == 0) {
                                                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                                            Collections.sort(skuDetailsList, new Comparator<SkuDetails>() {
                                                                @Override
                                                                public int compare(SkuDetails skuDetails1, SkuDetails skuDetails2) {
                                                                    if (skuDetails1.getPriceAmountMicros() >= skuDetails2.getPriceAmountMicros()) {
                                                                        return 1;
                                                                    } else if (skuDetails1.getPriceAmountMicros() <= skuDetails2.getPriceAmountMicros()){
                                                                        return -1;
                                                                    } else {
                                                                        return 0;
                                                                    }
                                                                }
                                                            });

                                                            for (int i = 0; i < skuDetailsList.size(); i++) {
                                                                titleList.set(i, String.format(titleList.get(i), skuDetailsList.get(i).getPrice()));
                                                            }

                                                            try {
                                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            progressLL.setVisibility(View.GONE);
                                                                            captureScroll.setVisibility(View.VISIBLE);
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                });

                                                                // Set after the reveal is posted, so an ad callback
                                                                // arriving later also finds the content ready.
                                                                dialogVisible = true;

                                                                // Defaults to item 0. The buy flow below overwrites
                                                                // all four fields with the picked item before
                                                                // launching billing.
                                                                productId = productIdList.get(0);
                                                                productIdLower = productIdLowerList.get(0);
                                                                localizedPrice = skuDetailsList.get(0).getPrice();
                                                                price = priceList.get(0);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }

                                                            // The buy button opens a picker of priced titles. A
                                                            // pick sets the selection, closes both the picker
                                                            // and this dialog, and launches billing with
                                                            // purchaseMode 2.
                                                            payLl.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    final ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(context,
                                                                            R.layout.spinner_item, titleList);

                                                                    androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(context);
                                                                    b.setAdapter(titleAdapter, new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialogInterface, int which) {
                                                                            productId = productIdList.get(which);
                                                                            productIdLower = productIdLowerList.get(which);
                                                                            localizedPrice = skuDetailsList.get(which).getPrice();
                                                                            price = priceList.get(which);
                                                                            dialogInterface.cancel();
                                                                            // Cancelling the outer dialog also runs its cancel
                                                                            // listener, which removes the banner ad view.
                                                                            dialog.cancel();

                                                                            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                                                                            BillingFlowParams flowParams = builder.setSkuDetails(skuDetailsList.get(productIdLowerList.indexOf(productIdLower)))
                                                                                    .build();

                                                                            billingClient.launchBillingFlow((Activity) context, flowParams);
                                                                        }
                                                                    });
                                                                    b.show();
                                                                }
                                                            });

                                                            // The ad button shows the preloaded rewarded ad if
                                                            // there is one. If getRewardedAd returns null, the
                                                            // tap does nothing.
                                                            adLl.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    RewardedAd mRewardedAd = AdManager.getRewardedAd();

                                                                    if (mRewardedAd != null) {
                                                                        // Cleared before the ad is shown, so a reward from
                                                                        // an earlier viewing cannot be counted again.
                                                                        rewardAmount = 0;

                                                                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                                            @Override
                                                                            public void onAdShowedFullScreenContent() {
                                                                            }

                                                                            @Override
                                                                            public void onAdDismissedFullScreenContent() {
                                                                                // On dismissal this dialog closes and billing ends
                                                                                // before the reward is checked. Without a reward the
                                                                                // caller gets no callback on this path.
                                                                                dialog.cancel();
                                                                                billingClient.endConnection();

                                                                                // The grant is requested only when
                                                                                // onUserEarnedReward reported an amount above 0.
                                                                                // Dismissing the ad early leaves the amount at 0.
                                                                                if (rewardAmount > 0) {
                                                                                    requestParams.clear();
                                                                                    requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                                                                                    // Builds a pseudo-receipt from the current time and
                                                                                    // the user id. For example, time 123456 and user 42
                                                                                    // give "ad-123456-42". The two fields call
                                                                                    // currentTimeMillis separately and can differ by a
                                                                                    // millisecond.
                                                                                    requestParams.add(new BasicNameValuePair("receipt_data", "ad-" + System.currentTimeMillis() + "-" + PrefsHelper.getInteger("user_id", 0)));
                                                                                    requestParams.add(new BasicNameValuePair("transaction_id", "ad-" + System.currentTimeMillis() + "-" + PrefsHelper.getInteger("user_id", 0)));
                                                                                    // Ad grants are sent with price and localized_price
                                                                                    // both "0", and with no product_id or signature.
                                                                                    requestParams.add(new BasicNameValuePair("localized_price", "0"));
                                                                                    requestParams.add(new BasicNameValuePair("price", "0"));

                                                                                    serverApi.purchaseLikes(requestParams, new ApiCallback() {
                                                                                        @Override
                                                                                        public void onResponse(String response) {
                                                                                            try {
                                                                                                // proc 0 reports ("ad","ad"). proc -2 shows a
                                                                                                // localized rate-limit toast and reports
                                                                                                // ("limit","limit"). Any other proc, or a reply that
                                                                                                // does not parse, gives no callback.
                                                                                                int status = new JSONObject(response).getInt("proc");

                                                                                                if (status == 0) {
                                                                                                    PurchaseManager.this.callback.onTextReceived("ad", "ad");
                                                                                                } else if (status == -2) {
                                                                                                    Toast.makeText(context, localizer.localize("Rate limit exceeded"), Toast.LENGTH_SHORT).show();
                                                                                                    PurchaseManager.this.callback.onTextReceived("limit", "limit");
                                                                                                }
                                                                                            } catch (Exception e) {

                                                                                            }
                                                                                        }
                                                                                    });
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                                                // When the ad fails to show, a new rewarded ad
                                                                                // starts loading. This dialog stays open and the
                                                                                // caller is not notified.
                                                                                AdManager.loadRewardedAd(context);
                                                                            }
                                                                        });

                                                                        mRewardedAd.show((Activity) context, new OnUserEarnedRewardListener() {
                                                                            @Override
                                                                            public void onUserEarnedReward(RewardItem rewardItem) {
                                                                                // Records the amount for
                                                                                // onAdDismissedFullScreenContent to check.
                                                                                rewardAmount = rewardItem.getAmount();
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // No SKUs matched, so the dialog is closed with a
                                                            // "back" report, even if the ad path would still
                                                            // work.
                                                            dialog.cancel();
                                                            PurchaseManager.this.callback.onTextReceived("back", "back");
                                                            Toast.makeText(context.getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                                                        }
                                                    } else {
                                                        dialog.cancel();
                                                        PurchaseManager.this.callback.onTextReceived("back", "back");
                                                        Toast.makeText(context.getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                    );
                                } else {
                                    // Billing setup failed. Only a toast is shown, so the product
                                    // area stays behind its progress view.
                                    Toast.makeText(context.getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }

                            public void onBillingServiceDisconnected() {
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Ad close
        adCloseIv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // billingClient is still null if the product list never arrived. The catch
                    // then repeats the dismiss, the "back" report and the flag reset, so closing
                    // still works.
                    billingClient.endConnection();
                    dialog.dismiss();
                    callback.onTextReceived("back", "back");

                    adLoaded = false;
                    dialogVisible = false;
                } catch (Exception e) {
                    dialog.dismiss();
                    callback.onTextReceived("back", "back");
                    adLoaded = false;
                    dialogVisible = false;
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The banner is removed on dismiss so the same AdView can be added to another
                // parent later.
                adViewLl.removeAllViews();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancel paths such as the buy pick and the ad dismissal also remove the banner.
                adViewLl.removeAllViews();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // The back key ends billing if a client exists, closes the dialog, reports "back"
                // and resets both flags. It returns false, so the event is not consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (billingClient != null) // Google Play Billing
                        billingClient.endConnection();

                    dialog.dismiss();
                    callback.onTextReceived("back", "back");
                    adLoaded = false;
                    dialogVisible = false;
                }
                return false;
            }
        });

        dialog.setContentView(vLayout);
        // An opaque black background, unlike the translucent overlay used by showLikeDialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dialog.setCancelable(false);
        dialog.show();
    }
}

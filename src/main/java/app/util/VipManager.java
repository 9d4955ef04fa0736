/*
 * Manages one VIP subscription through Google Play Billing. Construction loads the product list
 * from the cached "subs" file, or from the server when the file is missing or empty. It then
 * connects a BillingClient, looks up the first product, checks the purchases already held, and
 * reports the status to the optional FinishListener. showSubscribeDialog shows the paywall, and
 * its pay tap launches the billing flow built during that setup. The result arrives in
 * onPurchasesUpdated, whose handlePurchases reports a new purchase to the server, then
 * acknowledges it with Play, and only then saves the "subs" flag and tells the dialog's listener
 * "ok".
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.activity.PdfViewActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiCallback;
import api.FinishListener;
import api.ServerApi;
import api.TextResultListener;
import app.model.PurchaseReceipt;
import security.PurchaseVerifier;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VipManager implements PurchasesUpdatedListener {

    /**
     * Set when the pay tap launches a billing flow and cleared at the end of onPurchasesUpdated,
     * so repeated taps while a flow is open launch nothing more.
     */
    private boolean purchasing = false;
    /**
     * In-memory subscription status, written by the startup purchase query and by a successful
     * acknowledgement; isSubscribed returns it and never reads the saved preference.
     */
    private boolean subscribed = false;
    private BillingClient billingClient;
    /**
     * Built only inside the startup purchase-query callback, for a user found not subscribed; the
     * pay tap in showSubscribeDialog passes it to launchBillingFlow.
     */
    private BillingFlowParams billingFlowParams;
    /**
     * productId keeps the server's casing and is what gets reported to the server; productIdLower
     * is the lowercased form matched against the product lists of Play purchases.
     */
    private String productId, productIdLower;
    private Context context;
    private ServerApi serverApi;
    /**
     * One request list shared by every server call here; each call clears it before adding its own
     * pairs.
     */
    private ArrayList<NameValuePair> params;
    private LocalizedStrings translator;
    /**
     * Optional; told the subscription status once the startup billing queries finish, and only if
     * they get that far.
     */
    private FinishListener subsListener;
    /**
     * price is the server-supplied string, localizedPrice the Play-formatted price of the first
     * pricing phase, and displayPrice that same price placed into the localized per-month label.
     */
    private String price, localizedPrice, displayPrice;
    /**
     * Assigned the paywall dialog only when a purchase flow starts, so onPurchasesUpdated knows
     * which dialog to cancel.
     */
    private Dialog dialog;
    /**
     * Receives "ok" after a purchase is acknowledged; set each time showSubscribeDialog runs.
     */
    private TextResultListener resultListener;

    /**
     * Starts product loading at once; the billing work finishes in later callbacks, so
     * isSubscribed stays false until they have run.
     */
    public VipManager(Context context) {
        this.context = context;
        serverApi = new ServerApi(context);
        params = new ArrayList<>();
        translator = new LocalizedStrings(context);
        PrefsHelper.getInstance(context);
        loadProducts();
    }

    /**
     * Same setup as the one-argument constructor, but the listener is stored after loadProducts
     * has started; it is read only inside the billing callbacks that run afterwards.
     */
    public VipManager(Context context, FinishListener finishListener) {
        this.context = context;
        serverApi = new ServerApi(context);
        params = new ArrayList<>();
        translator = new LocalizedStrings(context);
        PrefsHelper.getInstance(context);
        loadProducts();
        subsListener = finishListener;
    }

    /**
     * Uses the cached array from the "subs" file when it has entries; otherwise asks the server
     * with type Subs, caches the returned array and queries it, so the next launch skips the
     * server call. A proc other than 0 or a parse error leaves billing unset.
     */
    private void loadProducts() {
        JSONArray array = FileStorage.readJsonArrayFile(context, "subs");
        if (array != null && array.length() != 0) {
            queryProducts(array);
        } else {
            params.clear();
            params.add(new BasicNameValuePair("type", "Subs"));
            serverApi.getProductIds(params, new ApiCallback() {
                @Override
                public void onResponse(String output) {
                    try {
                        JSONObject jObj = new JSONObject(output);
                        int result = jObj.getInt("proc");
                        if (result == 0) {
                            // The product_ids value arrives as a JSON array encoded inside a
                            // string, so it is parsed a second time.
                            JSONArray array = new JSONArray(jObj.getString("product_ids"));
                            FileStorage.writeJsonArrayFile(context, "subs", array);
                            queryProducts(array);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Checks the raw purchase JSON against its Play signature with the embedded base64 public key;
     * an IOException from the verifier counts as a failed check.
     */
    private boolean verifySignature(String json, String signature) {
        try {
            return PurchaseVerifier.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApNMSyu48TtOHYNMXQWl0TbNG5VVo/qSgXNcTnXl+P6TUW1lxBY+MfsYmvdUnyjGv9syl0bx5ippn9gdbelaWTlLZJP+RO1mDKiAHbCJwyB1FjAMtQTfdX5tZgJD8H4KIsXT/Eq2Dz3sNHeLVrHoJui5IHOlFAs2R1I+GeOr0Gk1rggRYPBxXhBTscyrExUMdfy6ZOpxzvbRulikBWUqJQY/7aNLJ82+6tSqbvI2LOvTO/JVLLkLpUVH4y7TMHZ1ZrkN6v6j/1NpoV+0/XCb3rp+ep01fZuqUOOyki9tlMaugvhE6tPI+OUKDNECefj1f7WAGFh0OJ1je/3MASdE19QIDAQAB",
                    json, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every array element needs title, product_id and price. A missing key throws before the
     * BillingClient is built, and the catch then abandons the whole setup. The lists are filled
     * index by index in parallel, but only index 0 is read later.
     */
    private void queryProducts(JSONArray array) {
        ArrayList<String> productNames = new ArrayList<>();
        ArrayList<String> productNamesLower = new ArrayList<>();
        ArrayList<String> productIds = new ArrayList<>();
        ArrayList<String> productPrices = new ArrayList<>();
        try {
            for (int index = 0; index < array.length(); index++) {
                JSONObject jsonObject = array.getJSONObject(index);
                // Titles carry a {@} placeholder, rewritten to %s so String.format can fill it.
                productNames.add(jsonObject.getString("title").replace("{@}", "%s"));
                productIds.add(jsonObject.getString("product_id"));
                productPrices.add(jsonObject.getString("price"));
                productNamesLower.add(jsonObject.getString("product_id").toLowerCase());
            }
            // The library requires enablePendingPurchases before build, and setListener sends
            // every purchase result to onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Code 0 is BillingResponseCode.OK; with any other code nothing further runs
                    // and subsListener is never called.
                    if (billingResult.getResponseCode() == 0) {
                        // Only the first product, lowercased, is queried, and it is queried as a
                        // subscription.
                        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder().setProductId(productNamesLower.get(0)).setProductType("subs").build());
                        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> queryProductDetailsResult) {
                                if (billingResult.getResponseCode() == 0) {
                                    if (queryProductDetailsResult != null && queryProductDetailsResult.size() > 0) {
                                        // Formatted price of the first pricing phase of the first
                                        // offer; showSubscribeDialog shows the resulting label.
                                        String currency = queryProductDetailsResult.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                        displayPrice = String.format(translator.localize("{@}/Month"), currency);

                                        // Asks Play which subscriptions the user holds now; the
                                        // result decides subscribed and whether a purchase flow is
                                        // prepared.
                                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
                                            @Override
                                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                                if (billingResult.getResponseCode() == 0) {
                                                    boolean subsHistory = false;
                                                    if (list != null) {
                                                        if (list.size() > 0) {
                                                            // Only the first returned purchase is checked; any
                                                            // others are ignored.
                                                            Purchase purchase = list.get(0);
                                                            PurchaseReceipt subscription = new Gson().fromJson(purchase.getOriginalJson(), PurchaseReceipt.class);
                                                            // Counts as subscribed only when the signature
                                                            // verifies, the receipt's lowercased package name
                                                            // equals the hardcoded one, and its lowercased
                                                            // product id equals the queried one.
                                                            subsHistory = verifySignature(purchase.getOriginalJson(), purchase.getSignature()) && "com.syrodex.voicepingpong2".equals(subscription.getPackageName().toLowerCase()) && productNamesLower.get(0).equals(subscription.getProductId().toLowerCase());
                                                            // Returning here means productId, the prices and
                                                            // billingFlowParams stay unset for a user who
                                                            // already holds the subscription.
                                                            if (subsHistory) {
                                                                subscribed = true;
                                                                if (subsListener != null) subsListener.onFinished(true);
                                                                return;
                                                            }
                                                            subscribed = false;
                                                            if (subsListener != null)
                                                                subsListener.onFinished(subscribed);
                                                        } else {
                                                            subscribed = false;
                                                            if (subsListener != null)
                                                                subsListener.onFinished(subscribed);
                                                        }
                                                    } else {
                                                        subscribed = false;
                                                        if (subsListener != null)
                                                            subsListener.onFinished(subscribed);
                                                    }
                                                    // Reached only when no valid subscription was found;
                                                    // stores what the purchase flow and the later server
                                                    // report need.
                                                    productId = productIds.get(0);
                                                    productIdLower = productNamesLower.get(0);
                                                    localizedPrice = queryProductDetailsResult.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                                    price = productPrices.get(0);
                                                    // The library requires the offer token for
                                                    // subscription purchases; the token of the first
                                                    // offer is used, matching the price shown.
                                                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                    .setProductDetails(queryProductDetailsResult.get(0))
                                                                    .setOfferToken(queryProductDetailsResult.get(0).getSubscriptionOfferDetails().get(0).getOfferToken())
                                                                    .build());
                                                    billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        subscribed = true;
                                        if (subsListener != null)
                                            subsListener.onFinished(subscribed);
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * commit writes synchronously to the "penpal" preferences, so the caller waits until the flag
     * is stored.
     */
    private void saveSubsFlag(boolean flag) {
        prefsEditor().putBoolean("subs", flag).commit();
    }

    private SharedPreferences.Editor prefsEditor() {
        return context.getSharedPreferences("penpal", Context.MODE_PRIVATE).edit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("penpal", Context.MODE_PRIVATE);
    }

    /**
     * Returns false when the flag has never been saved.
     */
    private boolean hasSubs() {
        return prefs().getBoolean("subs", false);
    }

    /**
     * context must be an Activity, because it is cast for the layout inflater and for
     * launchBillingFlow. displayPrice is still null if the product-details callback has not run
     * yet.
     */
    public void showSubscribeDialog(final TextResultListener listener) {
        final Dialog dialog = new Dialog(context, R.style.AppThemeNoActionBarBlack);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.subs_dialog, null);
        final TextView paybt = (TextView) dialogView.findViewById(R.id.pay_bt);
        final LinearLayout progressll = (LinearLayout) dialogView.findViewById(R.id.progress_ll);
        final LinearLayout payll = (LinearLayout) dialogView.findViewById(R.id.pay_ll);
        paybt.setText(translator.localize("Get VIP now"));
        final TextView payContent = (TextView) dialogView.findViewById(R.id.pay_content_bt);
        payContent.setText(displayPrice);

        // Stored on the instance so the acknowledgement callback, which runs well after this
        // method returns, can report "ok".
        this.resultListener = listener;
        final TextView purchaseItemTv = (TextView) dialogView.findViewById(R.id.purchase_item_tv);
        purchaseItemTv.setText(translator.localize("You can enjoy unlimited premium benefits.") + "\n\n" + translator.localize("Your message will stand out amongst the crowd."));
        final ImageView closeButtonIv = (ImageView) dialogView.findViewById(R.id.dialog_close_iv);
        final TextView payTitleTv = (TextView) dialogView.findViewById(R.id.pay_title_tv);
        final TextView payContent1Tv = (TextView) dialogView.findViewById(R.id.pay_content_1_tv);
        final TextView payContent2Tv = (TextView) dialogView.findViewById(R.id.pay_content_2_tv);
        final TextView privacyPolicyTv = (TextView) dialogView.findViewById(R.id.privacy_policy_tv);
        final TextView termsOfServiceTv = (TextView) dialogView.findViewById(R.id.terms_of_service_tv);
        payTitleTv.setText(translator.localize("VoicePenPal VIP Membership"));
        payContent1Tv.setText(translator.localize("Recurring Billing. Cancel Anytime") + ".");
        payContent2Tv.setText(translator.localize("android subscribe msg"));
        privacyPolicyTv.setText(translator.localize("Privacy Policy"));
        termsOfServiceTv.setText(translator.localize("Terms of Service"));

        privacyPolicyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both links open the same PDF viewer, which is told which document to show only
                // by the localized title text.
                Intent intent = new Intent(context, PdfViewActivity.class);
                intent.putExtra("title", privacyPolicyTv.getText().toString());
                context.startActivity(intent);
            }
        });
        termsOfServiceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PdfViewActivity.class);
                intent.putExtra("title", termsOfServiceTv.getText().toString());
                context.startActivity(intent);
            }
        });

        // The purchasing flag ignores taps while a flow is open, and the dialog is remembered so
        // onPurchasesUpdated can close it whatever the outcome.
        payll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purchasing == false) {
                    VipManager.this.dialog = dialog;
                    purchasing = true;
                    billingClient.launchBillingFlow((Activity) context, billingFlowParams);
                }
            }
        });

        closeButtonIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ending the connection makes this BillingClient unusable, and only the
                // constructor's setup builds one, so a later purchase needs a new VipManager.
                billingClient.endConnection();
                dialog.dismiss();
                listener.onTextReceived("back", "back");
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        // The back key does the same as the close icon; returning false leaves the event
        // unconsumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    billingClient.endConnection();
                    dialog.dismiss();
                    listener.onTextReceived("back", "back");
                }
                return false;
            }
        });
        dialog.setContentView(dialogView);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.overlay_dark_80)));
        // The dialog is not cancelable, so neither an outside touch nor back closes it on its own;
        // the key listener handles back instead.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        try {
            if (dialog != null) {
                dialog.cancel();
            }
        } catch (Exception e) {
        }

        if (billingResult.getResponseCode() == 0 && list != null) {
            if (resultListener != null) {
                handlePurchases(list);
            }
        } else if (billingResult.getResponseCode() != 7) {
            billingResult.getResponseCode();
        }
        purchasing = false;
    }

    /**
     * Reflects only the in-memory state set by the billing callbacks, not the saved "subs" flag.
     */
    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Looks only at purchases that contain the current product by its lowercased id. An
     * unacknowledged purchased one is reported to the server first, and Play acknowledges it only
     * after the server replies proc 0. An acknowledged one just sets the saved flag, state 0
     * clears the flag, and state 2, pending, changes nothing.
     */
    void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // purchase state 1: purchased
            if (purchase.getProducts().contains(productIdLower.toLowerCase())
                    && purchase.getPurchaseState() == 1) {
                // A purchase that fails the signature check makes the method return at once, so
                // the rest of the list is not examined.
                if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    return;
                }
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    // The purchase token goes out as receipt_data, together with the order id and
                    // the product id and prices stored during setup.
                    params.clear();
                    params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                    params.add(new BasicNameValuePair("receipt_data", purchase.getPurchaseToken()));
                    params.add(new BasicNameValuePair("transaction_id", purchase.getOrderId()));
                    params.add(new BasicNameValuePair("product_id", productId));
                    params.add(new BasicNameValuePair("localized_price", localizedPrice));
                    params.add(new BasicNameValuePair("price", price));
                    serverApi.purchaseSubscribe(params, new ApiCallback() {
                        @Override
                        public void onResponse(String output) {
                            try {
                                JSONObject jObj = new JSONObject(output);
                                int result = jObj.getInt("proc");
                                if (result == 0) {
                                    // Acknowledged only after the server accepts the receipt;
                                    // acknowledgeListener then saves the flag and reports the
                                    // result.
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    if (!hasSubs()) saveSubsFlag(true);
                }
            } else if (purchase.getProducts().contains(productIdLower.toLowerCase())
                    && purchase.getPurchaseState() == 2) {
            } else if (purchase.getProducts().contains(productIdLower.toLowerCase())
                    && purchase.getPurchaseState() == 0) {
                saveSubsFlag(false);
            }
        }
    }

    /**
     * On code 0, saves the "subs" flag, reports "ok" to the dialog's listener, marks the user
     * subscribed and ends the billing connection, after which this client cannot start another
     * flow. On any other code, nothing is saved or reported.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                saveSubsFlag(true);
                if (resultListener !=null) {
                    resultListener.onTextReceived("ok", "");
                }
                subscribed = true;
                billingClient.endConnection();
            }
        }
    };
}

/*
 * Lets the user pick gender, language and country filters for a people search, and puts that
 * search behind a monthly subscription sold through Google Play Billing. onCreate builds the three
 * spinners from saved preferences and asset JSON. loadSubscriptionProducts then gets the product
 * list, from a cached file or the server, and passes it to startBillingConnection. That method
 * connects the BillingClient, queries the first product's details and the user's existing
 * subscriptions, and then either marks the user subscribed or prepares billingParams for the
 * purchase dialog. A purchase started from showSubscribeDialog returns through onPurchasesUpdated
 * into handlePurchases, which reports it to the server before acknowledging it with Play.
 */
package com.syrodex.voicepingpong2.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.follow.SpinnerAdapter;
import app.model.CountryItem;
import app.model.PurchaseReceipt;
import security.PurchaseVerifier;
import app.util.DialogHelper;
import app.util.FileStorage;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import app.util.PurchaseManager;

import api.AdManager;
import api.ApiCallback;
import api.ServerApi;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.Purchase;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener, PurchasesUpdatedListener {

    private TextView searchTv;

    /**
     * Request buffer reused by the product-id request and the purchase report; each caller clears
     * it before adding its own pairs.
     */
    private ArrayList<NameValuePair> requestParams;
    private AdManager adManager;
    private Spinner languageSpinner;
    private Spinner countrySpinner;
    private Spinner genderSpinner;
    /**
     * Selected gender filter: 0 for the first real spinner entry, 1 for the second, and 2 for no
     * filter, matching the spinner mapping set up in onCreate.
     */
    private int sexIndex;
    /**
     * Holds the codes sent with the search and runs parallel to languageList, so the same index in
     * both lists is the same language; index 0 holds the localized placeholder.
     */
    private ArrayList<String> languageCodes;
    private LocalizedStrings strings;
    private LinearLayout mainLayout;
    private LinearLayout progressLayout;
    private LinearLayout overlayProgressLayout;
    private LinearLayout searchPayTitleLayout;
    private LinearLayout recurringLayout;
    private TextView searchTitleTv;
    private TextView searchPayTitleTv;
    private TextView privacyPolicyTv;
    private TextView termsTv;
    private TextView vipTv;
    private TextView recurringTv;
    private TextView recurringContentTv;
    /**
     * Decides whether tapping search opens the results screen or the subscribe dialog. It is set
     * true after a signature-checked subscription is found, after an acknowledged purchase, or
     * when the product query returns no details.
     */
    private boolean subscribed = false;
    /**
     * Localized per-month price shown in the subscribe dialog; it stays null until the product
     * details query succeeds.
     */
    private String monthlyPrice;
    private LinearLayout searchLayout;
    private DialogHelper dialogHelper;
    private ArrayList<CountryItem> countries;
    private String language;
    private String locale;
    private BillingClient billingClient;
    private PurchaseManager purchaseManager;
    private String subscriptionId;
    /**
     * Built only when no verified subscription was found; the dialog's pay area passes it to
     * launchBillingFlow.
     */
    private BillingFlowParams billingParams;
    /**
     * Set when the billing flow is launched and cleared in onPurchasesUpdated, so repeated taps on
     * the pay area cannot start a second flow in between.
     */
    private boolean purchasing = false;
    /**
     * productId keeps the server's casing for the purchase report, while subscriptionId is the
     * lowercased id that Play purchases are matched against; localizedPrice and price are also
     * sent with a new purchase.
     */
    private String productId;
    private String localizedPrice;
    private String price;
    private ServerApi api;

    /**
     * Resets the visible texts to the current localization. It is called from onStart, so the
     * texts follow a language change whenever the screen comes back. It also hides the
     * recurring-billing block, which every billing outcome keeps hidden as well.
     */
    private void refreshLabels() {
        searchTitleTv.setText(strings.localize("Find People"));
        searchTv.setText(strings.localize("Search"));
        recurringLayout.setVisibility(View.GONE);
        recurringTv.setText(strings.localize("Recurring Billing. Cancel Anytime") + ".");
        recurringContentTv.setText(strings.localize("android subscribe msg") + "");
        privacyPolicyTv.setText(strings.localize("Privacy Policy"));
        termsTv.setText(strings.localize("Terms of Service"));
    }

    /**
     * Both preference helpers open the same private "penpal" file, where the "subs" flag lives.
     */
    private SharedPreferences.Editor getPrefsEditor() {
        return getSharedPreferences("penpal", MODE_PRIVATE).edit();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("penpal", MODE_PRIVATE);
    }

    /**
     * Cached subscription flag written by saveSubscriptionStatus; it reads false when it was never
     * written.
     */
    private boolean isSubscribed() {
        return getPrefs().getBoolean("subs", false);
    }

    /**
     * Takes an array of objects with title, product_id and price and copies each field into
     * parallel lists. Only index 0 of these lists is used afterwards, for the Play query, the
     * receipt check and the purchase report.
     */
    private void startBillingConnection(JSONArray products) {
        final ArrayList<String> productIdsLower = new ArrayList<>();
        final ArrayList<String> productTitles = new ArrayList<>();
        final ArrayList<String> productIds = new ArrayList<>();
        final ArrayList<String> prices = new ArrayList<>();
        try {
            for (int i = 0; i < products.length(); i++) {
                JSONObject jsonData = products.getJSONObject(i);
                // Turns the server's "{@}" placeholder into a Java format specifier, so "VIP {@}"
                // becomes "VIP %s".
                productTitles.add(jsonData.getString("title").replace("{@}","%s"));
                productIds.add(jsonData.getString("product_id"));
                prices.add(jsonData.getString("price"));

                // The lowercased ids are what Play is queried with and what receipts and purchases
                // are compared against.
                productIdsLower.add(jsonData.getString("product_id").toLowerCase());
            }
            // Registers this activity as the PurchasesUpdatedListener, so results of
            // launchBillingFlow arrive in onPurchasesUpdated; the library requires
            // enablePendingPurchases before build.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this)
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Response code 0 is BillingResponseCode.OK. Any other setup result only shows
                    // a toast, and the progress view stays up because product details are never
                    // queried.
                    if (billingResult.getResponseCode() == 0) {
                        // Asks Play for the details of the first product only, as a "subs" product
                        // type.
                        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productIdsLower.get(0))
                                        .setProductType("subs")
                                        .build()
                        );
                        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                        billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                // View changes are posted through runOnUiThread. The progress view
                                // is swapped for the main layout on every details response,
                                // whether it succeeded or not.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressLayout.setVisibility(View.GONE);
                                        mainLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                                if (billingResult.getResponseCode() == 0) {
                                    if (productDetailsList != null && productDetailsList.size() > 0) {
                                        // Takes the formatted price of the first pricing phase of
                                        // the first offer and puts it into the localized per-month
                                        // template shown in the dialog.
                                        monthlyPrice = String.format(strings.localize("{@}/Month"),productDetailsList.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                                        // Checks whether the user already owns a subscription;
                                        // only the first purchase returned is examined.
                                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
                                            @Override
                                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                                if (billingResult.getResponseCode() == 0) {
                                                    if (list.size() > 0) {
                                                        Purchase purchase = list.get(0);
                                                        // Parses the purchase's raw JSON into a receipt so
                                                        // its package name and product id can be read.
                                                        PurchaseReceipt receipt = new Gson().fromJson(purchase.getOriginalJson(),PurchaseReceipt.class);
                                                        boolean subscribed = true;
                                                        // Both comparisons use lowercased values: the
                                                        // receipt must name this app's package and the first
                                                        // product id, otherwise it is not counted.
                                                        if("com.syrodex.voicepingpong2".equals(receipt.getPackageName().toLowerCase())){
                                                            if(productIdsLower.get(0).equals(receipt.getProductId().toLowerCase())){
                                                                subscribed = true;
                                                            }else{
                                                                subscribed = false;
                                                            }
                                                        }else{
                                                            subscribed = false;
                                                        }
                                                        // Unlocking needs both the receipt match and a valid
                                                        // signature over the raw JSON. On success the early
                                                        // return skips building billingParams, since no
                                                        // purchase flow will be needed.
                                                        if(subscribed && verifySignature(purchase.getOriginalJson(), purchase.getSignature())){
                                                            SearchActivity.this.subscribed = true;
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    searchPayTitleLayout.setVisibility(View.GONE);
                                                                    searchTv.setText(strings.localize("Search"));
                                                                    recurringLayout.setVisibility(View.GONE);
                                                                    vipTv.setText(strings.localize("VIP"));
                                                                }
                                                            });
                                                            return;
                                                        }else{
                                                            // An unverified or non-matching purchase is treated
                                                            // as no subscription, and the VIP label becomes a
                                                            // button that opens the subscribe dialog.
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    searchTv.setText(strings.localize("Search"));
                                                                    searchPayTitleLayout.setVisibility(View.GONE);
                                                                    recurringLayout.setVisibility(View.GONE);
                                                                    vipTv.setText(strings.localize("Get VIP"));
                                                                    vipTv.setOnClickListener(SearchActivity.this);
                                                                }
                                                            });
                                                        }
                                                    }else{
                                                        // No subscription owned at all gives the same
                                                        // non-VIP state, with the clickable "Get VIP" label.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                searchTv.setText(strings.localize("Search"));
                                                                searchPayTitleLayout.setVisibility(View.GONE);
                                                                recurringLayout.setVisibility(View.GONE);
                                                                vipTv.setText(strings.localize("Get VIP"));
                                                                vipTv.setOnClickListener(SearchActivity.this);
                                                            }
                                                        });
                                                    }
                                                    // Runs only on the non-verified paths. Here the name
                                                    // means the activity field, because the local flag
                                                    // from the receipt check is out of scope at this
                                                    // point.
                                                    subscribed = false;

                                                    // Keeps the values that handlePurchases needs later:
                                                    // subscriptionId for matching purchases, and
                                                    // productId, localizedPrice and price for the server
                                                    // report.
                                                    productId = productIds.get(0);

                                                    subscriptionId = productIdsLower.get(0);
                                                    localizedPrice = productDetailsList.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                                                    price = prices.get(0);

                                                    // The purchase flow uses the first product's details
                                                    // together with the token of its first offer.
                                                    ImmutableList<BillingFlowParams.ProductDetailsParams> productList1 = ImmutableList.of(
                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                    .setProductDetails(productDetailsList.get(0))
                                                                    .setOfferToken(productDetailsList.get(0).getSubscriptionOfferDetails().get(0).getOfferToken())
                                                                    .build()
                                                    );
                                                    billingParams = BillingFlowParams.newBuilder()
                                                            .setProductDetailsParamsList(productList1)
                                                            .build();
                                                }
                                            }
                                        });
                                    } else {
                                        // When no product details come back, the screen shows the
                                        // VIP label without a click handler, and search is allowed
                                        // without the dialog.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                searchPayTitleLayout.setVisibility(View.GONE);
                                                searchTv.setText(strings.localize("Search"));
                                                recurringLayout.setVisibility(View.GONE);
                                                vipTv.setText(strings.localize("VIP"));
                                            }
                                        });
                                        subscribed = true;
                                    }
                                }
                            }

                        });
                    } else {
                        // Shows the library's debug message for the failed setup.
                        Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                // A lost connection to the billing service is not handled, and no reconnect is
                // attempted.
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Writes the "subs" flag with commit, which writes to storage before returning, unlike apply.
     */
    private void saveSubscriptionStatus(boolean subsciption) {
        SharedPreferences.Editor editor = getPrefsEditor();
        editor.putBoolean("subs", subsciption).
                commit();
    }

    /**
     * Uses the product list cached in the "subs" file when it exists and is non-empty; otherwise
     * it asks the server for the Subs product ids.
     */
    private void loadSubscriptionProducts() {
        JSONArray items = FileStorage.readJsonArrayFile(this, "subs");

        if (items != null && items.length() != 0) {
            startBillingConnection(items);
        } else {
            requestParams.clear();
            requestParams.add(new BasicNameValuePair("type", "Subs"));
            api.getProductIds(requestParams, new ApiCallback() {
                @Override
                public void onResponse(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int procResult = json.getInt("proc");
                        // proc 0 marks success. The product list arrives as a JSON string inside
                        // the response; it is cached in the "subs" file for later launches and
                        // then drives the billing connection. Other results and parse errors are
                        // ignored, which leaves the progress view showing.
                        if (procResult == 0) {
                            JSONArray list = new JSONArray(json.getString("product_ids"));
                            FileStorage.writeJsonArrayFile(SearchActivity.this, "subs", list);
                            startBillingConnection(list);
                        }

                    } catch (Exception e) {
                    }
                }
            });

        }
    }

    /**
     * Checks the purchase signature against the embedded base64 public key through
     * PurchaseVerifier; an IOException from the verifier counts as a failed check.
     */
    private boolean verifySignature(String signedData, String signature) {

        try {
            String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApNMSyu48TtOHYNMXQWl0TbNG5VVo/qSgXNcTnXl+P6TUW1lxBY+MfsYmvdUnyjGv9syl0bx5ippn9gdbelaWTlLZJP+RO1mDKiAHbCJwyB1FjAMtQTfdX5tZgJD8H4KIsXT/Eq2Dz3sNHeLVrHoJui5IHOlFAs2R1I+GeOr0Gk1rggRYPBxXhBTscyrExUMdfy6ZOpxzvbRulikBWUqJQY/7aNLJ82+6tSqbvI2LOvTO/JVLLkLpUVH4y7TMHZ1ZrkN6v6j/1NpoV+0/XCb3rp+ep01fZuqUOOyki9tlMaugvhE6tPI+OUKDNECefj1f7WAGFh0OJ1je/3MASdE19QIDAQAB";
            return PurchaseVerifier.verifyPurchase(base64Key, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Walks the purchases delivered after a billing flow. A purchased subscription that matches
     * and is not yet acknowledged is first reported to the server, and it is acknowledged with
     * Play only after the server answers proc 0. One that is already acknowledged only sets the
     * cached flag if it is not set yet.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (final Purchase purchase : purchases) {
            // purchase state 1: purchased
            if (purchase.getProducts().contains(subscriptionId.toLowerCase()) && purchase.getPurchaseState() == 1) {
                // A bad signature returns from the whole method, so purchases later in the list
                // are not examined.
                if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature()))
                    return;
                if (!purchase.isAcknowledged()) {

                    // Built now and captured by the server callback, which uses it to acknowledge
                    // once the server accepts the receipt.
                    final AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    requestParams.clear();
                    // Sends the stored user id (0 if none is stored), the purchase token as
                    // receipt data, the order id, and the product and price values kept from the
                    // product query.
                    requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                    requestParams.add(new BasicNameValuePair("receipt_data", purchase.getPurchaseToken()));
                    requestParams.add(new BasicNameValuePair("transaction_id", purchase.getOrderId()));
                    requestParams.add(new BasicNameValuePair("product_id", productId));
                    requestParams.add(new BasicNameValuePair("localized_price", localizedPrice));
                    requestParams.add(new BasicNameValuePair("price", price));
                    api.purchaseSubscribe(requestParams, new ApiCallback() {
                        @Override
                        public void onResponse(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                int procResult = json.getInt("proc");
                                if (procResult == 0) {
                                    // Acknowledgement with Play happens only after the server has
                                    // recorded the purchase; acknowledgeListener then updates the
                                    // stored state and the screen.
                                    billingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (!isSubscribed())
                    saveSubscriptionStatus(true);
            // purchase state 2: pending
            } else if (!purchase.getProducts().contains(subscriptionId.toLowerCase()) || purchase.getPurchaseState() == 2) {

            // purchase state 0: unspecified
            } else if (!purchase.getProducts().contains(subscriptionId.toLowerCase()) || purchase.getPurchaseState() == 0) {
                // The earlier branches mean this line runs only for a matching product in state 0.
                // A non-matching product, or a pending (state 2) purchase, stops at the previous
                // branch, and state 1 is taken by the first branch.
                saveSubscriptionStatus(false);
            }
        }
    }

    /**
     * On an OK acknowledgement it stores the flag, unlocks search, hides the pay title and closes
     * the billing connection.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                saveSubscriptionStatus(true);
                subscribed = true;
                searchPayTitleLayout.setVisibility(View.GONE);
                searchTv.setText(strings.localize("Search"));
                billingClient.endConnection();
            }
        }
    };

    /**
     * Builds a full-screen subscription dialog with localized texts and the monthly price. The pay
     * area starts the prepared billing flow, while the close icon or the back key ends the billing
     * connection. The policy and terms links open PdfViewActivity.
     */
    public void showSubscribeDialog() {

        final Dialog dialog = new Dialog(this, com.syrodex.voicepingpong2.R.style.AppThemeNoActionBarBlack);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dialogLayout = getLayoutInflater().inflate(com.syrodex.voicepingpong2.R.layout.subs_dialog, null);
        final TextView payButton = dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.pay_bt);
        final LinearLayout payLayout = dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.pay_ll);
        LinearLayout progressBar = dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.progress_ll);

        payButton.setText(strings.localize("Get VIP now"));
        ((TextView)dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.pay_content_bt)).setText(monthlyPrice);
        ((TextView)dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.purchase_item_tv)).setText(
                strings.localize("You can enjoy unlimited premium benefits.")+"\n\n"
        +strings.localize("Your message will stand out amongst the crowd."));
        final ImageView closeImageView = (ImageView) dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.dialog_close_iv);
        TextView titleTv = (TextView) dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.pay_title_tv);
        TextView content1Tv = (TextView) dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.pay_content_1_tv);
        TextView content2Tv = (TextView) dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.pay_content_2_tv);
        final TextView privacyPolicyText = (TextView) dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.privacy_policy_tv);
        final TextView termsTextView = (TextView) dialogLayout.findViewById(com.syrodex.voicepingpong2.R.id.terms_of_service_tv);
        titleTv.setText(strings.localize("VoicePenPal VIP Membership"));
        content1Tv.setText(strings.localize("Recurring Billing. Cancel Anytime") + ".");
        content2Tv.setText(strings.localize("android subscribe msg") + "");
        privacyPolicyText.setText(strings.localize("Privacy Policy"));
        termsTextView.setText(strings.localize("Terms of Service"));

        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link's visible text goes as the "title" extra; the terms link below does the
                // same.
                Intent pdfIntent = new Intent(SearchActivity.this,PdfViewActivity.class);
                pdfIntent.putExtra("title",privacyPolicyText.getText().toString());
                startActivity(pdfIntent);
            }
        });
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pdfIntent = new Intent(SearchActivity.this,PdfViewActivity.class);
                pdfIntent.putExtra("title",termsTextView.getText().toString());
                startActivity(pdfIntent);
            }
        });
        // The purchasing flag blocks a second launch until onPurchasesUpdated clears it.
        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!purchasing) {
                    dialog.cancel();
                    purchasing = true;
                    // Uses the billingParams prepared in startBillingConnection for the first
                    // product's first offer.
                    billingClient.launchBillingFlow(SearchActivity.this, billingParams);
                }
            }
        });

        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the dialog also ends the billing connection that the pay button would
                // need.
                billingClient.endConnection();
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
        // The dialog is not cancelable, so the back key is handled here: it ends the billing
        // connection and dismisses the dialog. Returning false leaves the key event unconsumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    billingClient.endConnection();
                    dialogInterface.dismiss();
                }
                return false;
            }
        });
        dialog.setContentView(dialogLayout);
        // Keeps the soft keyboard hidden and lets the window resize for it; the background is a
        // dark overlay colour.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.syrodex.voicepingpong2.R.color.overlay_dark_80)));
        // Stops back presses and outside touches from cancelling the dialog by themselves.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Ends the billing connection when leaving the screen, but only if one was created.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(billingClient!=null){
            billingClient.endConnection();
        }
    }

    /**
     * One handler serves the search button, the policy and terms links and the VIP label.
     */
    @Override
    public void onClick(View view) {
        if (view == searchLayout) {
            // A subscribed user goes to the results screen with the chosen filters, which are also
            // saved so the next visit restores them. Anyone else sees the subscribe dialog.
            if (subscribed) {
                Intent searchResultIntent = new Intent(this, SearchResultActivity.class);
                searchResultIntent.putExtra("locale", locale);
                searchResultIntent.putExtra("language", language);
                // The sex filter is passed as a string, for example "2" when no gender is chosen.
                searchResultIntent.putExtra("sex", String.valueOf(sexIndex));
                startActivity(searchResultIntent);

                PrefsHelper.putString("search_locale", locale);
                PrefsHelper.putString("search_language", language);
                PrefsHelper.putInteger("search_sex", sexIndex);

                billingClient.endConnection();
            } else {
                showSubscribeDialog();
            }
        }else if(view==privacyPolicyTv){
            // Opens PdfViewActivity with the link's visible text as the "title" extra.
            Intent pdfIntent = new Intent(SearchActivity.this,PdfViewActivity.class);
            pdfIntent.putExtra("title",privacyPolicyTv.getText().toString());
            startActivity(pdfIntent);
        }else if(view==termsTv){
            Intent pdfIntent = new Intent(SearchActivity.this,PdfViewActivity.class);
            pdfIntent.putExtra("title",termsTv.getText().toString());
            startActivity(pdfIntent);
        }else if(view==vipTv){
            showSubscribeDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.syrodex.voicepingpong2.R.layout.activity_search);

        // Initializes PrefsHelper before the getInteger and getString calls below rely on it.
        PrefsHelper.getInstance(this);
        api = new ServerApi(this);
        requestParams = new ArrayList<>();

        strings = new LocalizedStrings(this);

        searchTitleTv = findViewById(com.syrodex.voicepingpong2.R.id.search_title_tv);
        searchLayout = (LinearLayout) findViewById(com.syrodex.voicepingpong2.R.id.search_ll);
        searchLayout.setOnClickListener(this);


        purchaseManager = new PurchaseManager(this);
        dialogHelper = new DialogHelper(this);
        searchTv = (TextView) findViewById(com.syrodex.voicepingpong2.R.id.search_tv);


        adManager = AdManager.getInstance();

        // Starts loading the rewarded and interstitial ads early; onStart reloads either one if it
        // is missing.
        AdManager.loadRewardedAd(this);
        AdManager.loadInterstitialAd(this);

        vipTv = (TextView) findViewById(com.syrodex.voicepingpong2.R.id.vip_tv);
        recurringLayout = (LinearLayout) findViewById(com.syrodex.voicepingpong2.R.id.recurring_ll);
        recurringTv = (TextView) findViewById(com.syrodex.voicepingpong2.R.id.recurring_tv);
        recurringContentTv = (TextView) findViewById(com.syrodex.voicepingpong2.R.id.recurring_content_tv);

        privacyPolicyTv = (TextView) findViewById(com.syrodex.voicepingpong2.R.id.privacy_policy_tv);
        termsTv = (TextView) findViewById(com.syrodex.voicepingpong2.R.id.terms_of_service_tv);

        
        privacyPolicyTv.setOnClickListener(this);
        termsTv.setOnClickListener(this);

        genderSpinner = (Spinner) findViewById(com.syrodex.voicepingpong2.R.id.gender_sp);
        languageSpinner = (Spinner) findViewById(com.syrodex.voicepingpong2.R.id.lang_sp);
        countrySpinner = (Spinner) findViewById(com.syrodex.voicepingpong2.R.id.country_sp);
        progressLayout = (LinearLayout) findViewById(com.syrodex.voicepingpong2.R.id.progress_ll);
        overlayProgressLayout = (LinearLayout) findViewById(com.syrodex.voicepingpong2.R.id.overlay_progress_ll);
        mainLayout = (LinearLayout) findViewById(com.syrodex.voicepingpong2.R.id.search_main_ll);
        searchPayTitleLayout = (LinearLayout) findViewById(com.syrodex.voicepingpong2.R.id.search_pay_title_ll);
        searchPayTitleTv = (TextView) findViewById(com.syrodex.voicepingpong2.R.id.search_pay_title_tv);

        // Index 0 is a placeholder header, so each spinner position is one above its sexIndex.
        ArrayList<String> genderList = new ArrayList<String>();
        genderList.add(strings.localize("Gender"));
        genderList.add(strings.localize("Female"));
        genderList.add(strings.localize("Male"));

        // With no saved filters the defaults are sexIndex 2 and locale and language "any".
        sexIndex = PrefsHelper.getInteger("search_sex", 2);
        locale = PrefsHelper.getString("search_locale", "any");

        language = PrefsHelper.getString("search_language", "any");
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, com.syrodex.voicepingpong2.R.layout.custom_simple_list_item, genderList);
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Maps the spinner position to sexIndex: position 1 gives 0, position 2
                        // gives 1, and the header at 0 gives 2 (no filter).
                        if (position > 0)
                            sexIndex = position - 1;
                        else
                            sexIndex = 2;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        // Restores the saved gender: a sexIndex of 0 selects position 1, while 2 leaves the header
        // selected.
        try {
            if (sexIndex != 2)
                genderSpinner.setSelection(sexIndex + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // languageList gets the display keys from the select_language asset and languageCodes
            // gets the matching values. Both start with the localized placeholder, so their
            // positions line up.
            languageList = new ArrayList<>();
            languageCodes = new ArrayList<>();
            languageList.add(strings.localize("Language"));
            languageCodes.add(strings.localize("Language"));
            String json = FileStorage.readAssetJson(this, "select_language");

            JSONObject languageEx = new JSONObject(json);
            Iterator languageIt = languageEx.keys();
            while (languageIt.hasNext()) {
                String key = languageIt.next().toString();
                languageList.add(key);
                languageCodes.add(languageEx.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<String> languageListAdapter = new ArrayAdapter<String>(this, com.syrodex.voicepingpong2.R.layout.custom_simple_list_item, languageList);
        languageSpinner.setAdapter(languageListAdapter);
        languageSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A real entry maps to the code at the same index; the placeholder at
                        // position 0 means "any".
                        if (position > 0)
                            language = languageCodes.get(position);
                        else
                            language = "any";
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        // Restores the saved language by looking up its code in languageCodes; because the two
        // lists share indexes, that index is also the spinner position.
        try {
            if (!language.equals("any"))
                languageSpinner.setSelection(languageCodes.indexOf(language));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Builds the countries from the search_country asset's key/value pairs and sorts them
            // by CountryItem's ordering. The "any" placeholder is inserted at index 0 after
            // sorting, so it stays first.
            countries = new ArrayList<>();
            String json = FileStorage.readAssetJson(this, "search_country");

            JSONObject countryJson = new JSONObject(json);
            Iterator countryIt = countryJson.keys();
            while (countryIt.hasNext()) {
                String key = countryIt.next().toString();
                CountryItem item = new CountryItem();
                item.setValues(key, countryJson.getString(key));
                countries.add(item);
            }
            Collections.sort(countries);
            CountryItem item = new CountryItem();
            item.setValues(strings.localize("Country"), "any");

            countries.add(0, item);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, com.syrodex.voicepingpong2.R.layout.custom_simple_list_item, countries);
        countrySpinner.setAdapter(spinnerAdapter);
        countrySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A real entry gives that country's code; the placeholder gives "any".
                        if (position > 0)
                            locale = countries.get(position).getCode();
                        else
                            locale = "any";
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        try {
            // Finds the saved country with a probe item whose two values are both the locale, so
            // the match depends on how CountryItem defines equality.
            if (!locale.equals("any")) {
                CountryItem item = new CountryItem();
                item.setValues(locale, locale);
                countrySpinner.setSelection(countries.indexOf(item));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts the product and billing chain; the progress view stays up until the product
        // details query answers.
        loadSubscriptionProducts();

        initToolbar();
    }

    /**
     * Shows the up arrow, which onOptionsItemSelected handles; the title is cleared so only the
     * layout's own title shows.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(com.syrodex.voicepingpong2.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up finishes this screen and opens MainActivity; CLEAR_TOP reuses an existing
            // MainActivity instance and clears the activities above it.
            case android.R.id.home:
                finish();
                Intent intent = new Intent(SearchActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshLabels();
        // Reloads any ad that was used or never loaded since onCreate.
        if (adManager != null) {
            if (AdManager.getRewardedAd() == null)
                AdManager.loadRewardedAd(this);
            if (AdManager.getInterstitialAd() == null)
                AdManager.loadInterstitialAd(this);
        }
    }

    /**
     * Display names for the language spinner, parallel to languageCodes.
     */
    private ArrayList<String> languageList;

    /**
     * Receives the result of launchBillingFlow. An OK result (0) with a list goes to
     * handlePurchases, while code 7 (ITEM_ALREADY_OWNED) and other errors change no state. The
     * purchasing flag is cleared in every case, so the pay area works again.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == 0 && list != null) {
            handlePurchases(list);
        } else if (billingResult.getResponseCode() != 7) {
            int responseCode = billingResult.getResponseCode();
        }
        purchasing = false;
    }

}

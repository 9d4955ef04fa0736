/*
 * Lets the user ask for a payout of their earnings, to a bank account or to a PayPal.me name
 * depending on locale, and cancel a pending request. onCreate reads an EarningsInfo from the
 * launching intent. If a request is already pending, it shows the waiting state; otherwise it
 * fetches the bank and price lists and reveals the form once they arrive. onClick handles each
 * tap: it opens the pickers, checks the form and sends withdraw or cancel requests through
 * ServerApi. Bank details are saved in PrefsHelper after a successful bank withdrawal, and the
 * form is prefilled from them on the next visit.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syrodex.voicepingpong2.R;

import api.ApiCallback;
import api.ServerApi;
import config.ApiConfig;
import org.apache.http.message.BasicNameValuePair;
import app.model.EarningsInfo;
import org.apache.http.NameValuePair;
import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawalActivity extends AppCompatActivity implements View.OnClickListener {

    private ServerApi apiClient;
    /**
     * Request body shared by every server call; it is cleared before the withdraw and cancel
     * requests are built.
     */
    private ArrayList<NameValuePair> params;
    /**
     * Kept index-aligned with bankNames, so the position picked in the bank dialog selects the
     * matching code.
     */
    private ArrayList<String> bankCodes;
    private ArrayList<String> bankNames;
    /**
     * Code of the chosen bank; while it is empty, a bank withdrawal is not sent.
     */
    private String bankCode = "";
    /**
     * Chosen payout amount in whole dollars. It stays 0 until a price is parsed, and a submit with
     * 0 returns without any message.
     */
    private int pointAmount = 0;
    private String bankName = "";
    private LocalizedStrings translator;
    private DialogHelper dialogHelper;

    private TextView withdrawTitleText;
    private TextView earningsTitleText;
    private TextView bankText;
    private TextView priceText;
    private TextView earningsText;
    private EditText bankOwnerEdit;
    private EditText bankAccountEdit;
    private Button withdrawButton;
    private EarningsInfo earningsInfo;
    private TextView withdrawingText;
    private TextView paypalLinkText;
    private ImageView paypalLinkIcon;
    private ImageView paypalCheckImage;
    /**
     * Tracks whether the PayPal field was non-empty at the last text change, so the check icon is
     * re-tinted only when that state flips.
     */
    private boolean paypalInputFilled;
    private EditText paypalAccountEdit;
    private Button cancelWithdrawButton;
    private TextView paypalIdText;
    private TextView paypalTitleText;
    private TextView helpText;
    /**
     * True when payouts go to PayPal, false for the bank form; set once in onCreate from the
     * locale.
     */
    private boolean paypalMode;
    private LinearLayout bankLayout;
    private LinearLayout paypalLayout;
    private LinearLayout withdrawingLayout;
    private LinearLayout waitWithdrawingLayout;
    private LinearLayout overlayProgressLayout;
    private LinearLayout mainLayout;
    private LinearLayout progressLayout;

    /**
     * Price choices as shown in the picker; filled only by loadBankAndPriceList.
     */
    private String[] prices;

    /**
     * Asks the server to drop the pending withdrawal identified by earningsInfo's withdraw id,
     * with the button disabled and the overlay shown until the reply arrives.
     */
    private void requestCancelWithdraw() {
        cancelWithdrawButton.setEnabled(false);
        overlayProgressLayout.setVisibility(View.VISIBLE);
        params.clear();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        // The id comes from the intent's EarningsInfo or from a successful withdraw response
        // earlier in this screen.
        params.add(new BasicNameValuePair("withdraw_id", String.valueOf(earningsInfo.getWithdrawId())));
        apiClient.cancelWithdrawal(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int proc = json.getInt("proc");
                    // The overlay and button are restored once a response arrives. On proc 0 the
                    // activity closes with RESULT_OK so the caller can refresh.
                    overlayProgressLayout.setVisibility(View.GONE);
                    cancelWithdrawButton.setEnabled(true);
                    // Any other proc value leaves the screen open with no message.
                    if (proc == 0) {
                        Intent resultIntent = new Intent();
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }
                catch (Exception ignored) {
                    // A reply that cannot be parsed also restores the controls but keeps the
                    // activity open.
                    overlayProgressLayout.setVisibility(View.GONE);
                    cancelWithdrawButton.setEnabled(true);
                }
            }
        });

    }

    /**
     * Called from onStart, after onCreate has found all four views.
     */
    private void updateLabels() {
        withdrawTitleText.setText(translator.localize("Withdrawal"));
        earningsTitleText.setText(translator.localize("Your earnings"));
        withdrawButton.setText(translator.localize("Witdhraw Money"));
        paypalTitleText.setText("Paypal Account");
    }

    /**
     * Loads bank names and codes plus the price list, sets the default amount, prefills saved bank
     * details and then swaps the spinner for the form. It is called only from onCreate, while
     * params is still empty.
     */
    private void loadBankAndPriceList() {
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        apiClient.getBanks(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int proc = json.getInt("proc");
                    if (proc == 0) {
                        // The banks value arrives as a JSON string that maps each display name to
                        // its code, so it is parsed a second time.
                        JSONObject banks = new JSONObject(json.getString("banks"));
                        Iterator<?> keys = banks.keys();
                        while (keys.hasNext()) {
                            // These locals shadow the bankName and bankCode fields, so the user's
                            // current selection is not touched here.
                            String bankName = keys.next().toString();
                            bankNames.add(bankName);
                            String bankCode = banks.getString(bankName);
                            bankCodes.add(bankCode);
                        }
                        JSONArray pricesJsonArray = new JSONArray(json.getString("prices"));
                        ArrayList<String> pricesTemp = new ArrayList<String>();
                        // Sized to the full server list for the non-Korean path, which writes
                        // every index.
                        prices = new String[pricesJsonArray.length()];
                        for (int i = 0; i < pricesJsonArray.length(); i++) {
                            // Korean locale only offers amounts of 10 or more
                            if (PrefsHelper.getString("locale", "").equals("kr")) {
                                try {
                                    // Entries that are not plain integers, such as ones with a
                                    // "$", fail to parse and are skipped in the Korean list.
                                    int value = Integer.parseInt(pricesJsonArray.getString(i));
                                    if (value >= 10) {
                                        pricesTemp.add(pricesJsonArray.getString(i));
                                    }
                                } catch (Exception ignored) {
                                }
                            } else {
                                prices[i] = pricesJsonArray.getString(i);
                            }
                        }
                        if (PrefsHelper.getString("locale", "").equals("kr")) {
                            // The Korean array keeps only the filtered values, so ["5","10","20"]
                            // becomes ["10","20"].
                            prices = pricesTemp.toArray(new String[pricesTemp.size()]);
                        }

                        try {
                            // The first price is the default, with any "$" removed: "$20" or "20"
                            // gives 20 and the label "$20". An empty list or a value that is not a
                            // number leaves pointAmount at 0.
                            pointAmount = Integer.valueOf(prices[0].replace("$", ""));
                            priceText.setText("$" + pointAmount);
                        } catch (Exception ignored) {
                        }

                        // These preferences are written after a successful bank withdrawal, so a
                        // returning user sees the last bank and account.
                        bankCode = PrefsHelper.getString("bank_code", "");
                        bankName = PrefsHelper.getString("bank_name", "");
                        bankText.setText(bankName);
                        bankAccountEdit.setText(PrefsHelper.getString("bank_account", ""));
                        // The form is revealed only when proc is 0; any other reply or an error
                        // leaves the progress view showing.
                        mainLayout.setVisibility(View.VISIBLE);
                        progressLayout.setVisibility(View.GONE);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Hides the default title and shows the up arrow, which onOptionsItemSelected handles.
     */
    private void setupToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Leaves with whatever result was last set; after a successful withdrawal that is RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        try {
            finish();
        }
        catch (Exception e) {
            finish();
        }
    }

    /**
     * Sends each tap to its action by comparing the clicked view against the stored view fields.
     */
    @Override
    public void onClick(View v) {
        if (v == bankText) {
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, bankNames);
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String strName = arrayAdapter.getItem(which);
                    // The adapter was built from bankNames, so the same index picks the matching
                    // code from bankCodes.
                    bankCode = bankCodes.get(which);
                    bankName = strName;
                    bankText.setText(strName);
                }
            });
            builderSingle.show();
        } else if (v == priceText) {
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, prices);
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String strName = arrayAdapter.getItem(which);
                    // The amount comes from the raw price string with "$" removed, and the label
                    // adds "$" again: choosing "50" sets pointAmount 50 and shows "$50".
                    pointAmount = Integer.valueOf(prices[which].replace("$", ""));
                    priceText.setText("$" + strName);
                }
            });
            builderSingle.show();
        } else if (v == withdrawButton) {
            // Parameters are added before the checks below, so a rejected attempt still leaves
            // them in params until the next clear.
            params.clear();
            if (paypalMode) {
                params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                params.add(new BasicNameValuePair("point", String.valueOf(pointAmount)));
                params.add(new BasicNameValuePair("withdraw_amount", String.valueOf(earningsInfo.getEarnings())));
                params.add(new BasicNameValuePair("paypal_account", paypalAccountEdit.getText().toString()));
                params.add(new BasicNameValuePair("withdraw_price", String.valueOf(pointAmount)));
                // No amount chosen, for example when the price list failed to parse, so nothing is
                // sent.
                if (pointAmount == 0) {
                    return;
                }

                // With earnings of 15 and an amount of 20, the toast receives "$15" as its format
                // argument and the request is not sent.
                if (pointAmount > earningsInfo.getEarnings()) {
                    Toast.makeText(this, String.format(translator.localize("Cannot exceed {@}!"), "$" + earningsInfo.getEarnings()), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A name containing "@" is rejected with the same message as an empty one.
                if (paypalAccountEdit.getText().toString().contains("@")) {
                    Toast.makeText(this, translator.localize("Incorrect information"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (paypalAccountEdit.getText().toString().equals("")) {
                    Toast.makeText(this, translator.localize("Incorrect information"), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // Bank payout: it sends owner, account, code and name along with the amount.
                params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                params.add(new BasicNameValuePair("point", String.valueOf(pointAmount)));
                params.add(new BasicNameValuePair("bank_owner", bankOwnerEdit.getText().toString()));
                params.add(new BasicNameValuePair("bank_account", bankAccountEdit.getText().toString()));
                params.add(new BasicNameValuePair("bank_code", bankCode));
                params.add(new BasicNameValuePair("bank_name", bankName));
                params.add(new BasicNameValuePair("withdraw_amount", String.valueOf(earningsInfo.getEarnings())));
                params.add(new BasicNameValuePair("withdraw_price", String.valueOf(pointAmount)));
                if (pointAmount == 0) {
                    return;
                }
                if (pointAmount > earningsInfo.getEarnings()) {
                    Toast.makeText(this, String.format(translator.localize("Cannot exceed {@}!"), "$" + earningsInfo.getEarnings()), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Missing owner, bank or account returns without any message.
                if (bankOwnerEdit.getText().toString().equals("") || bankCode.equals("") || bankAccountEdit.getText().toString().equals("")) {
                    return;
                }

                // Earnings below 10 show a notice instead of sending the request.
                if (earningsInfo.getEarnings() < 10) {
                    dialogHelper.showNotice("$10 이상부터 출금할 수 있습니다.");
                    return;
                }
            }

            // Showing the overlay and disabling the button blocks a second submit while the
            // request is in flight. Both are restored once a response arrives.
            overlayProgressLayout.setVisibility(View.VISIBLE);
            withdrawButton.setEnabled(false);
            apiClient.withdraw(params, new ApiCallback() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int proc = json.getInt("proc");
                        overlayProgressLayout.setVisibility(View.GONE);
                        withdrawButton.setEnabled(true);
                        // On success the screen switches to the pending view in place instead of
                        // closing.
                        if (proc == 0) {
                            cancelWithdrawButton.setVisibility(View.VISIBLE);
                            if (paypalMode) {
                                PrefsHelper.putString("paypal_account", paypalAccountEdit.getText().toString());
                                paypalIdText.setVisibility(View.VISIBLE);
                                paypalIdText.setText("paypal.me/" + paypalAccountEdit.getText().toString());
                            }
                            else {
                                // These saved values prefill the bank form the next time the list
                                // loads.
                                PrefsHelper.putString("bank_account", bankAccountEdit.getText().toString());
                                PrefsHelper.putString("bank_code", bankCode);
                                PrefsHelper.putString("bank_name", bankName);
                            }
                            // The result is set now but handed back only when the user leaves the
                            // screen.
                            Intent resultIntent = new Intent();
                            setResult(RESULT_OK, resultIntent);
                            earningsInfo.setRequested(true);
                            // Keeping the new id lets the cancel button that has just appeared
                            // send it.
                            if (json.has("withdraw_id"))
                                earningsInfo.setWithdrawId(json.getInt("withdraw_id"));

                            withdrawingLayout.setVisibility(View.GONE);
                            waitWithdrawingLayout.setVisibility(View.VISIBLE);
                            withdrawingText.setVisibility(View.VISIBLE);
                            withdrawingText.setText(translator.localize("It is in process, please wait up to 5 days."));
                        }
                        else if (proc == -2) {
                            Toast.makeText(WithdrawalActivity.this, translator.localize("This URL is in use by someone else. Please enter another"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception ignored) {
                        overlayProgressLayout.setVisibility(View.GONE);
                        withdrawButton.setEnabled(true);
                        Toast.makeText(WithdrawalActivity.this, translator.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (v == paypalLinkText || v == paypalLinkIcon) {
            // Opens the PayPal.me home page so the user can create a name.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://paypal.me"));
            startActivity(intent);
        } else if (v == paypalCheckImage) {
            // Opens the page for the name as typed; the icon is enabled only while the field is
            // non-empty.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://paypal.me/" + paypalAccountEdit.getText().toString()));
            startActivity(intent);
        } else if (v == paypalIdText) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + paypalIdText.getText().toString()));
            startActivity(intent);
        }
        else if (v == cancelWithdrawButton) {
            requestCancelWithdraw();
        }
    }

    /**
     * Views must be found and the mode chosen before the intent's EarningsInfo decides between the
     * pending view and loading the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);

        apiClient = new ServerApi(this);
        params = new ArrayList<>();
        bankCodes = new ArrayList<>();
        bankNames = new ArrayList<>();
        translator = new LocalizedStrings(this);
        dialogHelper = new DialogHelper(this);
        // Sets up the preference helper before any getString or getInteger call that follows.
        PrefsHelper.getInstance(getApplicationContext());
        bankText = findViewById(R.id.bank_tv);
        bankText.setOnClickListener(this);
        priceText = findViewById(R.id.price_tv);
        priceText.setOnClickListener(this);
        bankLayout = findViewById(R.id.bank_ll);
        earningsText = findViewById(R.id.earnings_tv);
        paypalLayout = findViewById(R.id.paypal_ll);
        bankOwnerEdit = findViewById(R.id.bank_owner_et);
        bankAccountEdit = findViewById(R.id.bank_account_et);
        withdrawButton = findViewById(R.id.withdraw_bt);
        withdrawButton.setOnClickListener(this);
        paypalIdText = findViewById(R.id.paypal_id_tv);
        paypalIdText.setOnClickListener(this);
        cancelWithdrawButton = findViewById(R.id.cancel_withdraw_bt);
        cancelWithdrawButton.setText(translator.localize("Cancel"));
        cancelWithdrawButton.setOnClickListener(this);
        helpText = findViewById(R.id.help_tv);
        mainLayout = findViewById(R.id.main_ll);
        progressLayout = findViewById(R.id.progress_ll);
        // The form stays hidden behind the spinner until the lists load or the pending view is
        // shown.
        mainLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        overlayProgressLayout = findViewById(R.id.overlay_progress_ll);
        paypalCheckImage = findViewById(R.id.paypal_link_check_iv);
        paypalCheckImage.setOnClickListener(this);
        // The check icon starts disabled and grey; the text watcher enables it once the field has
        // text.
        paypalCheckImage.setEnabled(false);
        paypalAccountEdit = findViewById(R.id.paypal_account_et);
        // alphanumericFilter is a field initializer, so it already exists by the time onCreate
        // runs.
        paypalAccountEdit.setFilters(new InputFilter[]{ alphanumericFilter });
        paypalAccountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only changes from empty to non-empty and back change the tint and enabled state;
                // other keystrokes return early.
                if (s.length() > 0) {
                    if (paypalInputFilled) return;
                    paypalInputFilled = true;
                    paypalCheckImage.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.instagram_color)));
                    paypalCheckImage.setEnabled(true);
                }
                else {
                    if (!paypalInputFilled) return;
                    paypalInputFilled = false;
                    paypalCheckImage.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
                    paypalCheckImage.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        paypalTitleText = findViewById(R.id.paypal_title_tv);
        paypalLinkText = findViewById(R.id.paypal_link_tv);
        paypalLinkText.setOnClickListener(this);
        paypalLinkIcon = findViewById(R.id.paypal_link_iv);
        paypalLinkIcon.setOnClickListener(this);
        withdrawingText = findViewById(R.id.withdrawing_tv);
        withdrawingLayout = findViewById(R.id.withdrawing_ll);
        waitWithdrawingLayout = findViewById(R.id.wait_withdrawing_ll);

        // The launching intent must carry an EarningsInfo under the "amount" key.
        earningsInfo = (EarningsInfo) getIntent().getExtras().getSerializable("amount");

        // Korean users withdraw to a bank account, everyone else to PayPal
        if (ApiConfig.locale != null && ApiConfig.locale.equals("kr")) {
            bankLayout.setVisibility(View.VISIBLE);
            helpText.setVisibility(View.VISIBLE);
            paypalLayout.setVisibility(View.GONE);
            paypalMode = false;
        }
        else {
            paypalLayout.setVisibility(View.VISIBLE);
            helpText.setVisibility(View.GONE);
            bankLayout.setVisibility(View.GONE);
            paypalMode = true;
            // Setting the saved PayPal name fires the text watcher, which enables the check icon
            // when the name is non-empty.
            paypalAccountEdit.setText(earningsInfo.getPaypalId());
        }
        // With a request already pending, no lists are fetched; the waiting view is shown right
        // away.
        if (earningsInfo.isRequested()) {
            withdrawingLayout.setVisibility(View.GONE);
            waitWithdrawingLayout.setVisibility(View.VISIBLE);
            withdrawingText.setText(translator.localize("It is in process, please wait up to 5 days."));
            mainLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            // Whether cancel is allowed comes from the EarningsInfo, not from the server.
            if (earningsInfo.canCancel()) {
                cancelWithdrawButton.setVisibility(View.VISIBLE);
            }
            else {
                cancelWithdrawButton.setVisibility(View.GONE);
            }
            if (paypalMode) {
                paypalIdText.setVisibility(View.VISIBLE);
                paypalIdText.setText("paypal.me/" + earningsInfo.getPaypalId());
            }
            else {
                paypalIdText.setVisibility(View.GONE);
            }
        }
        else {
            withdrawingLayout.setVisibility(View.VISIBLE);
            waitWithdrawingLayout.setVisibility(View.GONE);
            // Only this path calls loadBankAndPriceList, so prices stays null while a request is
            // pending.
            loadBankAndPriceList();
        }
        earningsText.setText("$" + earningsInfo.getEarnings());

        // Looked up last, but updateLabels only uses them in onStart, which runs after onCreate.
        withdrawTitleText = findViewById(R.id.withdraw_title_tv);
        earningsTitleText = findViewById(R.id.earnings_title_tv);
        setupToolbar();
    }

    /**
     * Each inserted chunk must be made only of ASCII letters and digits, or the whole chunk is
     * dropped: typing "a" is kept, while pasting "ab-c" inserts nothing.
     */
    protected InputFilter alphanumericFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }
            return source;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's up arrow closes the screen like the back button, leaving any result
        // already set.
        if (id == android.R.id.home) {
            try {
                finish();
            }
            catch (Exception e) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the title, earnings label and button text each time the screen becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updateLabels();
    }
}

/*
 * Shows the user's earnings. onCreate reads a "gem" count from the launching intent, then
 * getUserPoint asks the server for point info keyed by the stored user_id. The response handler
 * multiplies that count by the returned unit price, fills three texts, and decides whether the
 * withdraw button stays clickable. It also keeps the parsed EarningsInfo, which onClick forwards
 * to WithdrawalActivity.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syrodex.voicepingpong2.R;

import api.ApiCallback;
import api.ServerApi;
import app.model.EarningsInfo;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class PointActivity extends AppCompatActivity implements View.OnClickListener{
    private ServerApi serverApiClient;
    /**
     * Reused for every request; getUserPoint clears it before adding parameters.
     */
    private ArrayList<NameValuePair> serverParamsBuffer;
    private LocalizedStrings localizedStrings;
    private TextView yourEarnedTv;
    private Button withdrawBt;
    private TextView contentTv;
    private TextView content2Tv;
    private LinearLayout progressLl;
    private EarningsInfo earningsInfo;
    /**
     * Kept as the raw string from the intent and parsed with Float.valueOf only inside the
     * response handler.
     */
    private String gem;

    private void getUserPoint() {
        serverParamsBuffer.clear();
        // A missing user_id preference is sent as "0".
        serverParamsBuffer.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id"
                , 0))));
        serverApiClient.getPointInfo(serverParamsBuffer, new ApiCallback() {
            @Override
            public void onResponse(final String output) {
                try {
                    JSONObject jsonObject = new JSONObject(output);
                    // Only proc 0 hides the progress view and fills the screen. Any other proc leaves
                    // the progress view showing and the texts unset; a parse failure shows a message.
                    if (jsonObject.getInt("proc") == 0) {
                        progressLl.setVisibility(View.GONE);
                        float gem_unit_price = Float.valueOf(jsonObject.getString("gem_unit_price"));

                        // Example: gem "10" and gem_unit_price "1.0" give "$10.0" after the
                        // localized label. A gem value that is not a number throws here and ends
                        // in the catch toast.
                        yourEarnedTv.setText(localizedStrings.localize("Your earnings") + " $" + Float.valueOf(gem) * gem_unit_price);
                        // With the same numbers String.format gives "$1.0 x 10 = $10.0", since the
                        // floats print through %s with their Java toString.
                        contentTv.setText(String.format("$%s x %s = $%s", gem_unit_price, gem, gem_unit_price * Float.valueOf(gem)));
                        content2Tv.setText(localizedStrings.localize("If you have fewer than 10 followers, your share is $1.0 per GEM. If you have 10 or more followers, your share is $1.4 per GEM."));

                        withdrawBt.setText(localizedStrings.localize("Withdrawal"));

                        // Withdrawal is reachable when money remains or a withdrawal is already in
                        // progress; when remaining_amount is above zero, is_withdrawing is not
                        // read.
                        if(jsonObject.getDouble("remaining_amount") > 0 || jsonObject.getBoolean("is_withdrawing")) {
                            withdrawBt.setOnClickListener(PointActivity.this);
                        } else {
                            // Clearing the listener leaves the button visible but inert.
                            withdrawBt.setOnClickListener(null);
                        }

                        // Assigned only after the texts and button are set; onClick opens the
                        // withdrawal screen only once this is non-null.
                        earningsInfo = new EarningsInfo();
                        earningsInfo.parse(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(PointActivity.this, localizedStrings.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View view) {
        // The button is already wired in onCreate, so taps that come before a proc 0 response
        // arrive here with earningsInfo null and do nothing.
        if (view == withdrawBt && earningsInfo != null) {
            Intent intent = new Intent(this, WithdrawalActivity.class);
            // The parsed earnings travel to the withdrawal screen under the "amount" key.
            intent.putExtra("amount", earningsInfo);

            startActivityForResult(intent, 8888);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

        localizedStrings = new LocalizedStrings(this);
        serverParamsBuffer = new ArrayList<NameValuePair>();

        serverApiClient = new ServerApi(this);

        yourEarnedTv = (TextView) findViewById(R.id.your_earned_tv);
        contentTv = (TextView) findViewById(R.id.content_tv);
        content2Tv = (TextView) findViewById(R.id.content_2_tv);
        withdrawBt = (Button) findViewById(R.id.withdraw_bt); withdrawBt.setOnClickListener(this);
        progressLl = (LinearLayout) findViewById(R.id.progress_ll);

        // getExtras() must be non-null, so the launching intent has to carry extras; the value is
        // read before getUserPoint so it is set by the time the response is handled.
        gem = getIntent().getExtras().getString("gem");

        getUserPoint();

        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen; the call still falls through to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

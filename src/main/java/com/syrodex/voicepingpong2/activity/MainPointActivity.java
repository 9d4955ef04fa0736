/*
 * Shows the user's earnings and referral link, and lets them copy, open or share the link, view a
 * follow list, or start a withdrawal. onCreate binds the views and sets localized labels. It shows
 * the progress layout and asks the server for earnings. The response callback fills the earnings
 * text and makes the withdraw button clickable only for a positive amount; it then hides the
 * progress layout and builds earningsInfo from the JSON. onClick picks its action by comparing the
 * tapped view with the stored fields. A successful withdrawal result recreates the activity, which
 * fetches the earnings again.
 */
package com.syrodex.voicepingpong2.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import api.ApiCallback;
import api.ResultCallback;
import api.ServerApi;
import com.syrodex.voicepingpong2.R;
import app.model.EarningsInfo;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainPointActivity extends AppCompatActivity implements View.OnClickListener {
    private Button withdrawButton;
    private TextView contentText;
    private TextView content2Text;
    private Button copyButton;
    private TextView urlText;
    private TextView earnedText;
    private ImageView shareIcon;

    /**
     * Turns English keys into display text; every label and toast on this screen goes through it.
     */
    private LocalizedStrings localizer;

    private String dollarAmount;

    /**
     * Set just before the share chooser starts and cleared when its result comes back, so a second
     * tap can't open a second chooser.
     */
    private boolean shareInProgress = false;

    private DialogHelper dialogHelper;
    private LinearLayout progressLayout;

    private ServerApi apiClient;
    private ArrayList<NameValuePair> requestParams;

    /**
     * Stays null until a response with proc 0 arrives, and is the extra passed on when
     * withdrawing.
     */
    private EarningsInfo earningsInfo;

    /**
     * Sends the stored user_id, or 0 if none is saved. The shared requestParams list is cleared
     * first so parameters from an earlier call aren't sent again. Only a proc of 0 changes the
     * views; any other proc leaves the progress layout visible and the withdraw button without a
     * listener.
     */
    private void loadEarnings() {
        requestParams.clear();
        requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        apiClient.getPointInfo(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);

                    if (jsonResponse.getInt("proc") == 0) {

                        if (jsonResponse.has("remaining_amount")) {
                            // Only the literal string "0" gets the fixed "$0.00" text. Other
                            // values go through getDouble, so "12.5" shows as "$12.5" and "0.0" as
                            // "$0.0".
                            if (jsonResponse.getString("remaining_amount").equals("0")) {

                                earnedText.setText(localizer.localize("Your earnings") + " : " + "$0.00");

                            } else {
                                earnedText.setText(localizer.localize("Your earnings") + " : " + "$" + jsonResponse.getDouble("remaining_amount"));

                            }

                            // The withdraw button gets a listener only for an amount above zero.
                            // Without one, onClick never runs for it, so WithdrawalActivity can't
                            // open with a zero balance or a null earningsInfo.
                            if (jsonResponse.getDouble("remaining_amount") > 0) {
                                withdrawButton.setOnClickListener(MainPointActivity.this);
                            } else {
                                withdrawButton.setOnClickListener(null);
                            }

                        } else {
                            earnedText.setText(localizer.localize("Your earnings") + " : " + "$0.00");
                            withdrawButton.setOnClickListener(null);

                        }
                        progressLayout.setVisibility(View.GONE);

                        // Built only after a successful response. The withdraw branch of onClick
                        // hands this object on.
                        earningsInfo = new EarningsInfo();
                        earningsInfo.parse(jsonResponse);
                    }
                } catch (Exception e) {
                    // A malformed body or a missing "proc" key lands here. If the exception comes
                    // before progressLayout is hidden, the progress layout stays on screen.
                    e.printStackTrace();
                }
            }

        });
    }

    private void setupToolbar() {
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_point);

        // These must exist before loadEarnings runs at the end of onCreate. So must earnedText,
        // withdrawButton and progressLayout, which its callback updates.
        requestParams = new ArrayList<>();
        apiClient = new ServerApi(this);

        localizer = new LocalizedStrings(this);
        dialogHelper = new DialogHelper(this);

        PrefsHelper.getInstance(this);

        earnedText = (TextView) findViewById(R.id.your_earned_tv);
        earnedText.setOnClickListener(this);
        contentText = (TextView) findViewById(R.id.content_tv);
        content2Text = (TextView) findViewById(R.id.content_2_tv);
        withdrawButton = (Button) findViewById(R.id.withdraw_bt);
        copyButton = (Button) findViewById(R.id.main_point_copy_bt);
        copyButton.setOnClickListener(this);


        copyButton.setText(localizer.localize("Copy"));

        urlText = (TextView) findViewById(R.id.main_point_url_tv);
        urlText.setOnClickListener(this);

        urlText.setText(PrefsHelper.getString("link_addr", ""));

        shareIcon = (ImageView) findViewById(R.id.share_iv);
        shareIcon.setOnClickListener(this);

        progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
        // Visible until a proc 0 response hides it in loadEarnings.
        progressLayout.setVisibility(View.VISIBLE);

        // Needs the launching intent to carry extras; getExtras() returns null otherwise and this
        // line throws.
        dollarAmount = this.getIntent().getExtras().getString("dollar");

        withdrawButton.setText(localizer.localize("Witdhraw Money"));
        contentText.setText(localizer.localize("Share your link, earn rewards"));
        content2Text.setText(localizer.localize("Share on your Instagram profile or website."));
        loadEarnings();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in setupToolbar closes this screen instead of moving to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {

            try {
                finish();
            } catch (Exception e) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            finish();
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {

        // The withdraw button only reaches this method once loadEarnings has set its listener.
        if (view == urlText) {
            ResultCallback result = new ResultCallback() {
                @Override
                public void onResult(int code, int selItem) {
                    // Code 0 copies the link, as the copy button does; code 1 opens it in a viewer.
                    if (code == 0) {
                        onClick(copyButton);
                    } else if (code == 1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(PrefsHelper.getString("link_addr", "")));
                        startActivity(intent);
                    }
                }
            };
            // The dialog reports the user's choice through the result callback; codes other than 0
            // and 1 do nothing.
            dialogHelper.showShareDialog(localizer.localize("Share on your Instagram profile or website."), result);

        } else if (view == copyButton) {
            // The toast is shown before the clipboard write, and the copied text is the same saved
            // link shown in urlText.
            Toast.makeText(this, localizer.localize("Copied"), Toast.LENGTH_SHORT).show();
            ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("url", PrefsHelper.getString("link_addr", ""));
            clipBoard.setPrimaryClip(clipData);

        } else if (view == shareIcon) {
            // Ignore repeated taps until the chooser returns
            if (!shareInProgress) {
                shareInProgress = true;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, PrefsHelper.getString("link_addr", ""));
                Intent shareIntent = Intent.createChooser(sendIntent, localizer.localize("Share"));
                // Request code 1234 lets onActivityResult tell this chooser apart and clear
                // shareInProgress.
                startActivityForResult(shareIntent, 1234);
            }
        } else if (view == earnedText) {

            Intent intent = new Intent(this, FollowListActivity.class);
            intent.putExtra("kind", 0);
            startActivity(intent);

        } else if (view == withdrawButton) {
            Intent intent = new Intent(this, WithdrawalActivity.class);
            intent.putExtra("amount", earningsInfo);
            // Request code 8888 ties the withdrawal result to the reload in onActivityResult.
            startActivityForResult(intent, 8888);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8888 && resultCode == Activity.RESULT_OK) {
            // recreate runs onCreate again, so loadEarnings fetches the balance after the
            // withdrawal. A cancelled withdrawal leaves the screen as it is.
            recreate();
        } else if (requestCode == 1234) {
            // Cleared for any result code, including a cancelled chooser, so sharing works again.
            shareInProgress = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows a PDF bundled in the app's assets, picked by the title extra, and offers account removal
 * beside the privacy policy. onCreate compares the title with the localized "Privacy Policy". A
 * match loads PrivacyPolicy.pdf and shows the remove-account text; any other title loads
 * TermsOfService.pdf and hides it. Tapping that text opens a confirmation. Code 1 sends the
 * user_id to removeAccount, and a proc of 0 wipes the "penpal" preferences and restarts the app
 * from its launcher activity.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import api.ApiCallback;
import api.ResultCallback;
import api.ServerApi;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import com.syrodex.voicepingpong2.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.util.ArrayList;

import org.json.JSONObject;

public class PdfViewActivity extends AppCompatActivity implements View.OnClickListener {
    private DialogHelper dialogHelper;
    private LocalizedStrings localizer;

    private TextView deleteTitleText;

    private ServerApi apiClient;
    private ArrayList<NameValuePair> requestParams;

    private void setupToolbar() {
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        localizer = new LocalizedStrings(this);
        dialogHelper = new DialogHelper(this);
        apiClient = new ServerApi(this);
        requestParams = new ArrayList<>();

        deleteTitleText = (TextView) findViewById(R.id.delete_title_tv);
        deleteTitleText.setOnClickListener(this);

        deleteTitleText.setText(localizer.localize("Remove Account"));

        TextView title = (TextView) findViewById(R.id.title_tv);
        PDFView pdfView = (PDFView) findViewById(R.id.pdf_v);

        // Needs the launching intent to carry extras; getExtras() returns null otherwise and this
        // line throws.
        String titleStr = this.getIntent().getExtras().getString("title");
        title.setText(titleStr);

        AssetManager assets = getResources().getAssets();

        try {
            String name;

            // The title must match the localized text exactly. A null title throws here and is
            // caught below, so no PDF loads and the remove text keeps its layout visibility.
            if (titleStr.equals(localizer.localize("Privacy Policy"))) {
                name = "PrivacyPolicy.pdf";
                deleteTitleText.setVisibility(View.VISIBLE);
            } else {
                name = "TermsOfService.pdf";
                deleteTitleText.setVisibility(View.GONE);
            }

            // The asset name comes from the branch above. A missing asset throws while opening and
            // is caught below, leaving the viewer empty.
            pdfView.fromStream(assets.open(name, AssetManager.ACCESS_BUFFER))
                    .load();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == deleteTitleText) {
            ResultCallback result = new ResultCallback() {
                @Override
                public void onResult(int code, int selItem) {
                    // Only code 1 starts the deletion; any other code closes the dialog with no
                    // request.
                    if (code == 1) {
                        // delete account
                        requestParams.clear();
                        // The stored user_id is sent, or 0 if none is saved.
                        requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));

                        apiClient.removeAccount(requestParams, new ApiCallback() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonResult = new JSONObject(response);

                                    // A non-zero proc does nothing and shows no message.
                                    if (jsonResult.getInt("proc") == 0) {
                                        // Wipes every key in the "penpal" preferences file before
                                        // restarting, so the new launch starts without the removed
                                        // account's saved values.
                                        getSharedPreferences("penpal", MODE_PRIVATE).edit().clear().apply();

                                        // Restart the app from its launcher activity in a fresh task
                                        Intent restartIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                        // CLEAR_TASK only works together with NEW_TASK. Together
                                        // they finish every activity in the current task, so Back
                                        // can't return to screens of the removed account.
                                        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(restartIntent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception, including a body that isn't JSON, shows this
                                    // connection toast.
                                    Toast.makeText(PdfViewActivity.this, localizer.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            };

            // The two labels are passed in that order; the callback above acts only on code 1.
            dialogHelper.showConfirm(localizer.localize("Remove Account?"), localizer.localize("No"), localizer.localize("Yes"), result);
        }
    }
}

/*
 * Collects an app rating and reports it to the server through rateApp. Each rating bar change goes
 * through RatingChangeListener and RatingSaveCallback, while Back and the toolbar's Up button send
 * a score of 0 instead. Every path shows the overlay progress view and refills the shared params
 * list with user_id and score. On a proc 0 reply it stores app_score, sets RESULT_OK and finishes;
 * any other reply just hides the progress view and keeps the screen open. onCreate also opens an
 * appraisal dialog whose result can set the bar.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syrodex.voicepingpong2.R;

import api.ApiCallback;
import api.ServerApi;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class RateAppActivity extends AppCompatActivity {
    private ServerApi apiClient;
    /**
     * One list is shared by all three request paths; each path clears it before adding user_id and
     * score, so only the latest pair is sent.
     */
    private ArrayList<NameValuePair> params;
    private TextView titleTv;
    private RatingBar ratingBar;
    private LinearLayout progressLayout;
    private LocalizedStrings translator;

    // Accessors for the rating listener and its callback
    static ServerApi getApiClient(RateAppActivity activity) {
        return activity.apiClient;
    }

    static LinearLayout getProgressLayout(RateAppActivity activity) {
        return activity.progressLayout;
    }

    /**
     * Returned as a raw ArrayList; the listener adds BasicNameValuePair entries to it.
     */
    static ArrayList getParams(RateAppActivity activity) {
        return activity.params;
    }

    private void setupTitle() {
        // Any "Twitter" in the localized title is replaced by "VoicePenPal" before it is shown.
        titleTv.setText(translator.localize("Rate VoicePenPal App").replace("Twitter", "VoicePenPal"));
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        progressLayout.setVisibility(View.VISIBLE);
        params.clear();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        params.add(new BasicNameValuePair("score", "0"));
        apiClient.rateApp(params, new ApiCallback() {
            @Override
            public void onResponse(String output) {
                progressLayout.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(output);
                    if(jsonObject.getInt("proc") == 0) {
                        // A dismissal is recorded locally as app_score 0.
                        PrefsHelper.putInteger("app_score", 0);
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                } catch(Exception ex) {

                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_app);
        apiClient = new ServerApi(this);
        params = new ArrayList<NameValuePair>();
        PrefsHelper.getInstance(getApplicationContext());
        translator = new LocalizedStrings(this);
        progressLayout = (LinearLayout) findViewById(R.id.overlay_progress_ll);
        titleTv = (TextView) findViewById(R.id.rate_title_tv);
        ratingBar = (RatingBar) findViewById(R.id.app_rate_rb);
        // The listener ignores fromUser, so programmatic rating changes also send a request.
        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));
        setupTitle();
        setupToolbar();
        // The appraisal dialog's stars set the bar, so its listener sends them as the score.
        new DialogHelper(this).showAppraisalDialog((code, stars) -> { if (code == 1) ratingBar.setRating(stars); });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This is the same request as in onBackPressed: Up sends score 0 and closes only on
            // proc 0.
            progressLayout.setVisibility(View.VISIBLE);
            params.clear();
            params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
            params.add(new BasicNameValuePair("score", "0"));
            apiClient.rateApp(params, new ApiCallback() {
                @Override
                public void onResponse(String output) {
                    progressLayout.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(output);
                        if(jsonObject.getInt("proc") == 0) {
                            PrefsHelper.putInteger("app_score", 0);
                            Intent returnIntent = new Intent();
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    } catch(Exception ex) {

                    }
                }
            });
        }
        // The superclass result is returned for every item, home included.
        return super.onOptionsItemSelected(item);
    }
}

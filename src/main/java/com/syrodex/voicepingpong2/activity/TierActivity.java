/*
 * Fetches the list of rank tiers from the server once in onCreate and shows them in a RecyclerView
 * through a TierAdapter. The response callback parses each entry of the "tiers" array into a
 * RankTier, collects them in the tiers field, and only then attaches the adapter. If an exception
 * is thrown while parsing, the progress layout is hidden and a localized connection message is
 * shown instead.
 */
package com.syrodex.voicepingpong2.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiCallback;
import api.ServerApi;

import app.follow.TierAdapter;
import app.model.RankTier;
import app.util.LocalizedStrings;

import org.apache.http.NameValuePair;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TierActivity extends AppCompatActivity {

    private LinearLayout progressLayout;
    private RecyclerView tierList;
    private ArrayList<RankTier> tiers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tier);
        tierList = (RecyclerView) findViewById(R.id.tier_rv);
        tierList.setLayoutManager(new LinearLayoutManagerWrapper(this));
        tierList.setHasFixedSize(true);
        progressLayout = (LinearLayout) findViewById(R.id.progress_ll);

        ServerApi apiClient = new ServerApi(this);
        // The tier request carries no parameters.
        ArrayList<NameValuePair> params = new ArrayList<>();
        apiClient.getTiers(params, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    // If the response is not valid JSON, the progress layout is hidden, the list stays
                    // hidden and a message shows.
                    JSONObject jsonObject = new JSONObject(result);
                    // Rebuilt on every response, so a repeated callback does not duplicate
                    // entries.
                    tiers = new ArrayList<>();
                    // The progress layout is swapped for the list before proc is checked, so a
                    // non-zero proc leaves an empty list on screen with no adapter.
                    progressLayout.setVisibility(View.GONE);
                    tierList.setVisibility(View.VISIBLE);
                    // Only proc 0 counts as success.
                    if (jsonObject.getInt("proc") == 0) {
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("tiers"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            RankTier tier = new RankTier();
                            tier.populate(obj);
                            tiers.add(tier);
                        }
                        // The adapter is set only after every entry parses. One failing entry
                        // leaves the list visible but without an adapter, and a message shows.
                        setupAdapter();
                    }
                } catch (Exception e) {
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(TierActivity.this, new LocalizedStrings(TierActivity.this).localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                }
            }
        });

        setupToolbar();
    }

    private void setupAdapter() {
        // Built once from the complete list; later changes to tiers would need the adapter to be
        // notified.
        TierAdapter adapter = new TierAdapter(this, tiers);
        tierList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}

/*
 * Shows a paged list of follow relations for the signed-in user. onCreate reads kind, sets the
 * title with an optional count, may show an ad and requests the first page. fetchFollows sends the
 * user id, kind and skip to getFollowList, parses follow_list into FollowItems and keeps the
 * server's next cursor. The adapter is created on the first successful answer and only refreshed
 * after that; its load-more listener calls fetchFollows with the cursor, and the loading flag
 * keeps a second request from starting while one is in flight.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;

import api.AdManager;
import api.ApiCallback;
import api.ServerApi;
import app.follow.FollowAdapter;
import app.model.FollowItem;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The users one follows ("kind" 1, the default) or one's followers (0), a page at a time. An "ad"
 * extra, true or "ad", shows the interstitial its caller loaded.
 */
public class FollowListActivity extends AppCompatActivity {
    private int kind;
    private int next;
    private boolean loading;
    private ArrayList<FollowItem> follows = new ArrayList<>();
    private FollowAdapter adapter;
    private RecyclerView followList;
    private LinearLayout progressLayout;
    private ServerApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_list);
        PrefsHelper.getInstance(this);
        api = new ServerApi(this);
        kind = getIntent().getIntExtra("kind", 1);
        // Picks the extra that holds the count for the title; e.g. kind 1 with following_count 12
        // gives the localized "Following" followed by "(12)", and without the extra no count is
        // shown.
        String count = kind == 1 ? "following_count" : "follower_count";
        ((TextView) findViewById(R.id.follow_list_title_tv)).setText(new LocalizedStrings(this).localize(kind == 1 ? "Following" : "Followers")
                + (getIntent().hasExtra(count) ? "(" + getIntent().getIntExtra(count, 0) + ")" : ""));
        progressLayout = findViewById(R.id.progress_ll);
        followList = findViewById(R.id.follow_rv);
        followList.setLayoutManager(new LinearLayoutManagerWrapper(this));
        // Only the presence of the ad extra is checked, whatever its value, and nothing is shown
        // when no interstitial is loaded.
        if (getIntent().hasExtra("ad") && AdManager.getInterstitialAd() != null) {
            AdManager.getInterstitialAd().show(this);
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        // The toolbar title is cleared because the title TextView carries the heading.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts at skip 0, so the list is filled from scratch.
        fetchFollows(0);
    }

    /** skip 0 loads the list afresh; a later page is appended. */
    private void fetchFollows(final int skip) {
        // Set before the request so the load-more listener ignores scrolling until this answer
        // arrives.
        loading = true;
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        params.add(new BasicNameValuePair("kind", String.valueOf(kind)));
        params.add(new BasicNameValuePair("skip", String.valueOf(skip)));
        api.getFollowList(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Any proc other than 0 leaves the list unchanged but still hides the progress
                    // layout.
                    if (json.getInt("proc") == 0) {
                        // A fresh load empties the list only once its replacement has arrived, so
                        // an answer that fails before this point keeps the old rows.
                        if (skip == 0) follows.clear();
                        JSONArray list = new JSONArray(json.getString("follow_list"));
                        for (int i = 0; i < list.length(); i++) {
                            FollowItem item = new FollowItem();
                            item.populate(list.getJSONObject(i));
                            follows.add(item);
                        }
                        // A missing next becomes -1, and the listener fetches only when next is
                        // above 0, so -1 or 0 ends paging.
                        next = json.optInt("next", -1);
                        if (adapter == null) {
                            // The adapter gets the same list object that later pages and refreshes
                            // change in place, so notifyDataSetChanged is enough afterwards.
                            adapter = new FollowAdapter(FollowListActivity.this, follows, kind, progressLayout);
                            // The adapter asks near the end of the list; the server's cursor says where.
                            adapter.setLoadMoreListener(position -> {
                                if (!loading && next > 0) fetchFollows(next);
                            });
                            followList.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Reached only when the answer parses. A response that fails to parse,
                    // including a null one after a network error, throws before this line and
                    // leaves the progress layout as it was.
                    progressLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                }
                // Cleared outside the try, so paging can resume even after a failed answer.
                loading = false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A withdrawal changes the gift counts.
        if (requestCode == 8888 && resultCode == RESULT_OK) {
            fetchFollows(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes the screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // The adapter exists only if at least one answer arrived with proc 0.
            adapter.unregister();
        }
    }
}

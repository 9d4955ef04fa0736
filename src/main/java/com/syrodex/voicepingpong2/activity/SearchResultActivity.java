/*
 * Shows the users returned by a people search filtered by sex, language and locale, which come
 * from the launching intent's extras, and loads further pages as the list scrolls. onCreate sends
 * the first searchPeople request and, when the result is not empty, builds the adapter over the
 * users list. The adapter's near-end callback then calls fetchUsers, which appends each later page
 * to that same list and refreshes the adapter. The nextPage and isLoading fields carry the paging
 * state between responses. Tapping the try-again layout or the home button closes the screen.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.follow.UserListAdapter;

import api.ApiCallback;
import api.ServerApi;

import app.model.UserProfile2;

import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;
import com.google.firebase.crash.FirebaseCrash;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set only by createAdapter. fetchUsers uses it without a null check, which holds because
     * fetchUsers is reached only through the listener installed there.
     */
    private UserListAdapter adapter;
    private LinearLayout overlayProgress;

    private RecyclerView recommendList;

    private LinearLayout emptyLayout;
    private LinearLayout progressLayout;
    private LocalizedStrings translator;
    /**
     * onCreate's first response replaces this list, and fetchUsers appends to it before calling
     * notifyDataSetChanged, so it must be the same list that was handed to the adapter.
     */
    private ArrayList<UserProfile2> users;
    private LinearLayout findLayout;
    private TextView findText;
    private TextView emptyText;
    private ServerApi apiClient;
    private TextView titleView;
    /**
     * Paging cursor from the last response's "next" field; the load-more check needs it above 0.
     * The first response only sets it when the field is present, so it stays 0 otherwise, and a
     * later page without the field resets it to 0.
     */
    private int nextPage;
    private String sex;
    private String language;
    private String locale;
    /**
     * A single list reused by every request; it is cleared and refilled before each call.
     */
    private ArrayList<NameValuePair> params;
    /**
     * Set when fetchUsers starts and cleared only by a successful page that still reports a next
     * cursor, so after the last page, or after a failed request, no further page is requested.
     */
    boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        apiClient = new ServerApi(this);
        params = new ArrayList<>();
        translator = new LocalizedStrings(this);
        titleView = (TextView) findViewById(R.id.search_result_title_tv);
        overlayProgress = (LinearLayout) findViewById(R.id.overlay_progress_ll);
        progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
        recommendList = (RecyclerView) findViewById(R.id.recommend_rv);
        recommendList.setLayoutManager(new LinearLayoutManagerWrapper(this));
        recommendList.setHasFixedSize(true);

        findLayout = findViewById(R.id.find_ll);
        findLayout.setOnClickListener(this);
        findText = (TextView) findViewById(R.id.find_tv);

        emptyLayout = findViewById(R.id.empty_recommend_ll);
        emptyText = (TextView) findViewById(R.id.empty_recommend_tv);
        final Intent intent = getIntent();
        // A missing sex extra is sent as the text "null" by String.valueOf below, while a missing
        // locale or language goes into its pair as null.
        sex = intent.getExtras().getString("sex");
        language = intent.getExtras().getString("language");
        locale = intent.getExtras().getString("locale");
        params.clear();
        // Uses user id 0 when none is stored in preferences.
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        params.add(new BasicNameValuePair("locale", locale));
        params.add(new BasicNameValuePair("language", language));
        params.add(new BasicNameValuePair("sex", String.valueOf(sex)));
        apiClient.searchPeople(params, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                // A fresh list is created before parsing, so a failed parse still leaves an empty
                // list rather than null.
                users = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only proc 0 counts as success; any other value skips the list update but
                    // still hides the progress layout.
                    int  proc = jsonObject.getInt("proc");
                    if (proc == 0) {
                        final JSONArray usersJson = new JSONArray(jsonObject.getString("users"));
                        if (jsonObject.has("next")) {
                            nextPage = jsonObject.getInt("next");
                        }
                        // An empty first page shows the empty layout and creates no adapter, so no
                        // load-more listener exists and fetchUsers is never reached.
                        if (usersJson.length() > 0) {
                            for (int i = 0; i < usersJson.length(); i++) {
                                JSONObject userJson = usersJson.getJSONObject(i);
                                UserProfile2 user = new UserProfile2();
                                user.parseJson(userJson);
                                users.add(user);
                            }
                            createAdapter();
                            emptyLayout.setVisibility(View.GONE);
                            recommendList.setVisibility(View.VISIBLE);
                        }
                        else {
                            emptyLayout.setVisibility(View.VISIBLE);
                            recommendList.setVisibility(View.GONE);
                        }
                    }
                    // Reached only when parsing raises nothing; on an exception control jumps to
                    // the report below and the progress layout stays visible.
                    progressLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                }
            }
        });

        setupToolbar();
    }

    private void createAdapter() {
        adapter = new UserListAdapter(this, users, 1, overlayProgress);
        recommendList.setAdapter(adapter);
        // Loads the next page near the end of the list unless a request is still running or the
        // last response gave no next page
        adapter.setLoadMoreListener(new UserListAdapter.LoadMoreListener() {
            @Override
            public void onNearEnd(int page) {
                if (!isLoading && nextPage > 0)
                    fetchUsers();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set in onStart, so the localized labels are applied again each time the screen becomes
        // visible.
        setLabels();
    }

    private void setLabels() {
        titleView.setText(translator.localize("Find People"));
        findText.setText(translator.localize("Try again"));
        emptyText.setText(translator.localize("No results"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Clears the action bar's own title; the heading comes from titleView, filled in
        // setLabels.
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Requests the page after nextPage with the same filters as the first request plus a "next"
     * parameter, then appends the parsed users to the list the adapter shows.
     */
    private void fetchUsers() {
        isLoading = true;
        params.clear();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        params.add(new BasicNameValuePair("locale", locale));
        params.add(new BasicNameValuePair("language", language));
        params.add(new BasicNameValuePair("sex", String.valueOf(sex)));
        // For example, a nextPage of 2 sends next=2.
        params.add(new BasicNameValuePair("next", String.valueOf(nextPage)));
        apiClient.searchPeople(params, new ApiCallback() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int  proc = jsonObject.getInt("proc");
                    if (proc == 0) {
                        final JSONArray usersJson = new JSONArray(jsonObject.getString("users"));
                        if (jsonObject.has("next")) {
                            nextPage = jsonObject.getInt("next");
                        } else nextPage = 0;
                        if (usersJson.length() > 0) {
                            for (int i = 0; i < usersJson.length(); i++) {
                                JSONObject userJson = usersJson.getJSONObject(i);
                                UserProfile2 user = new UserProfile2();
                                user.parseJson(userJson);
                                users.add(user);
                            }
                        }
                        // Only a page that reports a further cursor reopens loading: next=3 clears
                        // isLoading, while a missing "next" leaves it true from then on.
                        if (nextPage > 0) isLoading = false;
                        // Runs even when the page held no users.
                        adapter.notifyDataSetChanged();
                    }
                    progressLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The try-again layout just closes this screen and returns to the one that launched it.
        if (view == findLayout)
            finish();
    }
}

/*
 * Fetches the notices for the stored user from the server and lists them. onCreate shows a
 * progress layout and calls ServerApi.getFcmNotice with user_id. The callback parses the notice
 * array and then the fcm array into NoticeItem objects in the shared notices list. Only after both
 * are read does it hide the progress and build the RecyclerView with its adapter on the UI thread.
 * A reply whose proc isn't 0 only hides the progress.
 */
package com.syrodex.voicepingpong2.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiCallback;
import api.ServerApi;

import app.follow.NoticeAdapter;

import app.model.NoticeItem;

import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FcmListActivity extends AppCompatActivity {

    private RecyclerView noticeRv;
    private LocalizedStrings localizer;
    private LinearLayout progressLayout;
    /**
     * Filled by the request callback before setupRecyclerView hands it to NoticeAdapter. Notice
     * entries come first, then fcm entries, each in the server's order.
     */
    private ArrayList<NoticeItem> notices;
    private ServerApi apiClient;
    /**
     * Form parameters for getFcmNotice. The only entry is user_id.
     */
    private ArrayList<NameValuePair> requestParams;
    private TextView noticeTitleTv;

    /**
     * Called once the list is complete, so the adapter starts with every item and needs no change
     * notification.
     */
    private void setupRecyclerView() {

        noticeRv = findViewById(R.id.notice_rv);
        noticeRv.setLayoutManager(new LinearLayoutManagerWrapper(FcmListActivity.this));
        noticeRv.addItemDecoration(new DividerItemDecoration(FcmListActivity.this, LinearLayoutManager.VERTICAL));
        noticeRv.setHasFixedSize(true);

        NoticeAdapter noticeAdapter = new NoticeAdapter(FcmListActivity.this, notices);
        noticeRv.setAdapter(noticeAdapter);
    }

    private void setTitleText() {
        noticeTitleTv.setText( localizer.localize( "Notice" ));
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar( toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm_list);

        requestParams = new ArrayList<>();
        apiClient = new ServerApi(this);
        notices = new ArrayList<>();
        localizer = new LocalizedStrings(FcmListActivity.this);
        PrefsHelper.getInstance(FcmListActivity.this);

        noticeTitleTv = findViewById( R.id.notice_title_tv );
        progressLayout = findViewById(R.id.progress_ll);
        // Stays visible until a reply with a proc value arrives.
        progressLayout.setVisibility(View.VISIBLE);

        // user_id is sent as 0 when none is saved in preferences.
        requestParams.add(new BasicNameValuePair( "user_id", String.valueOf( PrefsHelper.getInteger( "user_id", 0 ))));

        apiClient.getFcmNotice(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String res) {
                try {
                    JSONObject ob = new JSONObject(res);
                    if (ob.getInt("proc") == 0) {
                        // getString returns the field's text whether the server sends an array or
                        // a string holding array text. JSONArray parses either form the same way.
                        JSONArray noticeArr = new JSONArray(ob.getString("notice"));
                        if (noticeArr.length() > 0) {
                            for (int i = 0; i < noticeArr.length(); ++i) {
                                JSONObject object = noticeArr.getJSONObject(i);
                                NoticeItem item = new NoticeItem();
                                item.parseJson(object);
                                notices.add(item);
                            }
                        }

                        JSONArray fcmArr = new JSONArray( ob.getString( "fcm" ));
                        if (fcmArr.length() > 0) {
                            for (int i = 0; i < fcmArr.length(); ++i) {
                                JSONObject object = fcmArr.getJSONObject(i);
                                NoticeItem item = new NoticeItem();
                                item.parseJson(object);
                                notices.add(item);
                            }
                        }
                        // runOnUiThread runs the block at once on the UI thread, or posts it there
                        // otherwise, so this works from whichever thread delivers the callback.
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressLayout.setVisibility(View.GONE);
                                    setupRecyclerView();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } );

                    } else {
                        runOnUiThread(() -> progressLayout.setVisibility(View.GONE));
                    }
                } catch (Exception e) {
                    // Any JSON error is reported to FirebaseCrash, including a missing proc,
                    // notice or fcm key. Entries already added stay in notices, but the list is
                    // not shown.
                    FirebaseCrash.report(e);
                }
            }
        });
        // The title and toolbar are set right after the request starts, without waiting for the
        // reply.
        setTitleText();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected( item );
    }
}

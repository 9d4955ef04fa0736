/*
 * Shows a user's profile. loadProfile asks the server by the "p" extra when present, otherwise by
 * the "user_id" extra. It fills profile and the link list, then showProfile lays them out. It
 * tells one's own profile from another's by comparing user ids with the stored user_id. Taps can
 * like the bio, add a link (the result reloads the profile), follow through PurchaseManager, open
 * the tier screen, or fetch the room's messages and hand them to FollowDetailActivity. Handlers
 * that read profile need the first answer to have arrived.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;

import de.hdodenhof.circleimageview.CircleImageView;

import api.AdManager;
import api.ApiCallback;
import api.ServerApi;
import app.follow.SnsAdapter;
import app.model.ProductItem;
import app.model.UserProfile;
import app.model.UserProfile2;
import app.model.VoiceMessage;
import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import app.util.PurchaseManager;
import app.util.VipManager;
import config.ApiConfig;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's profile, opened with a "p" link code or a "user_id": picture, tier, bio, bio likes and
 * links. On one's own profile the links can be added, moved and deleted.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    private ServerApi api;
    private LocalizedStrings translator;
    private UserProfile2 profile;
    /**
     * Shared with SnsAdapter; loadProfile clears and refills this same list so the adapter sees
     * the change.
     */
    private ArrayList<ProductItem> links = new ArrayList<>();
    private SnsAdapter snsAdapter;
    private LinearLayout progressLayout, mainLayout, likeLayout;
    private CircleImageView profileImage;
    private CardView tierCard;
    private TextView tierText, nicknameText, bioText, likeScoreText, addLinkText, followText, recordsText;
    /**
     * May be null; openRoom is only reached through recordsText, which is shown only for a room
     * with a positive user id.
     */
    private UserProfile room;
    private VipManager vipManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        PrefsHelper.getInstance(this);
        api = new ServerApi(this);
        translator = new LocalizedStrings(this);
        AdManager.loadBannerAd(this);
        progressLayout = findViewById(R.id.progress_ll);
        mainLayout = findViewById(R.id.profile_main_ll);
        profileImage = findViewById(R.id.profile_iv);
        profileImage.setOnClickListener(this);
        tierCard = findViewById(R.id.tier_cv);
        tierCard.setOnClickListener(this);
        tierText = findViewById(R.id.tier_tv);
        nicknameText = findViewById(R.id.nickname_tv);
        bioText = findViewById(R.id.bio_tv);
        likeLayout = findViewById(R.id.like_ll);
        likeLayout.setOnClickListener(this);
        likeScoreText = findViewById(R.id.like_score_tv);
        addLinkText = findViewById(R.id.add_link_tv);
        addLinkText.setText(translator.localize("Add link"));
        addLinkText.setOnClickListener(this);
        followText = findViewById(R.id.follow_tv);
        followText.setOnClickListener(this);
        vipManager = new VipManager(this);
        // Opened from a follow row or a room, the profile leads to the voice messages of that room.
        room = (UserProfile) getIntent().getSerializableExtra("roomData");
        recordsText = findViewById(R.id.records_tv);
        recordsText.setText(translator.localize("Messages"));
        recordsText.setVisibility(room != null && room.getUserId() > 0 ? View.VISIBLE : View.GONE);
        recordsText.setOnClickListener(this);
        RecyclerView linkList = findViewById(R.id.sns_rv);
        linkList.setLayoutManager(new LinearLayoutManagerWrapper(this));
        // The adapter gets the same links list and the progress view.
        snsAdapter = new SnsAdapter(this, links, progressLayout);
        snsAdapter.setListener((item, position) -> {
            if (!item.getUrl().equals("")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl().startsWith("http") ? item.getUrl() : "https://" + item.getUrl())));
            }
        });
        linkList.setAdapter(snsAdapter);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs after the adapter is attached, so the first answer fills a list already on screen.
        loadProfile();
    }

    private void loadProfile() {
        progressLayout.setVisibility(View.VISIBLE);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        // A "p" code takes precedence; without it the "user_id" extra is sent, as 0 when absent.
        if (getIntent().hasExtra("p")) {
            params.add(new BasicNameValuePair("p", getIntent().getStringExtra("p")));
        } else {
            params.add(new BasicNameValuePair("profile_user_id", String.valueOf(getIntent().getIntExtra("user_id", 0))));
        }
        api.getUserInfo(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // On any other proc, profile stays as it was and showProfile is not called,
                    // but the progress view is still hidden below.
                    if (json.getInt("proc") == 0) {
                        profile = new UserProfile2();
                        profile.parseJson(json);
                        // True when the profile's user id equals the stored user_id, which decides
                        // own-profile controls and link filtering.
                        boolean mine = profile.getUserId() == PrefsHelper.getInteger("user_id", 0);
                        links.clear();
                        JSONArray sns = json.getJSONArray("sns");
                        for (int i = 0; i < sns.length(); i++) {
                            ProductItem item = new ProductItem();
                            item.populate(sns.getJSONObject(i));
                            // Others see only the links that are set.
                            if (mine || !item.getUrl().equals("")) links.add(item);
                        }
                        snsAdapter.notifyDataSetChanged();
                        showProfile(mine);
                    }
                    // Runs for every answer that parses, whatever its proc.
                    progressLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        });
    }

    private void showProfile(boolean mine) {
        nicknameText.setText(profile.getNickname());
        bioText.setText(profile.getBio());
        likeScoreText.setText(String.valueOf(profile.getLikeScore()));
        // The server's flag decides whether the bio can be liked; likeBio turns it off after a
        // successful like.
        likeLayout.setEnabled(profile.getLikeEnabled());
        addLinkText.setVisibility(mine ? View.VISIBLE : View.GONE);
        followText.setVisibility(mine ? View.GONE : View.VISIBLE);
        // The follow label is only shown on others' profiles.
        followText.setText(translator.localize(profile.isFollowing() ? "Following" : "Follow"));
        if (!profile.getProfileImg().equals("")) {
            Glide.with(this).load(ApiConfig.imageBaseUrl + "/profile/" + profile.getProfileImg()).into(profileImage);
        } else {
            profileImage.setBackground(getDrawable(R.drawable.ic_baseline_person_24));
        }
        // Without an image the picture takes no taps, so the image dialog only opens when there is
        // a file to show.
        profileImage.setEnabled(!profile.getProfileImg().equals(""));
        if (!profile.getTierName().equals("")) {
            tierCard.setVisibility(View.VISIBLE);
            // The badge shows only the tier name's first character, so "Gold" shows "G"; both
            // colors are strings read by Color.parseColor, such as "#FFFFFF".
            tierText.setText(profile.getTierName().substring(0, 1));
            tierText.setTextColor(Color.parseColor(profile.getTierTextColor()));
            tierCard.setCardBackgroundColor(Color.parseColor(profile.getTierBgColor()));
        } else {
            tierCard.setVisibility(View.GONE);
        }
        mainLayout.setVisibility(View.VISIBLE);
    }

    /** Likes the user's bio once; the server answers the new like score. */
    private void likeBio() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        params.add(new BasicNameValuePair("like_user_id", String.valueOf(profile.getUserId())));
        // Always sent as 1; this screen only adds likes.
        params.add(new BasicNameValuePair("is_like", "1"));
        api.likeBio(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("proc") == 0) {
                        // The score shown is the server's new one, not a local count plus one.
                        profile.setLikeScore(json.getInt("like_score"));
                        profile.setLikeEnabled(false);
                        likeScoreText.setText(String.valueOf(profile.getLikeScore()));
                        likeLayout.setEnabled(false);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void openRoom() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        // The room is named by its user id.
        params.add(new BasicNameValuePair("room_id", String.valueOf(room.getUserId())));
        api.getRecordList(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("proc") == 0) {
                        ArrayList<VoiceMessage> list = new ArrayList<>();
                        JSONArray records = json.getJSONArray("record_list");
                        for (int i = 0; i < records.length(); i++) {
                            VoiceMessage message = new VoiceMessage();
                            // Each message is built with the room it belongs to.
                            message.populate(records.getJSONObject(i), room);
                            list.add(message);
                        }
                        // The tier comes from the loaded profile, so FollowDetailActivity shows
                        // the same badge as this screen.
                        room.setTierName(profile.getTierName());
                        room.setTierBgColor(profile.getTierBgColor());
                        room.setTierTextColor(profile.getTierTextColor());
                        // The first page of messages and the server's "next" value go along with
                        // the room.
                        startActivity(new Intent(ProfileActivity.this, FollowDetailActivity.class)
                                .putExtra("roomData", room).putExtra("next", json.getInt("next")).putExtra("list", list));
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == profileImage) {
            // The dialog gets the full image URL and the banner view from AdManager.
            new DialogHelper(this).showProfileImageDialog(ApiConfig.imageBaseUrl + "/profile/" + profile.getProfileImg(), AdManager.getBannerView());
        } else if (v == likeLayout) {
            likeBio();
        } else if (v == addLinkText) {
            // Request code 1 is matched in onActivityResult, which reloads the profile when a link
            // was added.
            startActivityForResult(new Intent(this, AddLinkActivity.class), 1);
        } else if (v == followText && !profile.isFollowing()) {
            // Past the follow limit the server answers "subs": following more needs VIP.
            new PurchaseManager(this).followUser(profile.getNickname(), profile.getUserId(), vipManager.isSubscribed(), (action, result) -> {
                // "follow" marks the profile as followed right away, so a second tap is ignored.
                if (action.equals("follow")) {
                    profile.setFollowing(true);
                    followText.setText(translator.localize("Following"));
                } else if (action.equals("subs")) {
                    vipManager.showSubscribeDialog((response, type) -> {
                    });
                }
            });
        } else if (v == tierCard) {
            startActivity(new Intent(this, TierActivity.class));
        } else if (v == recordsText) {
            openRoom();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from AddLinkActivity reloads; a cancelled add leaves the list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            loadProfile();
        }
    }

    /** Opened as the task root from a link ("finish"), back and up lead to the home screen. */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("finish", false)) {
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TOP brings an existing MainActivity to the front and clears
            // screens above it, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Up is handled by onBackPressed, so it follows the same "finish" rule as the back key.
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the signed-in user's own profile card, follow counts and a list of recommended users with
 * native ads mixed in, and routes taps to the follow lists, search, settings, profile, voice bio
 * and VIP screens. onCreate binds the views and fills the profile card from stored preferences,
 * then asks the server for follow counts. Only a response with proc 0 goes on to load
 * recommendations, from the file cache or from the server, and then refreshes the labels. Parsed
 * users and ad placeholders share recommendList, which the adapter from bindAdapter displays. The
 * progress layout stays up until the list turns out empty or a native ad request succeeds or
 * fails.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.follow.UserListAdapter;
import app.bio.player.BioPlayerDialog;
import app.model.UserProfile2;
import app.util.FileStorage;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import app.util.PurchaseManager;
import app.util.VipManager;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.firebase.crash.FirebaseCrash;

import de.hdodenhof.circleimageview.CircleImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import api.AdConfig;
import api.AdManager;
import api.ApiCallback;
import api.AudioDownloadTask;
import api.FinishListener;
import api.ResultListener;
import api.ServerApi;
import api.TextResultListener;

import config.ApiConfig;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick handles every view registered with this activity as its listener, telling them apart
 * by reference.
 */
public class PeopleActivity extends AppCompatActivity implements View.OnClickListener {

    private LocalizedStrings translator;
    private PurchaseManager purchaseManager;
    private ServerApi api;
    /**
     * Request parameters shared by both server calls; fetchRecommends clears the list before
     * adding user_id again, so the recommendation request carries a single user_id entry.
     */
    private ArrayList<NameValuePair> params;
    private ArrayList<NativeAd> nativeAds;
    private RecyclerView recommendRecycler;
    private UserListAdapter adapter;

    private Button followingButton;
    private Button followerButton;
    private LinearLayout findLayout;
    private TextView moreText;
    private TextView vipText;
    private TextView followBadgeText;

    private TextView peopleTitle;
    private TextView findText;
    private TextView suggestionsText;
    private TextView settingsText;
    private TextView snsText;
    private TextView followersTitle;

    private CircleImageView profileImage;
    private TextView tierText;
    private ImageView localeImage;
    private ImageView sexImage;

    private TextView usernameText;
    private TextView bioText;
    private ImageView bioVoiceImage;
    private CardView tierCard;
    private LinearLayout bioLayout;
    private LinearLayout myBioLayout;

    private LinearLayout snsLayout;
    private ImageView instagramImage;
    private ImageView twitterImage;
    private ImageView facebookImage;
    private ImageView tiktokImage;
    private ImageView paypalImage;

    private BioPlayerDialog voiceDialog;

    /**
     * Replaced by a new list on every load; native ad callbacks insert into whichever list is
     * current at the moment they arrive.
     */
    private ArrayList<UserProfile2> recommendList;
    private LinearLayout progressLayout;
    private LinearLayout overlayLayout;
    private LinearLayout mainLayout;

    /**
     * These start at zero, so the labels set in onStart show (0) until the follow-count response
     * arrives; both are also passed as extras to FollowListActivity.
     */
    private int followingCount = 0;
    private int followerCount = 0;
    /**
     * Drives the follower badge; comes from the launching intent when present, otherwise from the
     * stored new_follower_gem_count.
     */
    private int gemBadgeCount = 0;

    private VipManager vipChecker;
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_people);

        nativeAds = new ArrayList<>();

        api = new ServerApi(this);
        params = new ArrayList<>();
        PrefsHelper.getInstance(this);
        translator = new LocalizedStrings(this);

        purchaseManager = new PurchaseManager(this);
        // Posts the VIP result to the UI thread before touching views, and stores it under is_vip.
        // vipText is only looked up here, so until this runs no view in onClick matches it.
        vipChecker = new VipManager(this, new FinishListener() {
            @Override
            public void onFinished(boolean isVipActive) {
                PeopleActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vipText = (TextView) findViewById(R.id.vip_tv);
                        PrefsHelper.putBoolean("is_vip", isVipActive);
                        if (isVipActive) {
                            vipText.setText(translator.localize("VIP"));
                        } else {
                            vipText.setText(translator.localize("Get VIP"));
                            // Only the non-VIP label gets this activity as its click listener,
                            // which leads to the subscribe branch of onClick.
                            vipText.setOnClickListener(PeopleActivity.this);
                        }
                    }
                });
            }
        });

        adManager = AdManager.getInstance();
        AdManager.loadBannerAd(this);

        recommendRecycler = (RecyclerView) findViewById(R.id.recommend_rv);
        RecyclerView.LayoutManager lm = new LinearLayoutManagerWrapper(this);
        recommendRecycler.setLayoutManager(lm);
        recommendRecycler.setHasFixedSize(true);

        peopleTitle = (TextView) findViewById(R.id.people_title_tv);

        followBadgeText = (TextView) findViewById(R.id.follow_badge_tv);
        Intent intent = this.getIntent();
        // An explicit extra wins even when it is zero, so a caller can hide the badge regardless
        // of the stored count.
        if (intent.hasExtra("gem_badge_count")) {
            gemBadgeCount = intent.getExtras().getInt("gem_badge_count");
        } else {
            gemBadgeCount = PrefsHelper.getInteger("new_follower_gem_count", 0);
        }
        if (gemBadgeCount > 0) {
            followBadgeText.setVisibility(View.VISIBLE);
        } else {
            followBadgeText.setVisibility(View.INVISIBLE);
        }

        findLayout = (LinearLayout) findViewById(R.id.find_ll);
        findLayout.setOnClickListener(this);
        findText = (TextView) findViewById(R.id.find_tv);
        moreText = (TextView) findViewById(R.id.more_tv);
        moreText.setOnClickListener(this);
        suggestionsText = (TextView) findViewById(R.id.suggestions_tv);
        followingButton = (Button) findViewById(R.id.following_bt);
        followingButton.setOnClickListener(this);
        followerButton = (Button) findViewById(R.id.follow_bt);
        followerButton.setOnClickListener(this);
        followersTitle = (TextView) findViewById(R.id.follow_title_tv);

        profileImage = (CircleImageView) findViewById(R.id.my_profile_iv);
        tierCard = (CardView) findViewById(R.id.my_tier_cv);
        tierText = (TextView) findViewById(R.id.my_tier_tv);
        localeImage = (ImageView) findViewById(R.id.my_locale_iv);

        usernameText = (TextView) findViewById(R.id.my_username_tv);
        bioText = (TextView) findViewById(R.id.my_bio_tv);
        bioVoiceImage = (ImageView) findViewById(R.id.my_bio_voice_iv);
        sexImage = (ImageView) findViewById(R.id.my_sex_iv);

        settingsText = (TextView) findViewById(R.id.my_set_tv);
        settingsText.setOnClickListener(this);

        profileImage.setOnClickListener(this);
        bioVoiceImage.setOnClickListener(this);

        bioLayout = (LinearLayout) findViewById(R.id.bio_ll);
        myBioLayout = (LinearLayout) findViewById(R.id.my_bio_ll);
        snsText = (TextView) findViewById(R.id.my_instagram_tv);
        snsLayout = (LinearLayout) findViewById(R.id.sns_ll);

        instagramImage = (ImageView) findViewById(R.id.instagram_iv);
        twitterImage = (ImageView) findViewById(R.id.twitter_iv);
        facebookImage = (ImageView) findViewById(R.id.facebook_iv);
        tiktokImage = (ImageView) findViewById(R.id.tiktok_iv);
        paypalImage = (ImageView) findViewById(R.id.paypal_iv);

        progressLayout = (LinearLayout) findViewById(R.id.progress_ll);
        // Visible from the start; later steps hide it once the list is empty or the first ad
        // callback arrives.
        progressLayout.setVisibility(View.VISIBLE);
        overlayLayout = findViewById(R.id.overlay_progress_ll);
        mainLayout = findViewById(R.id.people_main_ll);

        // Uses only stored preferences, so the profile card is filled before any server reply.
        bindProfile();

        // A missing stored user_id is sent as 0.
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        api.getFollowCount(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Only proc 0 continues; any other value changes nothing, so the progress
                    // layout stays and the main layout stays as it was.
                    if (jObj.getInt("proc") == 0) {
                        // A missing key or the literal string "null" both count as zero, so getInt
                        // is only reached for a real value.
                        if (jObj.has("following_count") && !jObj.getString("following_count").equals("null")) {
                            followingCount = jObj.getInt("following_count");
                        } else followingCount = 0;
                        if (jObj.has("follower_count") && !jObj.getString("follower_count").equals("null")) {
                            followerCount = jObj.getInt("follower_count");
                        } else followerCount = 0;

                        Long timeNow = System.currentTimeMillis();
                        // The default equals timeNow, so when no timestamp is stored the equality
                        // check below forces a fresh fetch.
                        Long lastTime = PrefsHelper.getLong("new_recommend_time", timeNow, "");

                        // the stored recommend list is reused for up to six hours
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeNow - lastTime);
                        // Example: a list saved 3 hours ago gives 180 minutes, which is within
                        // 360, so the cached file is used; one saved 7 hours ago gives 420, so the
                        // server is asked again.
                        if (minutes <= 60 * 6 && !timeNow.equals(lastTime)) {
                            loadCachedRecommends();
                        } else {
                            fetchRecommends();
                        }
                        // Rewrites the labels now that the counts hold the server values.
                        updateTexts();
                    }
                } catch (Exception e) {
                    // Any parse failure still reveals the main layout so the screen is not left on
                    // the spinner, though no recommendations are loaded.
                    progressLayout.setVisibility(View.GONE);
                    mainLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        setupToolbar();
    }

    /**
     * Rebuilds recommendList from the file that fetchRecommends writes, then requests ads and
     * binds the adapter.
     */
    private void loadCachedRecommends() {
        recommendList = new ArrayList<UserProfile2>();
        try {
            JSONArray jArray = FileStorage.readJsonArrayFile(this, "recommend_list");
            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    UserProfile2 data = new UserProfile2();
                    data.parseJson(jObj);
                    recommendList.add(data);
                }

                // a native ad slot every five entries
                for (int i = 0; i < jArray.length(); i++) {
                    // Example: for 12 cached users, requests go out for positions 0, 5 and 10.
                    if (i % 5 == 0) {
                        loadNativeAd(i);
                    }
                }

                // The adapter is bound right after the ad requests start; loaded ads reach it
                // later through adapter.refresh.
                bindAdapter();
            } else progressLayout.setVisibility(View.GONE);

            // The main layout is shown even for an empty cached list, in which case no adapter is
            // bound and, with no ad requested, the progress layout is hidden above.
            mainLayout.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // Any error while reading or parsing the cache lands here, is sent to crash reporting,
            // and leaves the progress and main layouts as they were.
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter over the current recommendList each time, so it shows the list that the
     * latest load produced.
     */
    private void bindAdapter() {
        adapter = new UserListAdapter(this, recommendList, 0, overlayLayout, nativeAds);
        recommendRecycler.setAdapter(adapter);
    }

    /**
     * Runs from onStart and again after the follow-count response, so labels show (0) first and
     * then the real counts.
     */
    private void updateTexts() {
        peopleTitle.setText(translator.localize("People"));
        findText.setText(translator.localize("Find People"));
        suggestionsText.setText(translator.localize("Suggestions For You") + "ㆍ" + translator.localize("Today"));
        moreText.setText(translator.localize("More") + "...");
        settingsText.setText(translator.localize("Edit Profile") + " 〉");

        try {
            // A count of 3 gives the localized Following label followed by (3); zero or a negative
            // count gives (0).
            if (followingCount > 0) {
                followingButton.setText(translator.localize("Following") + "(" + followingCount + ")");
            } else
                followingButton.setText(translator.localize("Following") + "(0)");
            if (followerCount > 0) {
                followersTitle.setText(translator.localize("Followers") + "(" + followerCount + ")");
            } else
                followersTitle.setText(translator.localize("Followers") + "(0)");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupToolbar() {
        // Clears the title and shows the up arrow, whose tap arrives in onOptionsItemSelected as
        // android.R.id.home and finishes the activity.
        Toolbar ltb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(ltb);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Requests one native ad; on success it becomes a placeholder entry at the given position in
     * recommendList.
     */
    private void loadNativeAd(final int position) {
        String adIdString = "ca-app-pub-0000000000000000/0000000000";

        AdLoader adLoader = new AdLoader.Builder(this, adIdString)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        UserProfile2 nativeUp = new UserProfile2();
                        nativeUp.setNativeAd(nativeAd);
                        // Inserting shifts every later entry one place down, including entries at
                        // positions where other ads are still to be inserted.
                        recommendList.add(position, nativeUp);
                        adapter.refresh();
                        // Whichever ad callback comes first, success or failure, hides the
                        // progress layout.
                        progressLayout.setVisibility(View.GONE);
                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        progressLayout.setVisibility(View.GONE);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().setRequestCustomMuteThisAd(true).setAdChoicesPlacement(1).build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void bindProfile() {
        usernameText.setText(PrefsHelper.getString("nickname", ""));

        // An empty bio hides its row; otherwise newlines become spaces so the bio fits the few
        // lines allowed below.
        if (PrefsHelper.getString("bio", "").equals("")) {
            myBioLayout.setVisibility(View.GONE);
        } else {
            myBioLayout.setVisibility(View.VISIBLE);
            bioText.setText(PrefsHelper.getString("bio", "").replace("\n", " "));

        }

        // The row is hidden only when all four social IDs are empty; a PayPal account alone does
        // not show it.
        if (PrefsHelper.getString("instagram_id", "").equals("") && PrefsHelper.getString("twitter_id", "").equals("") && PrefsHelper.getString("facebook_id", "").equals("") && PrefsHelper.getString("tiktok_id", "").equals("")) {
            snsText.setVisibility(View.GONE);
            snsLayout.setVisibility(View.GONE);
        } else {
            snsText.setVisibility(View.GONE);
            snsLayout.setVisibility(View.VISIBLE);
            // Collects names each followed by ", "; the last two characters are cut off below.
            // Example: two accounts set give "A, B, ", trimmed to "A, B".
            StringBuilder sb = new StringBuilder();
            if (!PrefsHelper.getString("instagram_id", "").equals("")) {
                sb.append("Instagram, ");
                instagramImage.setVisibility(View.VISIBLE);
            } else instagramImage.setVisibility(View.GONE);
            if (!PrefsHelper.getString("twitter_id", "").equals("")) {
                sb.append("Twitter, ");
                twitterImage.setVisibility(View.VISIBLE);
            } else twitterImage.setVisibility(View.GONE);
            if (!PrefsHelper.getString("facebook_id", "").equals("")) {
                sb.append("Facebook, ");
                facebookImage.setVisibility(View.VISIBLE);
            } else facebookImage.setVisibility(View.GONE);
            if (!PrefsHelper.getString("tiktok_id", "").equals("")) {
                sb.append("TikTok, ");
                tiktokImage.setVisibility(View.VISIBLE);
            } else tiktokImage.setVisibility(View.GONE);
            if (!PrefsHelper.getString("paypal_account", "").equals("")) {
                sb.append("Paypal, ");
            }
            paypalImage.setVisibility(View.GONE);
            // Reaching this branch means at least one of the four IDs was non-empty, so sb always
            // holds at least one entry and the trim cannot go negative.
            snsText.setText(sb.substring(0, sb.length() - 2));
        }

        // With a bio but no social row, the bio gets two lines; with both shown it gets one; with
        // neither the whole section is hidden.
        if (myBioLayout.getVisibility() == View.GONE && snsLayout.getVisibility() == View.GONE)
            bioLayout.setVisibility(View.GONE);
        else {
            if (myBioLayout.getVisibility() == View.VISIBLE && snsLayout.getVisibility() == View.GONE) {
                bioText.setMaxLines(2);
            } else {
                bioText.setMaxLines(1);
            }
            bioLayout.setVisibility(View.VISIBLE);
        }

        // The stored string "null" is the default and means no image, so then a placeholder is
        // shown and the view is disabled so its clicks do not open the profile.
        if (!PrefsHelper.getString("profile_img", "null").equals("null")) {
            Glide.with(this)
                    .load(ApiConfig.PROFILE_IMAGE_URL_ROOT + "/profile/" + PrefsHelper.getString("profile_img", "null"))
                    .into(profileImage);
            profileImage.setEnabled(true);
        } else {
            profileImage.setBackground(getDrawable(R.drawable.ic_baseline_person_24));
            profileImage.setEnabled(false);
        }

        // Here tier_name is non-empty, so taking its first character is within range.
        if (PrefsHelper.getString("tier_name", "").equals("") || PrefsHelper.getString("tier_name", "").equals("null")) {
            tierCard.setVisibility(View.GONE);
        } else {
            tierCard.setVisibility(View.VISIBLE);

            tierText.setText(PrefsHelper.getString("tier_name", "").substring(0, 1));
            tierText.setTextColor(Color.parseColor(PrefsHelper.getString("tier_text_color", "")));
            tierCard.setCardBackgroundColor(Color.parseColor(PrefsHelper.getString("tier_bg_color", "")));

            tierCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent tierIntent = new Intent(PeopleActivity.this, TierActivity.class);
                    startActivity(tierIntent);
                }
            });

        }

        try {
            // Turns the stored locale into a drawable name, for example "en-US" into "enus". If no
            // drawable has that name, getIdentifier returns 0, getDrawable throws, and the catch
            // leaves the image unchanged.
            String locale = PrefsHelper.getString("locale", "").toLowerCase().replaceAll("-", "");
            if (locale.equals("do")) locale = "dod";
            int id = getResources().getIdentifier(locale, "drawable", getPackageName());
            localeImage.setImageDrawable(getResources().getDrawable(id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stored sex of 1 or 0 picks one of two drawables; any other value, including the
        // default -1, hides the icon.
        if (PrefsHelper.getInteger("sex", -1) == 1) {
            sexImage.setVisibility(View.VISIBLE);
            sexImage.setImageDrawable(getResources().getDrawable(R.drawable.m_500_1));
        } else if (PrefsHelper.getInteger("sex", -1) == 0) {
            sexImage.setVisibility(View.VISIBLE);
            sexImage.setImageDrawable(getResources().getDrawable(R.drawable.w_500_1));
        } else sexImage.setVisibility(View.GONE);
    }

    /**
     * Loads recommendations from the server and, for a non-empty list, caches it with the current
     * time so later visits within six hours use loadCachedRecommends.
     */
    private void fetchRecommends() {
        // Clearing first drops the user_id added for the follow-count request, so only one entry
        // is sent.
        params.clear();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));

        api.getRecommendList(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                recommendList = new ArrayList<UserProfile2>();
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getInt("proc") == 0) {
                        // The list arrives as a string field and is parsed into an array
                        // separately.
                        JSONArray jArray = new JSONArray(jObj.getString("recommend_list"));
                        if (jArray.length() > 0) {
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject data = jArray.getJSONObject(i);
                                UserProfile2 up = new UserProfile2();
                                up.parseJson(data);
                                recommendList.add(up);
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                if (i % 5 == 0)
                                    loadNativeAd(i);
                            }

                            // The cache and timestamp are only written for a non-empty list, so an
                            // empty answer leaves them as they were and the next visit asks the
                            // server again.
                            FileStorage.writeJsonArrayFile(PeopleActivity.this, "recommend_list", jArray);
                            PrefsHelper.putLong("new_recommend_time", System.currentTimeMillis(), "");

                            bindAdapter();
                        } else progressLayout.setVisibility(View.GONE);

                        // Revealed for any proc 0 response, whether or not it contained users.
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Parse or network-format errors are reported, and the layouts keep their
                    // current visibility.
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Both follow buttons open the same screen with both counts; kind is 1 for the following
        // list and 0 for the followers list.
        if (v == followingButton) {
            Intent intent = new Intent(this, FollowListActivity.class);
            intent.putExtra("following_count", followingCount);
            intent.putExtra("follower_count", followerCount);
            intent.putExtra("kind", 1);
            startActivity(intent);
        } else if (v == followerButton) {
            Intent intent = new Intent(this, FollowListActivity.class);
            intent.putExtra("following_count", followingCount);
            intent.putExtra("follower_count", followerCount);
            intent.putExtra("kind", 0);
            startActivity(intent);
            // Opening the follower list also zeroes the stored count, which onCreate falls back to
            // when no extra is given, so the badge stays hidden on later visits.
            gemBadgeCount = 0;
            followBadgeText.setVisibility(View.INVISIBLE);
            PrefsHelper.putInteger("new_follower_gem_count", 0);
        } else if (v == profileImage) {
            Intent profileIntent = new Intent(PeopleActivity.this, ProfileActivity.class);
            profileIntent.putExtra("user_id", PrefsHelper.getInteger("user_id", 0));
            // Only reachable when a profile image exists, since bindProfile disables the view
            // otherwise.
            startActivityForResult(profileIntent, 9999);
        } else if (v == bioVoiceImage) {
            // With a stored voice bio, the clip is fetched on the thread-pool executor and a
            // player dialog is shown with the result; without one, IntroduceActivity is opened
            // with where set to 1.
            if (!PrefsHelper.getString("bio_voice", "").equals("")) {
                new AudioDownloadTask(PeopleActivity.this, PrefsHelper.getInteger("user_id", 0), new ResultListener() {
                    @Override
                    public void onResult(String filePath, int duration) {
                        voiceDialog = new BioPlayerDialog(PeopleActivity.this, filePath, PrefsHelper.getInteger("user_id", 0), AdManager.getBannerView(), new AdConfig(){});
                        PrefsHelper.getInteger("deviced_width", 0);
                        voiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dropping the reference on cancel keeps onPause from calling into
                                // a dismissed dialog.
                                voiceDialog = null;
                            }
                        });
                        voiceDialog.show();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Intent intent = new Intent(this, IntroduceActivity.class);
                intent.putExtra("where", 1);
                startActivity(intent);
            }
        } else if (v == moreText || v == findLayout) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        } else if (v == settingsText) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (v == vipText) {
            // The subscribe dialog is shown only when no subscription is active; an "ok" reply
            // switches the label to VIP and disables it so it cannot be tapped again.
            if (!vipChecker.isSubscribed()) {
                vipChecker.showSubscribeDialog(new TextResultListener() {
                    @Override
                    public void onTextReceived(String resp, String reqType) {
                        if (resp.equals("ok")) {
                            vipText.setText(translator.localize("VIP"));
                            vipText.setEnabled(false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu whose search item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_people, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity and search opens SearchActivity; in both cases the call still
        // falls through to the superclass result.
        int actionId = item.getItemId();
        if (actionId == android.R.id.home) {
            finish();
        } else if (actionId == R.id.menu_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pauses any open voice bio and calls adapter.release while the screen is not in front;
        // adapter is null until recommendations have been bound, hence the check.
        super.onPause();
        if (voiceDialog != null)
            voiceDialog.pauseIfPlaying();
        if(adapter != null){
            adapter.release();
        }
    }

    @Override
    protected void onStart() {
        // Reapplies localized labels each time the screen becomes visible, using the counts from
        // the last response, which are zero before the first one.
        super.onStart();
        updateTexts();
    }
}

/*
 * Runs the app's launch screen. It first asks the Play Core update manager whether a flexible
 * update is available, and only once that check settles does startup continue. Startup then shows
 * the lock screen if a password is stored, gathers device details into preferences, registers the
 * session with the server and opens the next screen. Control moves through a fixed chain of
 * callbacks: the update result (or its failure) starts lockOrCollectDeviceInfo, the lock result
 * starts collectDeviceInfo, which calls fetchProfile, whose success calls postCountry, whose
 * success calls routeToNextScreen. Each server step advances only on a JSON reply with proc 0, and
 * a caught exception ends the chain at that step. The params, apiClient, prefs and fcmType fields
 * carry state between steps, and most results land in PrefsHelper and the ApiConfig statics.
 */
package com.syrodex.voicepingpong2.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.syrodex.voicepingpong2.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import config.ApiConfig;
import api.ServerApi;
import api.ApiCallback;
import api.ResultCallback;
import app.util.DialogHelper;
import app.util.FileStorage;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntroActivity extends AppCompatActivity {

    String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
    /**
     * Matches the request code 1 that onRequestPermissionsResult checks before showing the
     * microphone dialog.
     */
    int permissionRequestCode = 1;
    /**
     * Set in onCreate from the launching intent's fcm extra, or "no" when it is absent.
     * routeToNextScreen compares it with "msg" and forwards it, so it must be set before routing.
     */
    private String fcmType;
    /**
     * Assigned only in the startup blocks, just before lockOrCollectDeviceInfo runs.
     * collectDeviceInfo reads it, so one of those blocks must run before device info is collected.
     */
    private SharedPreferences prefs;
    /**
     * Null when no password is stored under lpw, which lets startup skip the lock screen.
     */
    private String lockPassword;
    private ServerApi apiClient;
    private LocalizedStrings translator;
    /**
     * A value of -1 or less means unset. In that case fetchProfile sends 1 or 0 for dev, chosen by
     * the stored dev preference.
     */
    private int devIndex = -1;
    /**
     * Shared request body for fetchProfile and postCountry, and each of them clears it before
     * adding fields. The token update in collectDeviceInfo builds its own separate list.
     */
    private ArrayList<NameValuePair> params;
    private LinearLayout progressLayout;
    private DialogHelper dialogHelper;
    private AppUpdateManager updateManager;
    /**
     * Registered with the update manager in onCreate, so each change in download state reaches
     * handleInstallState.
     */
    InstallStateUpdatedListener installStateListener = state -> {
        handleInstallState(state);
    };

    /**
     * Sends the stored user_id, or 0 if none is stored, to the server's getCountry call. A reply
     * with proc 0 saves the returned country to the post_country text file and then routes to the
     * next screen. Any other proc, or a parse failure, leaves this screen showing.
     */
    private void postCountry() {

        params.clear();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));

        apiClient.getCountry(params, new ApiCallback() {

            @Override
            public void onResponse(String result) {

                ArrayList<String> rooms = new ArrayList<>();

                try {

                    JSONObject jsonResult = new JSONObject(result);

                    if (jsonResult.getInt("proc") == 0) {

                        // The file is written before routeToNextScreen is called, so the country
                        // is already on disk when the next screen starts.
                        FileStorage.writeTextFile(IntroActivity.this, "post_country", jsonResult.getString("country"));

                        routeToNextScreen();
                    }

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * With a stored password the lock screen comes first: its result (5555) collects the device
     * info. Without one, collection starts at once.
     */
    private void lockOrCollectDeviceInfo() {
        if (lockPassword == null) {
            collectDeviceInfo();
            return;
        }
        // The flag is cleared again in onActivityResult when the lock screen returns with request
        // 5555.
        ApiConfig.lockScreenOpen = true;
        startActivityForResult(new Intent(this, LockActivity.class), 5555);
    }

    /**
     * Records device and app details into preferences and ApiConfig, refreshes the push token on
     * the server in the background, and ends by calling fetchProfile. It reads prefs, so a startup
     * block must have assigned it first. Any exception outside the inner try blocks is swallowed
     * by the outer catch, and in that case fetchProfile is never called.
     */
    private void collectDeviceInfo() {

        try {

            // ANDROID_ID is kept in a static for this process and in prefs for later reads.
            ApiConfig.deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            PrefsHelper.putString("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));

            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(),
                    0);
            String version = info.versionName;
            PrefsHelper.putString("app_version", version);

            // The telephony lookup has its own try, so an error here does not skip the rest of the
            // collection. That includes a missing telephony service returning null.
            try {

                TelephonyManager telephonyManager = ((TelephonyManager) IntroActivity.this.getSystemService(Context.TELEPHONY_SERVICE));
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                PrefsHelper.putString("network_country_iso", networkCountryIso);
                String simCountryIso = telephonyManager.getSimCountryIso();
                PrefsHelper.putString("sim_country_iso", simCountryIso);

            } catch (Exception e) {
            }

            try {

                // Every run resets these two timestamps to 0 and replaces the subs file with an
                // empty JSON array. The inner try keeps a storage failure from skipping the steps
                // that follow.
                prefs.edit().putLong("new_badge_time", 0).apply();
                prefs.edit().putLong("new_point_time", 0).apply();
                FileStorage.writeJsonArrayFile(this, "subs", new JSONArray());

            } catch (Exception ex) {
            }

            // Width goes to both ApiConfig and prefs, while height goes only to prefs.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            IntroActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            ApiConfig.deviceWidth = displayMetrics.widthPixels;
            PrefsHelper.putInteger("deviced_width", ApiConfig.deviceWidth);
            PrefsHelper.putInteger("deviced_height", displayMetrics.heightPixels);

            // The token lookup is asynchronous, and fetchProfile below is called without waiting
            // for it. fetchProfile may therefore still send the previously stored token or its
            // fallback.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {

                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {

                    // The server is told only when the current token differs from the stored one.
                    // The stored value changes only after a proc 0 reply, so a failed update is
                    // tried again on the next launch.
                    if (!instanceIdResult.getToken().equals(PrefsHelper.getString("device_Token", ""))) {

                        ArrayList<NameValuePair> params = new ArrayList<>();
                        params.add(new BasicNameValuePair("fcm_id", instanceIdResult.getToken()));
                        apiClient.updateFcm(params, new ApiCallback() {

                            @Override
                            public void onResponse(String result) {

                                try {

                                    JSONObject jsonResult = new JSONObject(result);

                                    if (jsonResult.getInt("proc") == 0) {

                                        PrefsHelper.putString("device_Token", instanceIdResult.getToken());
                                    }

                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
            });

            PrefsHelper.putString("os_version", android.os.Build.VERSION.RELEASE);
            PrefsHelper.putString("device_model", android.os.Build.MODEL);
            // Device country code, lowercased; for example, US becomes us. On success,
            // fetchProfile overwrites both copies with the locale the server returns.
            String deviceLocale = getApplicationContext().getResources().getConfiguration().locale.getCountry();
            ApiConfig.locale = deviceLocale.toLowerCase();
            PrefsHelper.putString("locale", deviceLocale.toLowerCase());

            // A saved app_language wins; otherwise the system default language code is used.
            ApiConfig.appLanguage = prefs.getString("app_language", Locale.getDefault().getLanguage());

            fetchProfile();

        } catch (Exception e) {
        }
    }

    /**
     * Chooses and starts the next screen from stored flags. With is_update above 0, it first shows
     * the update dialog, and the user's choice decides whether routing happens. Otherwise it
     * routes at once and finishes. The same decision tree appears in both branches, so a change to
     * one must be copied to the other.
     */
    private void routeToNextScreen() {

        if (PrefsHelper.getInteger("is_update", 0) > 0) {

            dialogHelper.showUpdateDialog(PrefsHelper.getInteger("is_update", 0), new ResultCallback() {

                @Override
                public void onResult(int value, int extra) {

                    // Value 0 routes on only when is_update is exactly 1; any other positive
                    // is_update exits the app through onBackPressed. Value 1 opens the store
                    // listing. Any other value returns without finishing, leaving this screen up.
                    switch (value) {

                        case 0:

                            if (PrefsHelper.getInteger("is_update", 0) != 1) {

                                onBackPressed();
                                return;
                            }

                            progressLayout.setVisibility(View.GONE);

                            // Checks run in this order. Not edited goes to JoinActivity. A p extra
                            // goes to ProfileActivity. An empty bio_voice goes to
                            // GoogleAuthActivity, or to IntroduceActivity when link_account is
                            // set. Anything else goes to RoomListActivity for a msg push, or to
                            // MainActivity otherwise.
                            if (!PrefsHelper.getBoolean("is_edited", false)) {

                                Intent intent = new Intent(IntroActivity.this, JoinActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            } else {

                                Intent intent = getIntent();

                                if (intent.hasExtra("p")) {

                                    Intent profileIntent = new Intent(IntroActivity.this, ProfileActivity.class);
                                    profileIntent.putExtra("p", intent.getExtras().getString("p"));
                                    profileIntent.putExtra("finish", true);
                                    startActivity(profileIntent);

                                } else {

                                    if (PrefsHelper.getString("bio_voice", "").equals("")) {

                                        if (PrefsHelper.getString("link_account", "").equals("")) {

                                            intent = new Intent(IntroActivity.this, GoogleAuthActivity.class);

                                        } else {

                                            intent = new Intent(IntroActivity.this, IntroduceActivity.class);
                                            intent.putExtra("where", 0);
                                        }

                                    } else {

                                        if (fcmType.equals("msg")) {

                                            intent = new Intent(IntroActivity.this, RoomListActivity.class);

                                        } else {

                                            intent = new Intent(IntroActivity.this, MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        }

                                        // Only the two targets reached with bio_voice set receive
                                        // the fcm extra.
                                        intent.putExtra("fcm", fcmType);
                                    }

                                    startActivity(intent);
                                }
                            }

                            break;

                        // Leaves the app for its store listing, and still reaches finish below.
                        case 1:

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syrodex.voicepingpong2"));
                            startActivity(intent);
                            break;

                        default:

                            return;
                    }

                    // Reached only from cases 0 and 1, so this screen closes after either choice.
                    finish();
                }
            });

        } else {

            // Same routing as case 0 above, without the dialog. Example: is_edited true, no p
            // extra, bio_voice set and fcmType "msg" gives RoomListActivity with fcm "msg". The
            // same state with fcmType "no" gives MainActivity with NEW_TASK and CLEAR_TOP.
            progressLayout.setVisibility(View.GONE);

            if (!PrefsHelper.getBoolean("is_edited", false)) {

                Intent intent = new Intent(IntroActivity.this, JoinActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else {

                Intent intent = getIntent();

                if (intent.hasExtra("p")) {

                    Intent profileIntent = new Intent(IntroActivity.this, ProfileActivity.class);
                    profileIntent.putExtra("p", intent.getExtras().getString("p"));
                    profileIntent.putExtra("finish", true);
                    startActivity(profileIntent);

                } else {

                    if (PrefsHelper.getString("bio_voice", "").equals("")) {

                        if (PrefsHelper.getString("link_account", "").equals("")) {

                            intent = new Intent(IntroActivity.this, GoogleAuthActivity.class);

                        } else {

                            intent = new Intent(IntroActivity.this, IntroduceActivity.class);
                            intent.putExtra("where", 0);
                        }

                    } else {

                        if (fcmType.equals("msg")) {

                            intent = new Intent(IntroActivity.this, RoomListActivity.class);

                        } else {

                            intent = new Intent(IntroActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }

                        intent.putExtra("fcm", fcmType);
                    }

                    startActivity(intent);
                }
            }

            // Runs whichever screen was started, so this activity never stays on the back stack in
            // this branch.
            finish();
        }
    }

    /**
     * Only the DOWNLOADED status is acted on; other install states such as downloading or
     * installing are ignored.
     */
    private void handleInstallState(InstallState state) {

        if (state.installStatus() == InstallStatus.DOWNLOADED) {

            showUpdateSnackbar();
        }
    }

    /**
     * When an update is available and allowed, starts the update flow; its outcome returns through
     * onActivityResult with request 5000, which continues startup there. With no allowed update,
     * startup continues here directly.
     */
    private void handleUpdateInfo(AppUpdateInfo appUpdateInfo) {

        // Update type 0 is the Play Core flexible type, which downloads in the background while
        // the app keeps running.
        if (appUpdateInfo.updateAvailability() == 2 /* UpdateAvailability.UPDATE_AVAILABLE */ && appUpdateInfo.isUpdateTypeAllowed(0)) {

            try {

                updateManager.startUpdateFlowForResult(appUpdateInfo, 0, IntroActivity.this, 5000);

            } catch (IntentSender.SendIntentException e) {
            }

        } else {

            // The same four-step startup (read prefs, ask for the password if one is set or else
            // collect device info, clear the lock flag) also runs in handleUpdateError, in
            // onActivityResult for request 5000 and in onCreate's catch. Keep all copies in step.
            prefs = getSharedPreferences("penpal", 0);
            lockPassword = prefs.getString("lpw", null);

            lockOrCollectDeviceInfo();
            // The lock-check state is reset in two places: the ApiConfig static for this process
            // and the stored check_lock preference.
            ApiConfig.checkLock = 0;
            PrefsHelper.putInteger("check_lock", 0);
        }
    }

    /**
     * A failed update query must not block the app, so this runs the same startup as the no-update
     * path and ignores the exception.
     */
    private void handleUpdateError(Exception exception) {

        prefs = getSharedPreferences("penpal", 0);
        lockPassword = prefs.getString("lpw", null);

        lockOrCollectDeviceInfo();
        ApiConfig.checkLock = 0;
        PrefsHelper.putInteger("check_lock", 0);
    }

    /**
     * Called from onResume. It resumes only a developer-triggered update that is already in
     * progress, and it reuses request 5000 so the result follows the same path through
     * onActivityResult.
     */
    private void resumeUpdateCheck(AppUpdateInfo appUpdateInfo) {

        if (appUpdateInfo.updateAvailability() == 3 /* UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS */) {

            try {

                updateManager.startUpdateFlowForResult(appUpdateInfo, 0, IntroActivity.this, 5000);

            } catch (Exception e) {
            }
        }
    }

    /**
     * completeUpdate installs the downloaded flexible update; Play Core restarts the app to apply
     * it.
     */
    private void onRestartClicked(View view) {

        updateManager.completeUpdate();
    }

    private void showUpdateSnackbar() {

        // Indefinite length keeps the notice visible until the user taps RESTART or another
        // snackbar replaces it.
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.intro_main_ll),
                        "An update has just been downloaded.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", view -> {
            onRestartClicked(view);
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.app_color));
        snackbar.show();
    }

    /**
     * Sends country codes, the push token and the dev flag to the server's startApp call. On proc
     * 0, it copies the returned profile and settings into prefs and then calls postCountry. Keys
     * read without a has check (user_id, sex, nickname, locale, bio, app_score, link_addr,
     * is_update) must be present; if one is missing, the parse throws and the chain stops before
     * postCountry. The other keys fall back to defaults.
     */
    private void fetchProfile() {

        params.clear();
        params.add(new BasicNameValuePair("net_country", PrefsHelper.getString("network_country_iso", "").toLowerCase()));
        params.add(new BasicNameValuePair("sim_country", PrefsHelper.getString("sim_country_iso", "").toLowerCase()));
        // The stored token is sent first; the direct Firebase token is only the default for when
        // none has been stored yet.
        params.add(new BasicNameValuePair("device_token", PrefsHelper.getString("device_Token", FirebaseInstanceId.getInstance().getToken())));

        // Example: dev preference true and devIndex -1 sends dev=1. A devIndex of 2 sends dev=2
        // whatever the preference says.
        if (PrefsHelper.getBoolean("dev", false)) {

            if (devIndex > -1) {

                params.add(new BasicNameValuePair("dev", String.valueOf(devIndex)));

            } else {

                params.add(new BasicNameValuePair("dev", String.valueOf(1)));
            }

        } else {

            if (devIndex > -1) {

                params.add(new BasicNameValuePair("dev", String.valueOf(devIndex)));

            } else {

                params.add(new BasicNameValuePair("dev", String.valueOf(0)));
            }
        }

        // A fresh ServerApi replaces the one made in onCreate; postCountry, called from this
        // reply, then uses the new instance.
        apiClient = new ServerApi(IntroActivity.this);

        apiClient.startApp(params, new ApiCallback() {

            @Override
            public void onResponse(String result) {

                try {

                    JSONObject jsonResult = new JSONObject(result);

                    if (jsonResult.getInt("proc") == 0) {

                        PrefsHelper.putInteger("user_id", jsonResult.getInt("user_id"));
                        PrefsHelper.putInteger("sex", jsonResult.getInt("sex"));
                        // org.json's getString turns a JSON null into the text "null", which is
                        // why these checks compare against that string. A null nickname is stored
                        // as the localized stranger label.
                        PrefsHelper.putString("nickname", jsonResult.getString("nickname").equals("null") ? getResources().getString(R.string.stranger) : jsonResult.getString("nickname"));
                        // The server's locale replaces the device locale saved in
                        // collectDeviceInfo, both in ApiConfig and in prefs.
                        ApiConfig.locale = jsonResult.getString("locale").toLowerCase();
                        PrefsHelper.putString("locale", jsonResult.getString("locale").toLowerCase());

                        if (jsonResult.has("profile_img")) {

                            PrefsHelper.putString("profile_img", jsonResult.getString("profile_img"));

                        } else {

                            PrefsHelper.putString("profile_img", "null");
                        }

                        PrefsHelper.putString("profile_color", jsonResult.has("profile_color") ? jsonResult.getString("profile_color") : "#000000");

                        if (jsonResult.getString("bio").equals("null")) {

                            PrefsHelper.putString("bio", "");

                        } else {

                            PrefsHelper.putString("bio", jsonResult.getString("bio"));
                        }

                        // A null app_score is stored as -1; otherwise the number is read with
                        // getInt.
                        PrefsHelper.putInteger("app_score", jsonResult.getString("app_score").equals("null") ? -1 : jsonResult.getInt("app_score"));
                        PrefsHelper.putString("link_addr", jsonResult.getString("link_addr"));
                        PrefsHelper.putInteger("is_update", jsonResult.getInt("is_update"));

                        // If this key is missing, the previously stored flag stays; any nonzero
                        // value counts as true. The same rule applies to is_edited below, which
                        // routeToNextScreen reads to choose between JoinActivity and the other
                        // screens.
                        if (jsonResult.has("is_edited_username")) {

                            if (jsonResult.getInt("is_edited_username") == 0) {

                                PrefsHelper.putBoolean("is_edited_username", false);

                            } else {

                                PrefsHelper.putBoolean("is_edited_username", true);
                            }
                        }

                        if (jsonResult.has("is_edited")) {

                            if (jsonResult.getInt("is_edited") == 0) {

                                PrefsHelper.putBoolean("is_edited", false);

                            } else {

                                PrefsHelper.putBoolean("is_edited", true);
                            }
                        }

                        // The three tier values are stored as empty strings when the server omits
                        // them, so readers always find a string.
                        if (jsonResult.has("tier_bg_color")) {

                            PrefsHelper.putString("tier_bg_color", jsonResult.getString("tier_bg_color"));

                        } else {

                            PrefsHelper.putString("tier_bg_color", "");
                        }

                        if (jsonResult.has("tier_text_color")) {

                            PrefsHelper.putString("tier_text_color", jsonResult.getString("tier_text_color"));

                        } else {

                            PrefsHelper.putString("tier_text_color", "");
                        }

                        if (jsonResult.has("tier_name")) {

                            PrefsHelper.putString("tier_name", jsonResult.getString("tier_name"));

                        } else {

                            PrefsHelper.putString("tier_name", "");
                        }

                        // These three integers and get_new_record_min are written only when
                        // present; otherwise the previous stored value is kept.
                        if (jsonResult.has("restart_date")) {

                            PrefsHelper.putInteger("restart_date", jsonResult.getInt("restart_date"));
                        }

                        if (jsonResult.has("profile_height")) {

                            PrefsHelper.putInteger("profile_height", jsonResult.getInt("profile_height"));
                        }

                        if (jsonResult.has("profile_width")) {

                            PrefsHelper.putInteger("profile_width", jsonResult.getInt("profile_width"));
                        }

                        // Every social block follows the same rule. A real id stores the id and a
                        // URL built from it. A null or empty id clears only the id and keeps the
                        // old URL. A missing key clears both.
                        if (jsonResult.has("instagram_id")) {

                            if (!jsonResult.getString("instagram_id").equals("null") && !jsonResult.getString("instagram_id").equals("")) {

                                PrefsHelper.putString("instagram_id", jsonResult.getString("instagram_id"));
                                PrefsHelper.putString("instagram_url", "instagram.com/" + jsonResult.getString("instagram_id"));

                            } else {

                                PrefsHelper.putString("instagram_id", "");
                            }

                        } else {

                            PrefsHelper.putString("instagram_id", "");

                            PrefsHelper.putString("instagram_url", "");
                        }

                        if (jsonResult.has("twitter_id")) {

                            if (!jsonResult.getString("twitter_id").equals("null") && !jsonResult.getString("twitter_id").equals("")) {

                                PrefsHelper.putString("twitter_id", jsonResult.getString("twitter_id"));
                                PrefsHelper.putString("twitter_url", "twitter.com/" + jsonResult.getString("twitter_id"));

                            } else {

                                PrefsHelper.putString("twitter_id", "");
                            }

                        } else {

                            PrefsHelper.putString("twitter_id", "");

                            PrefsHelper.putString("twitter_url", "");
                        }

                        if (jsonResult.has("facebook_id")) {

                            if (!jsonResult.getString("facebook_id").equals("null") && !jsonResult.getString("facebook_id").equals("")) {

                                PrefsHelper.putString("facebook_id", jsonResult.getString("facebook_id"));
                                PrefsHelper.putString("facebook_url", "www.facebook.com/profile.php?id=" + jsonResult.getString("facebook_id"));

                            } else {

                                PrefsHelper.putString("facebook_id", "");
                            }

                        } else {

                            PrefsHelper.putString("facebook_id", "");

                            PrefsHelper.putString("facebook_url", "");
                        }

                        // An @ is added to the URL only when the id lacks one. For example, ids
                        // abc and @abc both produce a URL ending in /@abc.
                        if (jsonResult.has("tiktok_id")) {

                            if (!jsonResult.getString("tiktok_id").equals("null") && !jsonResult.getString("tiktok_id").equals("")) {

                                PrefsHelper.putString("tiktok_id", jsonResult.getString("tiktok_id"));

                                if (jsonResult.getString("tiktok_id").startsWith("@")) {

                                    PrefsHelper.putString("tiktok_url", "tiktok.com/" + jsonResult.getString("tiktok_id"));

                                } else {

                                    PrefsHelper.putString("tiktok_url", "tiktok.com/@" + jsonResult.getString("tiktok_id"));
                                }

                            } else {

                                PrefsHelper.putString("tiktok_id", "");
                            }

                        } else {

                            PrefsHelper.putString("tiktok_id", "");

                            PrefsHelper.putString("tiktok_url", "");
                        }

                        // This block stores the same server value under both the id key and the
                        // URL key.
                        if (jsonResult.has("youtube_url")) {

                            if (!jsonResult.getString("youtube_url").equals("null") && !jsonResult.getString("youtube_url").equals("")) {

                                PrefsHelper.putString("youtube_id", jsonResult.getString("youtube_url"));
                                PrefsHelper.putString("youtube_url", jsonResult.getString("youtube_url"));

                            } else {

                                PrefsHelper.putString("youtube_id", "");
                            }

                        } else {

                            PrefsHelper.putString("youtube_id", "");

                            PrefsHelper.putString("youtube_url", "");
                        }

                        // This runs after the id blocks above. Its value, or an empty string when
                        // the key is absent, replaces the URL those blocks built from the id.
                        if (jsonResult.has("instagram_url")) {

                            PrefsHelper.putString("instagram_url", jsonResult.getString("instagram_url"));

                        } else {

                            PrefsHelper.putString("instagram_url", "");
                        }

                        if (jsonResult.has("get_new_record_min")) {

                            PrefsHelper.putInteger("get_new_record_min", jsonResult.getInt("get_new_record_min"));
                        }

                        // bio_voice is stored empty when missing or null. routeToNextScreen sends
                        // an empty value to GoogleAuthActivity or IntroduceActivity rather than to
                        // the main screens.
                        if (jsonResult.has("bio_voice")) {

                            if (!jsonResult.getString("bio_voice").equals("null")) {

                                PrefsHelper.putString("bio_voice", jsonResult.getString("bio_voice"));

                            } else {

                                PrefsHelper.putString("bio_voice", "");
                            }

                        } else {

                            PrefsHelper.putString("bio_voice", "");
                        }

                        // Missing or null gives 1; otherwise the server's number is stored.
                        PrefsHelper.putInteger("get_new_ad_min", jsonResult.has("get_new_ad_min") ? (!jsonResult.getString("get_new_ad_min").equals("null") ? jsonResult.getInt("get_new_ad_min") : 1) : 1);

                        // A value of ? is stored as an empty string, as is a missing key.
                        if (jsonResult.has("ip_country")) {

                            if (!jsonResult.getString("ip_country").equals("?")) {

                                PrefsHelper.putString("ip_country", jsonResult.getString("ip_country"));

                            } else {

                                PrefsHelper.putString("ip_country", "");
                            }

                        } else {

                            PrefsHelper.putString("ip_country", "");
                        }

                        // Server country codes replace the telephony values saved in
                        // collectDeviceInfo; an empty or missing value clears them.
                        if (jsonResult.has("net_country")) {

                            if (!jsonResult.getString("net_country").equals("")) {

                                PrefsHelper.putString("network_country_iso", jsonResult.getString("net_country"));

                            } else {

                                PrefsHelper.putString("network_country_iso", "");
                            }

                        } else {

                            PrefsHelper.putString("network_country_iso", "");
                        }

                        if (jsonResult.has("sim_country")) {

                            if (!jsonResult.getString("sim_country").equals("")) {

                                PrefsHelper.putString("sim_country_iso", jsonResult.getString("sim_country"));

                            } else {

                                PrefsHelper.putString("sim_country_iso", "");
                            }

                        } else {

                            PrefsHelper.putString("sim_country_iso", "");
                        }

                        // Missing or null gives 0 likes.
                        PrefsHelper.putInteger("available_likes_count", jsonResult.has("available_likes_count") ? (!jsonResult.getString("available_likes_count").equals("null") ? jsonResult.getInt("available_likes_count") : 0) : 0);
                        // Falls back to a fixed default host when the key is missing, null or
                        // empty.
                        PrefsHelper.putString("upload_host", jsonResult.has("upload_host") ? (!jsonResult.getString("upload_host").equals("null") ? (!jsonResult.getString("upload_host").equals("") ? jsonResult.getString("upload_host") : "https://media-host.example") : "https://media-host.example") : "https://media-host.example");

                        if (jsonResult.has("paypal_id")) {

                            if (!jsonResult.getString("paypal_id").equals("null") && !jsonResult.getString("paypal_id").equals("")) {

                                PrefsHelper.putString("paypal_account", jsonResult.getString("paypal_id"));

                            } else {

                                PrefsHelper.putString("paypal_account", "");
                            }

                        } else {

                            PrefsHelper.putString("paypal_account", "");
                        }

                        // Unlike the social blocks, a missing key here leaves the stored value
                        // unchanged. link_account then decides between GoogleAuthActivity and
                        // IntroduceActivity during routing.
                        if (jsonResult.has("personal_number")) {

                            if (!jsonResult.getString("personal_number").equals("null") && !jsonResult.getString("personal_number").equals("")) {

                                PrefsHelper.putString("personal_number", jsonResult.getString("personal_number"));

                            } else {

                                PrefsHelper.putString("personal_number", "");
                            }
                        }

                        if (jsonResult.has("link_account")) {

                            if (!jsonResult.getString("link_account").equals("null") && !jsonResult.getString("link_account").equals("")) {

                                PrefsHelper.putString("link_account", jsonResult.getString("link_account"));

                            } else {

                                PrefsHelper.putString("link_account", "");
                            }
                        }

                        try {

                            // Written only while the stored value is still 0, so the time of the
                            // first successful launch is kept on later runs.
                            long now = System.currentTimeMillis();

                            if (PrefsHelper.getLong("create_app_time", 0L, "long") == 0) {

                                PrefsHelper.putLong("create_app_time", now, "long");
                            }

                        } catch (Exception e) {
                        }

                        // Reached only if every read above succeeded, since any throw jumps to the
                        // catch and skips routing.
                        postCountry();
                    }

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Continues startup after the two screens this activity opens for a result. The lock screen's
     * return collects device info whatever resultCode holds. Likewise, the update flow's return
     * runs the startup block whatever the user chose.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 5555) {

            ApiConfig.lockScreenOpen = false;

            collectDeviceInfo();

        } else {

            if (requestCode == 5000) {

                // An accepted flexible update downloads in the background, so startup continues
                // as it does after a declined or failed update flow.
                prefs = getSharedPreferences("penpal", 0);
                lockPassword = prefs.getString("lpw", null);

                lockOrCollectDeviceInfo();
                ApiConfig.checkLock = 0;
                PrefsHelper.putInteger("check_lock", 0);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back kills the whole process instead of closing only this screen. routeToNextScreen also
     * calls this to exit when the dialog is dismissed with value 0 and is_update is not 1.
     */
    @Override
    public void onBackPressed() {

        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /**
     * Sets up helpers and the fcm routing flag, cancels notifications and raises media volume. It
     * then starts the update check, whose callbacks begin the startup chain.
     * PrefsHelper.getInstance must run before any PrefsHelper read or write, and params must exist
     * before fetchProfile or postCountry clears it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        dialogHelper = new DialogHelper(this);
        PrefsHelper.getInstance(getApplicationContext());

        try {

            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            PrefsHelper.putString("app_version", version);

        } catch (PackageManager.NameNotFoundException e) {
        }

        progressLayout = findViewById(R.id.progress_ll);

        apiClient = new ServerApi(this);

        params = new ArrayList<>();

        Intent intent = getIntent();
        // getExtras is null when the activity is launched with no extras, so it is checked before
        // the fcm value is read.
        if (intent.getExtras() != null && intent.getExtras().getString("fcm") != null) {

            fcmType = intent.getExtras().getString("fcm");

        } else {

            fcmType = "no";
        }

        try {

            // cancelAll removes every notification this app has posted. Errors from the lookup are
            // ignored so launch continues.
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

        } catch (Exception e) {
        }

        try {

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int media_vol_max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int local_media_vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Only a stream that is not at zero is changed, so a silenced device stays silent.
            // Example: a max of 15 gives (int)(15 * 0.9) = 13, and this applies even if the
            // current volume was higher.
            if (local_media_vol > 0) {

                int gotoVol = (int) (media_vol_max * 0.9);
                // Flags 0 sets the volume without showing the system volume panel or playing a
                // sound.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, gotoVol, 0);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        try {

            // If creating or querying the manager throws, the catch runs startup directly so the
            // app still proceeds without the update check.
            updateManager = AppUpdateManagerFactory.create(this);
            updateManager.registerListener(installStateListener);

            updateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> handleUpdateInfo(appUpdateInfo))
                    .addOnFailureListener(e -> handleUpdateError(e));

        } catch (Exception ex) {

            prefs = getSharedPreferences("penpal", 0);
            lockPassword = prefs.getString("lpw", null);

            lockOrCollectDeviceInfo();
            ApiConfig.checkLock = 0;
            PrefsHelper.putInteger("check_lock", 0);
        }
    }

    /**
     * The first denied entry shows a dialog and returns without calling super. Value 0 finishes
     * this screen, and value 1 opens this app's system settings page so the microphone can be
     * granted there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 1 && grantResults.length > 0) {

            for (int i = 0; i < grantResults.length; i++) {

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                    dialogHelper.showConfirm(translator.localize("Turn on the microphone"), translator.localize("Cancel"), translator.localize("Ok"), new ResultCallback() {

                        @Override
                        public void onResult(int value, int extra) {

                            if (value == 0) {

                                finish();

                            } else if (value == 1) {

                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + "com.syrodex.voicepingpong2"));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivityForResult(intent, 1234);
                            }
                        }
                    });
                    return;
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    /**
     * Runs on every return to the foreground, including right after onCreate, so an update flow
     * left in progress is offered again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> resumeUpdateCheck(appUpdateInfo));
    }
}

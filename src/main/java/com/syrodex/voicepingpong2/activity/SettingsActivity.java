/*
 * Shows the user's settings and profile, and edits them. onCreate binds every row, fills it from
 * PrefsHelper and the language and country assets, and then chains two requests: point info first,
 * then the likes count. Each edit goes to ServerApi, and only a proc of 0 writes the new value
 * back to PrefsHelper and the screen. The nameChanged, profileImageChanged and bioChanged flags
 * build up during the visit and are read on back or up to decide which change data goes out and
 * whether RESULT_OK is set. A profile photo goes from the picker to a permission check, then to
 * the camera or gallery, then through onActivityResult for decoding, preview and upload.
 */
package com.syrodex.voicepingpong2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import android.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrodex.voicepingpong2.R;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import api.AdConfig;
import api.AdManager;
import api.ApiCallback;
import api.AudioDownloadTask;
import api.ResultCallback;
import api.ResultListener;
import api.ServerApi;
import api.TextCallback;
import api.TextResultListener;

import app.bio.player.BioPlayerDialog;
import app.model.CountryItem;
import app.model.EarningsInfo;
import app.util.AppUiHelper;
import app.util.ContextHolder;
import app.util.DialogHelper;
import app.util.FileStorage;
import app.util.ImageProcessor;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import app.util.PurchaseManager;

import config.ApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity is its own click listener. onClick matches the clicked view against the layout
 * fields by identity, so any view registered with setOnClickListener(this) must also be one of the
 * fields tested there, or its tap is ignored.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener
{
    private LinearLayout sexLayout, languageLayout, contactLayout, deleteLayout, instagramLayout, twitterLayout, facebookLayout, nicknameLayout, localeLayout,
            linkAccountLayout, fcmLayout, tiktokLayout, paypalLayout, bioVoiceLayout,likeLayout;
    private TextView sexValue, languageValue, pointValue, contactTitle, deleteTitle, instagramTitle, linkAccountTitle,
            fcmTitle, bioVoiceValue, bioVoiceTitle,
            editProfileTitleTv,pointTitleTv,profileTitleTv,usernameTitleTv,bioTitleTv,genderTitleTv,languageTitleTv,
            lockTitleTv,nicknameValue,likeTitle,likeValue,localeValue,localeTitle,urlTv,linkAccountValue,privacyPolicyView,termsView;
    // Updated by SocialLinkResponseHandler
    TextView instagramValue, twitterValue, facebookValue, tiktokValue, paypalValue;
    private CircleImageView profileImage;
    /**
     * Filled from a successful point-info response and read when the point row is tapped, to pass
     * its dollar amount to MainPointActivity.
     */
    private EarningsInfo pointsInfo;
    private LocalizedStrings translator;
    private ServerApi apiClient;
    /**
     * Reused by loadPointsInfo, loadLikesCount, the bio update and account removal. Each of them
     * clears it before adding its own keys, so nothing carries over from an earlier request.
     */
    private ArrayList<NameValuePair> requestParams;
    /**
     * Each flag is set only after a successful server update and is read by
     * saveResultAndSetResult. bioChanged is set by the bio update; saveGender does not touch
     * it.
     */
    private boolean nameChanged = false, profileImageChanged = false, bioChanged = false;
    private LinearLayout profileLayout, bioLayout;
    private TextView bioValue;
    private ProgressBar pointProgress;
    /**
     * languageNames and languageCodes are parallel lists filled from the select_language asset.
     * Index i of languageNames is the display name for the code at index i of languageCodes.
     */
    private ArrayList<String> languageNames;
    private ArrayList<String> languageCodes;
    private SharedPreferences penpalPrefs;
    private ImageView lockIcon,likeIcon;
    private LinearLayout lockLayout,pointLayout;
    private LinearLayout progressLayout;
    private ContextHolder contextHolder;
    private DialogHelper dialogHelper;
    /**
     * Read from the lpw key of the penpal preferences. Only its presence, not its value, decides
     * whether the lock row shows as on.
     */
    private String lockPassword;
    private ImageProcessor imageUtils;
    private PurchaseManager purchaseManager;
    private AppUiHelper appUiHelper;
    /**
     * Holds the last bio-audio download so onStop can cancel it while it is still running.
     */
    private AsyncTask loadTask;
    private AdManager adManager;
    /**
     * The bio player dialog while it is open, or null. It is reset to null on cancel, so onPause
     * only touches a live dialog.
     */
    private BioPlayerDialog voiceDialog;
    /**
     * Launches LanguageListActivity. On RESULT_OK it rereads app_language and shows the name at
     * the same index. For example, a stored code at index 3 of languageCodes shows
     * languageNames.get(3).
     */
    private ActivityResultLauncher<Intent> languageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                int pos = languageCodes.indexOf(PrefsHelper.getString("app_language", Locale.getDefault().getLanguage()));
                languageValue.setText(languageNames.get(pos));
            }
        }
    });
    /**
     * On RESULT_OK the returned position extra indexes selectedCountries, the same list that was
     * sent as locale_data. That list must not be rebuilt or reordered between launch and result.
     */
    private ActivityResultLauncher<Intent> localeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                int pos = result.getData().getExtras().getInt("position");
                localeValue.setText(selectedCountries.get(pos).getName());
            }
        }
    });
    /**
     * Holds every entry read from the country asset; loadCountries looks up stored country codes
     * in it with indexOf.
     */
    private ArrayList<CountryItem> allCountries;
    /**
     * Holds the countries offered for choice: the stored locale first, then the network, SIM and
     * IP country codes, with no code added twice.
     */
    private ArrayList<CountryItem> selectedCountries;
    /**
     * The absolute path of the file the camera app writes into. It is set in launchCamera and read
     * back when request code 1 returns.
     */
    private String cameraImagePath;
    private String selectedImagePath;
    private Bitmap selectedBitmap;
    /**
     * galleryPermissions is chosen in onCreate according to the SDK level, so it stays null until
     * onCreate has run.
     */
    private String[] cameraPermissions = new String[]{Manifest.permission.CAMERA},
            galleryPermissions;
    /**
     * These codes are used for both the permission requests and the picker activities.
     * onActivityResult and onRequestPermissionsResult compare against the literals 1 and 2, so
     * those must stay equal to these fields.
     */
    private int cameraRequestCode = 1, galleryRequestCode = 2;
    /**
     * Dialog kinds passed to showSnsDialog. SocialLinkClickListener and SocialLinkResponseHandler
     * switch on the raw numbers 0 to 5, so these values must stay in step with those cases.
     */
    private final int typeInstagram = 0, typeTwitter = 1, typeFacebook = 2, typeTiktok = 3, typeYoutube = 4, typePaypal = 5;
    /**
     * Creates the helpers, binds every view and click target, and fills the screen from stored
     * values. The network loads start last, after every view they write to has been bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // From Android 13 (TIRAMISU) the granular READ_MEDIA_* permissions apply, and the
        // external-storage permissions are requested only on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            galleryPermissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            galleryPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        translator = new LocalizedStrings(this);
        appUiHelper = new AppUiHelper(this);
        apiClient = new ServerApi(SettingsActivity.this);
        requestParams = new ArrayList<>();
        contextHolder = new ContextHolder(this);
        imageUtils = new ImageProcessor(this);
        dialogHelper = new DialogHelper(this);
        purchaseManager = new PurchaseManager(this);
        // Called before any of the static PrefsHelper reads further down.
        PrefsHelper.getInstance(getApplicationContext());
        adManager = AdManager.getInstance();
        AdManager.loadBannerAd(this);
        sexLayout = (LinearLayout) findViewById(R.id.set_sex_ll);
        sexLayout.setOnClickListener(this);
        languageLayout = (LinearLayout) findViewById(R.id.set_lang_ll);
        languageLayout.setOnClickListener(this);
        nicknameLayout = (LinearLayout) findViewById(R.id.set_nickname_ll);
        nicknameLayout.setOnClickListener(this);
        nicknameValue = (TextView) findViewById(R.id.set_nickname_tv);
        sexValue = (TextView) findViewById(R.id.set_sex_tv);
        languageValue = (TextView) findViewById(R.id.set_language_tv);
        // Get the TextView to display the earnings title
        pointTitleTv = (TextView) findViewById(R.id.set_point_title_tv);

        // Get the TextView to display the profile picture change text
        profileTitleTv = (TextView) findViewById(R.id.set_profile_title_tv);

        // Get the TextView to display the username text
        usernameTitleTv = (TextView) findViewById(R.id.set_username_title_tv);

        // Get the TextView to display the bio text
        bioTitleTv = (TextView) findViewById(R.id.set_bio_title_tv);

        // Get the TextView to display the gender text
        genderTitleTv = (TextView) findViewById(R.id.set_gender_title_tv);

        // Get the TextView to display the language text
        languageTitleTv = (TextView) findViewById(R.id.set_lang_title_tv);

        // Get the TextView to display the lock text
        lockTitleTv = (TextView) findViewById(R.id.set_lock_title_tv);

        privacyPolicyView = (TextView)findViewById(R.id.privacy_policy_tv);
        termsView = (TextView)findViewById(R.id.terms_of_service_tv);
        privacyPolicyView.setOnClickListener(this);
        termsView.setOnClickListener(this);
        contactLayout = (LinearLayout) findViewById(R.id.set_contact_ll);
        contactTitle = (TextView) findViewById(R.id.set_contact_title_tv);
        contactLayout.setOnClickListener(this);
        // The question form and the web page, which no other screen opens, have their rows beside Contact Us.
        findViewById(R.id.set_question_ll).setOnClickListener(v -> startActivity(new Intent(this, QuestionActivity.class)));
        findViewById(R.id.set_web_ll).setOnClickListener(v -> startActivity(new Intent(this, WebViewActivity.class)));
        deleteLayout = (LinearLayout) findViewById(R.id.set_delete_ll);
        deleteTitle = (TextView) findViewById(R.id.set_delete_title_tv);
        deleteLayout.setOnClickListener(this);
        instagramLayout = (LinearLayout) findViewById(R.id.set_instagram_ll);
        instagramLayout.setOnClickListener(this);
        instagramTitle = (TextView) findViewById(R.id.set_instagram_title_tv);
        instagramValue = (TextView) findViewById(R.id.set_instagram_tv);
        twitterLayout = (LinearLayout) findViewById(R.id.set_twitter_ll);
        twitterLayout.setOnClickListener(this);
        twitterValue = (TextView) findViewById(R.id.set_twitter_tv);
        facebookLayout = (LinearLayout) findViewById(R.id.set_facebook_ll);
        facebookLayout.setOnClickListener(this);
        facebookValue = (TextView) findViewById(R.id.set_facebook_tv);
        tiktokLayout = (LinearLayout) findViewById(R.id.set_tiktok_ll);
        tiktokLayout.setOnClickListener(this);
        tiktokValue = (TextView) findViewById(R.id.set_tiktok_tv);
        paypalLayout = (LinearLayout) findViewById(R.id.set_paypal_ll);
        paypalLayout.setOnClickListener(this);
        paypalValue = (TextView) findViewById(R.id.set_paypal_tv);
        linkAccountLayout = (LinearLayout) findViewById(R.id.set_link_account_ll);
        linkAccountLayout.setOnClickListener(this);
        linkAccountTitle = (TextView) findViewById(R.id.set_link_account_title_tv);
        linkAccountValue = (TextView) findViewById(R.id.set_link_account_tv);

        fcmLayout = (LinearLayout) findViewById(R.id.set_fcm_ll);
        fcmLayout.setOnClickListener(this);
        fcmTitle = (TextView) findViewById(R.id.set_fcm_title_tv);
        bioVoiceTitle = (TextView) findViewById(R.id.set_bio_voice_title_tv);

        localeLayout = (LinearLayout) findViewById(R.id.set_locale_ll);
        localeLayout.setOnClickListener(this);
        localeTitle = (TextView) findViewById(R.id.set_locale_title_tv);

        localeValue = (TextView) findViewById(R.id.set_locale_tv);
        likeLayout = (LinearLayout) findViewById(R.id.set_like_ll);
        likeTitle = (TextView) findViewById(R.id.set_like_title_tv);
        likeValue = (TextView) findViewById(R.id.set_like_tv);
        likeIcon = (ImageView) findViewById(R.id.set_like_iv);
        likeLayout.setOnClickListener(this);

        bioVoiceValue = (TextView) findViewById(R.id.set_bio_voice_tv);
        bioVoiceLayout = (LinearLayout) findViewById(R.id.set_bio_voice_ll);
        bioVoiceLayout.setOnClickListener(this);
        // The asset's keys become display names and its values become codes. If the stored code is
        // not in the list, indexOf gives -1, get throws, and the empty catch leaves the language
        // text as laid out.
        try
        {
            languageNames = new ArrayList<>();
            languageCodes = new ArrayList<>();

            String jsonStr = FileStorage.readAssetJson(this, "select_language");
            JSONObject languageJsonObj = new JSONObject(jsonStr);
            Iterator<?> iterator = languageJsonObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                languageNames.add(key);
                languageCodes.add(languageJsonObj.getString(key));
            }
            // With no app_language stored, the device locale's language is looked up instead, for
            // example en.
            int pos = languageCodes.indexOf(PrefsHelper.getString("app_language", Locale.getDefault().getLanguage()));
            languageValue.setText(languageNames.get(pos));
        } catch (Exception e) {
        }
        // Must run after localeValue is bound, because loadCountries sets that view's text.
        loadCountries();
        editProfileTitleTv = (TextView) findViewById(R.id.edit_profile_title_tv);

        profileLayout = (LinearLayout) findViewById(R.id.set_profile_ll);
        profileLayout.setOnClickListener(this);
        urlTv = (TextView) findViewById(R.id.set_url_tv);
        // Shows the stored share link. The same link_addr value is what the share dialog copies or
        // opens.
        urlTv.setText(PrefsHelper.getString("link_addr", ""));
        urlTv.setOnClickListener(this);
        pointValue = (TextView) findViewById(R.id.set_point_tv);
        pointLayout = (LinearLayout) findViewById(R.id.set_point_ll);
        progressLayout = (LinearLayout) findViewById(R.id.callback_progress_ll);

        // Get the progress bar for the point reward
        pointProgress  = (ProgressBar) findViewById(R.id.point_pb);
        lockIcon = (ImageView) findViewById(R.id.set_lock_iv);
        lockLayout = (LinearLayout) findViewById(R.id.set_lock_ll);
        lockLayout.setOnClickListener(this);
        profileImage = (CircleImageView) findViewById(R.id.edit_profile_img);
        profileImage.setOnClickListener(this);
        bioLayout = (LinearLayout) findViewById(R.id.set_bio_ll);
        bioLayout.setOnClickListener(this);
        bioValue = (TextView) findViewById(R.id.set_bio_tv);


        // The nickname is shown only after the user has set one through the username dialog; until
        // then the view keeps its layout text.
        if (PrefsHelper.getBoolean("is_edited_username", false))
        {
            nicknameValue.setText(PrefsHelper.getString("nickname", " "));
        }
        // sex is stored as 1 for male, 0 for female and -1 when unset. Unset leaves the gender
        // value blank.
        if (PrefsHelper.getInteger("sex", -1) == 1)
        {
            sexValue.setText(translator.localize("Male"));
        }
        else if (PrefsHelper.getInteger("sex", -1) == 0)
        {
            sexValue.setText(translator.localize("Female"));
        }

        try
        {
            bioValue.setText(PrefsHelper.getString("bio", ""));
        } catch (Exception e) {
        }

        instagramValue.setText(PrefsHelper.getString("instagram_id", ""));
        twitterValue.setText(PrefsHelper.getString("twitter_id", ""));
        facebookValue.setText(PrefsHelper.getString("facebook_id", ""));
        tiktokValue.setText(PrefsHelper.getString("tiktok_id", ""));
        paypalValue.setText(PrefsHelper.getString("paypal_email", ""));
        try
        {
            // The literal string null marks that no profile image is stored. Otherwise the stored
            // name is appended to imageBaseUrl plus /profile/ and handed to Glide with
            // profileImage as the target.
            if (!PrefsHelper.getString("profile_img", "null").equals("null"))
            {
                Glide.with(this)
                        .load(ApiConfig.imageBaseUrl + "/profile/" + PrefsHelper.getString("profile_img", "null"))
                        .into(profileImage);
            }
            else
            {
                profileImage.setBackground(getDrawable(R.drawable.ic_baseline_person_24));
            }

        }
        catch (Exception e)
        {
        }
        // The same penpal preferences file is cleared entirely when the account is removed.
        penpalPrefs = getSharedPreferences("penpal", Context.MODE_PRIVATE);
        lockPassword = penpalPrefs.getString("lpw", null); // null for default value
        // A stored lock password means the lock is on, so ApiConfig.lockKind and check_lock both
        // become 1 and the locked icon shows. Otherwise both are 0 and the open icon shows.
        if (lockPassword != null)
        {
            ApiConfig.lockKind = 1;
            PrefsHelper.putInteger("check_lock", 1);
            lockIcon.setImageResource(R.drawable.ic_lock_line);
        }
        else
        {
            ApiConfig.lockKind = 0;
            PrefsHelper.putInteger("check_lock", 0);
            lockIcon.setImageResource(R.drawable.ic_unlock_line);
        }
        // Starts the point request, which on success goes on to request the likes count.
        loadPointsInfo();
        setupToolbar();
    }
    /**
     * Posts user_id to getPointInfo. Only a proc of 0 hides the progress row, fills the point row
     * and stores the parsed EarningsInfo before the likes load. Any other proc, or a parse error,
     * leaves the progress row showing and skips the likes request.
     */
    private void loadPointsInfo()
    {
        requestParams.clear();
        requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));

        apiClient.getPointInfo(requestParams, new ApiCallback()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    int proc = jsonObject.getInt("proc");
                    if (proc == 0)
                    {
                        progressLayout.setVisibility(View.GONE);
                        DecimalFormat df = new DecimalFormat("0.00");
                        // The amount shows with two decimals, so 1.5 shows as $1.50.
                        pointValue.setText("$" + df.format(jsonObject.getDouble("remaining_amount")));
                        // The row opens the point screen when money remains or a withdrawal is in
                        // progress. For example, 0.0 with is_withdrawing true is still clickable,
                        // while 0.0 with false removes the listener.
                        if (jsonObject.getDouble("remaining_amount") > 0 || jsonObject.getBoolean("is_withdrawing"))
                        {
                            pointLayout.setOnClickListener(SettingsActivity.this);
                        }
                        else
                        {
                            pointLayout.setOnClickListener(null);
                        }
                        pointsInfo = new EarningsInfo();
                        pointsInfo.parse(jsonObject);
                        // Likes are requested only after a successful point response, so a point
                        // failure also leaves the likes value at its cached count.
                        loadLikesCount();
                    }
                }
                catch (Exception e)
                {
                }
            }
        });
    }
    /**
     * Posts user_id to getLikes. On proc 0 it shows the amount and caches it as
     * available_likes_count, which applyLocalizedTexts displays on later starts before any reply
     * arrives.
     */
    private void loadLikesCount()
    {
        requestParams.clear();
        requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        apiClient.getLikes(requestParams, new ApiCallback()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    int proc = jsonObject.getInt("proc");
                    if (proc == 0)
                    {
                        likeValue.setText(jsonObject.getString("amount"));
                        PrefsHelper.putInteger("available_likes_count", jsonObject.getInt("amount"));
                    }
                }
                catch (Exception e)
                {
                }
            }
        });
    }
    /**
     * Builds allCountries from the country asset, then collects the candidate countries in a fixed
     * order. Lookups use indexOf on items that have only a code set, so matching relies on
     * CountryItem.equals.
     */
    private void loadCountries()
    {
        try
        {
            allCountries = new ArrayList<>();
            String jsonStr = FileStorage.readAssetJson(this,"country");
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<?> iterator = jsonObject.keys();
            while (iterator.hasNext())
            {
                String key = iterator.next().toString();
                CountryItem item = new CountryItem();
                // setValues receives the asset value first and the asset key second.
                item.setValues(jsonObject.getString(key), key);
                allCountries.add(item);
            }
        }
        catch (Exception ee)
        {
        }
        selectedCountries = new ArrayList<>();
        try
        {
            Context context = getApplicationContext();
            Configuration configuration = context.getResources().getConfiguration();
            Locale locale = configuration.locale;
            String country = locale.getCountry();
            // Only a non-empty stored locale adds an entry, and that entry is always first. When
            // its code is not in allCountries, a bare item holding only the code is added instead.
            if (!PrefsHelper.getString("locale","").equals(""))
            {
                CountryItem item = new CountryItem();
                item.setCode(PrefsHelper.getString("locale",country.toLowerCase()));
                int index = allCountries.indexOf(item);
                if (index > -1)
                {
                    selectedCountries.add(allCountries.get(index));
                }
                else
                {
                    selectedCountries.add(item);
                }
                localeValue.setText(selectedCountries.get(0).getName());
            }
        }
        catch (Exception ee)
        {
        }
        try
        {
            // The network, SIM and IP codes follow in that order, and each is skipped when it is
            // empty or already listed. For example, locale us, network us and SIM gb give the two
            // entries us and gb.
            if (!PrefsHelper.getString("network_country_iso","").equals(""))
            {
                CountryItem item = new CountryItem();
                item.setCode(PrefsHelper.getString("network_country_iso",""));
                if (selectedCountries.indexOf(item) < 0)
                {
                    int index = allCountries.indexOf(item);
                    if (index > -1)
                    {
                        selectedCountries.add(allCountries.get(index));
                    }
                    else
                    {
                        selectedCountries.add(item);
                    }
                }
            }
            if (!PrefsHelper.getString("sim_country_iso","").equals(""))
            {
                CountryItem item = new CountryItem();
                item.setCode(PrefsHelper.getString("sim_country_iso",""));
                if (selectedCountries.indexOf(item) < 0)
                {
                    int index = allCountries.indexOf(item);
                    if (index > -1)
                    {
                        selectedCountries.add(allCountries.get(index));
                    }
                    else
                    {
                        selectedCountries.add(item);
                    }
                }
            }
            if (!PrefsHelper.getString("ip_country","").equals(""))
            {
                CountryItem item = new CountryItem();
                item.setCode(PrefsHelper.getString("ip_country",""));
                if (selectedCountries.indexOf(item) < 0)
                {
                    int index = allCountries.indexOf(item);
                    if (index > -1)
                    {
                        selectedCountries.add(allCountries.get(index));
                    }
                    else
                    {
                        selectedCountries.add(item);
                    }
                }
            }
        }
        catch (Exception ee)
        {
        }
    }
    /**
     * Installs the layout toolbar as the action bar with no title and an up arrow. The up arrow
     * then reaches onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar()
    {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(null);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Keeps or drops each inserted chunk as a whole. Typing a space drops it, and pasting ab c
     * drops the entire paste. A deletion passes an empty source, which fails the + match and
     * returns empty, so the deletion still goes through unchanged.
     */
    protected InputFilter usernameFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            Pattern ps = Pattern.compile("^[-_.a-zA-Z0-9]+$");
            if (!ps.matcher(source).matches())
            {
                return "";
            }
            return source;
        }
    };
    /**
     * Shows the shared social-link dialog, prefilled with the current value, and sets the title
     * and @ icon by kind. Confirmation is handed to SocialLinkClickListener. A kind with no case
     * here keeps the layout's own title and visibility.
     */
    private void showSnsDialog(int kind, String valueStr)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
        alertDialogBuilder.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.instagram_dialog, null);

        Button confirmButton = (Button) view.findViewById(R.id.custom_dialog_ok_btn);
        Button cancelButton = (Button) view.findViewById(R.id.custom_dialog_cancel_btn);
        LinearLayout nicknameLayout = (LinearLayout) view.findViewById(R.id.nickname_ll);
        EditText nicknameEditText = (EditText) view.findViewById(R.id.nickname_et);
        LinearLayout progressLayout = (LinearLayout) view.findViewById(R.id.progress_ll);
        nicknameEditText.setText(valueStr);
        // Puts the cursor after the prefilled text so the user can append or delete from the end.
        nicknameEditText.setSelection(nicknameEditText.getText().length());

        ImageView imageView = (ImageView) view.findViewById(R.id.at_sign_iv);
        TextView hintTextView = (TextView) view.findViewById(R.id.paypal_hint_tv);
        TextView contenText = (TextView) view.findViewById(R.id.username_dialog_content);

        contenText.setText(translator.localize("Enter username or URL"));
        TextView titleTextView = (TextView) view.findViewById(R.id.custom_title_tv);
        confirmButton.setText(translator.localize("Ok"));
        cancelButton.setText(translator.localize("Cancel"));

        switch  (kind)
        {
            case typeInstagram:
                titleTextView.setText("Instagram");
                imageView.setVisibility(View.VISIBLE);
                hintTextView.setVisibility(View.GONE);
                break;
            case typeTwitter:
                titleTextView.setText("Twitter");
                imageView.setVisibility(View.VISIBLE);
                hintTextView.setVisibility(View.GONE);
                break;
            case typeFacebook:
                titleTextView.setText("Facebook");
                imageView.setVisibility(View.GONE);
                hintTextView.setVisibility(View.GONE);
                break;
            case typeTiktok:
                titleTextView.setText("TikTok");
                imageView.setVisibility(View.VISIBLE);
                hintTextView.setVisibility(View.GONE);
                break;
            case typeYoutube:
                titleTextView.setText("Youtube");
                imageView.setVisibility(View.GONE);
                hintTextView.setVisibility(View.GONE);
                break;
            case typePaypal:
                titleTextView.setText("PayPal");
                imageView.setVisibility(View.GONE);
                hintTextView.setVisibility(View.VISIBLE);
                break;
        }
        alertDialogBuilder.setView(view);
        AlertDialog dialog = alertDialogBuilder.create();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // The original value travels with the listener, so confirming unchanged text sends nothing
        // and leaves the dialog open.
        confirmButton.setOnClickListener(new SocialLinkClickListener(SettingsActivity.this, nicknameEditText, valueStr, progressLayout, confirmButton, kind, dialog));
        dialog.show();
    }
    /**
     * Edits the nickname with usernameFilter applied. Confirm checks for 2 to 12 characters and
     * skips unchanged text. Only a proc of 0 stores the nickname, marks nameChanged and closes the
     * dialog.
     */
    private void showUsernameDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingsActivity.this);
        alertDialogBuilder.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_user_etc_info, null);

        Button confirmButton = (Button) view.findViewById(R.id.custom_dialog_ok_btn);
        Button cancelButton = (Button) view.findViewById(R.id.custom_dialog_cancel_btn);
        LinearLayout nicknameLayout = (LinearLayout) view.findViewById(R.id.nickname_ll);
        EditText nicknameEditText = (EditText) view.findViewById(R.id.nickname_et);
        nicknameEditText.setFilters(new InputFilter[]{usernameFilter});
        nicknameEditText.setHint(translator.localize("Username"));
        // The field is prefilled only when a username was set before; otherwise it starts empty
        // and shows the hint.
        if (PrefsHelper.getBoolean("is_edited_username", false))
        {
            nicknameEditText.setText(nicknameValue.getText().toString());
            nicknameEditText.setSelection(nicknameEditText.getText().length());
        }

        TextView contenText = (TextView) view.findViewById(R.id.username_dialog_content);
        TextView titleView = (TextView) view.findViewById(R.id.custom_title_tv);
        contenText.setText(translator.localize("Add a username. You can change this at anytime.")+"(2~12)");
        confirmButton.setText(translator.localize("Change"));
        cancelButton.setText(translator.localize("Cancel"));
        titleView.setText(translator.localize("Username"));
        alertDialogBuilder.setView(view);
        AlertDialog dialog = alertDialogBuilder.create();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Length is counted after filtering: a is rejected, abc is accepted, and 13
                // characters are rejected with the same toast.
                if(nicknameEditText.getText().toString().isEmpty() ||nicknameEditText.getText().toString().length() > 12 ||
                        nicknameEditText.getText().toString().length() < 2) {
                    Toast.makeText(SettingsActivity.this, translator.localize("Your username must be between 2 and 12 characters long."),
                            Toast.LENGTH_SHORT).show();
                }
                else if (!nicknameEditText.getText().toString().equals(nicknameValue.getText().toString()))
                {
                    ServerApi serverApi = new ServerApi(SettingsActivity.this);
                    // Uses a local parameter list, so this request leaves the activity's shared
                    // requestParams alone.
                    ArrayList<NameValuePair> requestParams = new ArrayList<>();
                    requestParams.add(new BasicNameValuePair("app_version", PrefsHelper.getString("app_version", "")));
                    requestParams.add(new BasicNameValuePair("device", "android"));
                    requestParams.add(new BasicNameValuePair("os_version", PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
                    requestParams.add(new BasicNameValuePair("device_id", PrefsHelper.getString("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID))));
                    requestParams.add(new BasicNameValuePair("device_model", PrefsHelper.getString("device_model", Build.MODEL)));
                    requestParams.add(new BasicNameValuePair("nickname", nicknameEditText.getText().toString()));
                    serverApi.updateInfo(requestParams, new ApiCallback() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int proc = jsonObject.getInt("proc");
                                if (proc == 0) {
                                    // Stores the nickname the server returns rather than the typed
                                    // text, then shows it from PrefsHelper.
                                    PrefsHelper.putString("nickname", jsonObject.getString("nickname"));
                                    nicknameValue.setText(PrefsHelper.getString("nickname", " "));
                                    nameChanged = true;
                                    PrefsHelper.putBoolean("is_edited_username", true);
                                    InputMethodManager imm = (InputMethodManager) SettingsActivity.this.getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(nicknameEditText.getWindowToken(), 0);
                                    dialog.cancel();
                                } else {
                                    // proc -2 means the name is taken. Any other non-zero proc
                                    // shows the generic unavailable message, and the dialog stays
                                    // open either way.
                                    if (proc == -2) {
                                        Toast.makeText(SettingsActivity.this, translator.localize("That username is taken. Try another."), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(SettingsActivity.this, translator.localize("This username isn't available. Please try another."), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        });
        dialog.show();
    }
    /**
     * Creates a timestamped file in the external cache, records its path, and gives the camera app
     * a FileProvider uri to write into. The authority must match a provider declared for the app,
     * or getUriForFile throws.
     */
    private void launchCamera()
    {
        File photoFile = new File(getExternalCacheDir(), "/" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        cameraImagePath = photoFile.getAbsolutePath();
        Uri photoUri = FileProvider.getUriForFile(SettingsActivity.this, "com.syrodex.voicepingpong2.fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Request code 1 equals cameraRequestCode and is matched literally in onActivityResult.
        startActivityForResult(intent, 1);
    }
    /**
     * The list position doubles as the stored sex code: 0 for female and 1 for male, matching the
     * values read back in onCreate.
     */
    private void showGenderDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

        ArrayList<String> gender = new ArrayList<>();
        gender.add(translator.localize("I am female"));
        gender.add(translator.localize("I am male"));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_list_item_1, gender);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int index)
            {
                switch (index)
                {
                    case 0:
                    {
                        saveGender(0, dialog);
                        break;
                    }
                    case 1:
                    {
                        saveGender(1, dialog);
                        break;
                    }
                }
            }
        });
        builder.show();
    }
    /**
     * Sends sex as a string together with the device fields. On proc 0 it stores the sex echoed by
     * the server, closes the dialog and refreshes the label from the stored value. Failures change
     * nothing.
     */
    private void saveGender(int position, DialogInterface dialog)
    {
        ServerApi serverApi = new ServerApi(SettingsActivity.this);
        ArrayList<NameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("app_version", PrefsHelper.getString("app_version", "")));
        requestParams.add(new BasicNameValuePair("device", "android"));
        requestParams.add(new BasicNameValuePair("os_version", PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
        requestParams.add(new BasicNameValuePair("device_id", PrefsHelper.getString("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID))));
        requestParams.add(new BasicNameValuePair("device_model", PrefsHelper.getString("device_model", Build.MODEL)));
        requestParams.add(new BasicNameValuePair("sex", String.valueOf(position)));

        serverApi.updateInfo(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    int proc = jsonObject.getInt("proc");
                    if (proc == 0)
                    {
                        PrefsHelper.putInteger("sex", jsonObject.getInt("sex"));
                        dialog.cancel();
                        if (PrefsHelper.getInteger("sex", -1) == 1)
                        {
                            sexValue.setText(translator.localize("Male"));
                        }
                        else if (PrefsHelper.getInteger("sex", -1) == 0)
                        {
                            sexValue.setText(translator.localize("Female"));
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        });
    }
    /**
     * If any permission in the set is missing, it asks for the whole set and returns, and the
     * action continues in onRequestPermissionsResult. If all are held, it opens the camera or the
     * gallery picker directly. Codes other than 1 or 2 do nothing.
     */
    public void requestPermissionsFor(int requestCode)
    {
        if (requestCode == cameraRequestCode)
        {
            for (String permission : cameraPermissions)
            {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, cameraPermissions, cameraRequestCode);
                    return;
                }
            }
            launchCamera();
        }
        else if (requestCode == galleryRequestCode)
        {
            for (String permission : galleryPermissions)
            {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, galleryPermissions, galleryRequestCode);
                    return;
                }
            }
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, 2);
        }
    }
    /**
     * The choice is made by comparing the tapped label with the localized gallery label, so any
     * other item opens the camera.
     */
    public void showImagePicker()
    {
        final CharSequence[] options = {translator.localize("Camera"), translator.localize("Choose From Gallery")};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (options[which].equals(translator.localize("Choose From Gallery")))
                {
                    requestPermissionsFor(galleryRequestCode);
                }
                else
                {
                    requestPermissionsFor(cameraRequestCode);
                }
            }
        });
        builder.show();
    }
    /**
     * Dispatches on the request code. 8888 recreates the activity on success. Under RESULT_OK, 1
     * and 2 process a new profile photo, 1002 applies the lock state from LockActivity, and 4444
     * shows a returned bitmap. super is called after every branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 8888)
        {
            if (resultCode == RESULT_OK)
            {
                recreate();
            }
        }
        else if (resultCode == RESULT_OK)
        {
            if (requestCode == 1 || requestCode == 2)
            {
                try
                {
                    if (requestCode == 2)
                    {
                        // A gallery result carries a content uri, which is mapped to a file path
                        // through the DATA column, or copied, before decoding.
                        selectedImagePath = JoinActivity.getFilePathFromUri(this, data.getData());
                        String tempCachePath = getExternalCacheDir().getPath();
                    }
                    else if (requestCode == 1)
                    {
                        // For the camera, the result intent is not read; the photo is taken from
                        // the path recorded in launchCamera.
                        selectedImagePath = cameraImagePath;
                        String tempCachePath = getExternalCacheDir().getPath();
                    }

                    if (selectedImagePath != null)
                    {
                        // Decodes a sampled bitmap, reads the EXIF rotation from the same path,
                        // and lets makeProfileBitmap apply it. The result is JPEG-compressed at
                        // quality 100 into bitmapData.
                        Bitmap selectedBitmap0 = imageUtils.decodeSampledBitmap(selectedImagePath);
                        int exifRotation = imageUtils.getExifRotation(selectedImagePath);
                        selectedBitmap = imageUtils.makeProfileBitmap(selectedBitmap0, exifRotation);

                        String fileName = System.currentTimeMillis() + ".jpg";
                        byte[] bitmapData = null;
                        if (selectedBitmap != null) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bitmapData = bos.toByteArray();
                        }
                        // The preview is set before the upload, so the new photo shows even if the
                        // server rejects it.
                        profileImage.setImageBitmap(selectedBitmap);
                        MultipartEntity multipartRequest = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                        // device_id is added as UTF-8 text and the JPEG bytes under profile_img
                        // with a timestamped file name; this is the request uploadProfileImg
                        // sends.
                        multipartRequest.addPart("device_id", new StringBody(PrefsHelper.getString("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID)), Charset.forName("UTF-8")));
                        multipartRequest.addPart("profile_img", new ByteArrayBody(bitmapData, "image/jpeg", fileName));

                        apiClient.uploadProfileImg(multipartRequest, new ApiCallback() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    int proc = jsonObject.getInt("proc");
                                    // On proc 0 the server's image name is stored, so
                                    // saveResultAndSetResult can send it as the profile extra.
                                    if (proc == 0)
                                    {
                                        PrefsHelper.putString("profile_img", jsonObject.getString("profile_img"));
                                        Toast.makeText(SettingsActivity.this, translator.localize("Successful image change"), Toast.LENGTH_SHORT).show();
                                        profileImageChanged = true;
                                    }
                                    else
                                    {
                                        Toast.makeText(SettingsActivity.this, translator.localize("Failed to change image"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                }

                            }
                        });
                    }
                }
                catch (Exception e)
                {
                }
            }
            else if (requestCode == 1002)
            {
                // A missing lock extra reads as 0, which shows the open icon; any non-zero value
                // shows the locked one.
                int kind = data.getIntExtra("lock",0);
                ApiConfig.lockKind = kind;
                if(ApiConfig.lockKind == 0)
                {
                    lockIcon.setImageResource(R.drawable.ic_unlock_line);
                }
                else
                {
                    lockIcon.setImageResource(R.drawable.ic_lock_line);
                }
            }
            else if (requestCode == 4444) {
                Bitmap imageBitmap = (Bitmap) data.getExtras().getParcelable("data");
                String imageFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                if (imageBitmap != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] imageBytes = byteArrayOutputStream.toByteArray();
                }
                profileImage.setImageBitmap(imageBitmap);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Queries the content uri for the DATA column and returns that column from the first row. The
     * cursor is closed in finally even when a step throws. A null cursor or an empty result
     * throws. onActivityResult uses JoinActivity.getFilePathFromUri instead, which falls back to
     * copying the photo.
     */
    private static String getRealPathFromUri(Context context, Uri contentUri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Up behaves like back, including setting the result. The profile item opens ProfileActivity
     * with code 9999, and the notice item opens FcmListActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            saveResultAndSetResult();
            finish();
        }
        else if (item.getItemId() == R.id.menu_profile)
        {
            Intent profileIntent = new Intent(SettingsActivity.this, ProfileActivity.class);
            profileIntent.putExtra("user_id", PrefsHelper.getInteger("user_id", 0));
            startActivityForResult(profileIntent, 9999);
        }
        else if (item.getItemId() == R.id.menu_noti)
        {
            Intent profileIntent = new Intent(SettingsActivity.this, FcmListActivity.class);
            startActivity(profileIntent);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Hands a changeData intent with act change_info to LocalBroadcastManager and sets RESULT_OK. The intent
     * carries only the fields that changed; for example, a name-only change adds just nickname. A
     * bio change alone sets RESULT_OK without an intent, and with no flag set the result is left
     * as it was.
     */
    private void saveResultAndSetResult()
    {
        if (nameChanged && profileImageChanged)
        {
            Intent intent = new Intent("changeData");
            intent.putExtra("profile", PrefsHelper.getString("profile_img", "null"));
            intent.putExtra("nickname", PrefsHelper.getString("nickname", " "));
            intent.putExtra("act", "change_info");
            LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
        }
        else if (nameChanged && !profileImageChanged)
        {
            Intent intent = new Intent("changeData");
            intent.putExtra("nickname", PrefsHelper.getString("nickname", " "));
            intent.putExtra("act", "change_info");
            LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
        }
        else if (!nameChanged && profileImageChanged)
        {

            Intent intent = new Intent("changeData");
            intent.putExtra("profile", PrefsHelper.getString("profile_img", "null"));
            intent.putExtra("act", "change_info");
            LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
        }
        else if (bioChanged)
        {
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
        }
    }
    @Override
    public void onBackPressed()
    {
        // The result has to be set before finish, or the caller does not receive it.
        saveResultAndSetResult();
        finish();
    }
    /**
     * Matches the clicked view by identity against the row fields and opens that row's dialog or
     * screen.
     */
    @Override
    public void onClick(View view)
    {
        if (view == sexLayout)
        {
            showGenderDialog();
        }
        else if (view == languageLayout)
        {
            Intent intent = new Intent(SettingsActivity.this, LanguageListActivity.class);
            // Both parallel lists are passed so the list screen can pair names with codes, and
            // languageLauncher reads the choice back from PrefsHelper.
            intent.putStringArrayListExtra("key", languageNames);
            intent.putStringArrayListExtra("value", languageCodes);
            languageLauncher.launch(intent);
        }
        else if (view == localeLayout)
        {
            Intent intent = new Intent(SettingsActivity.this, LocaleListActivity.class);
            // The returned position indexes this same selectedCountries list in localeLauncher.
            intent.putExtra("locale_data", selectedCountries);
            localeLauncher.launch(intent);
        }
        else if (view == nicknameLayout)
        {
            showUsernameDialog();
        }
        else if (view == instagramLayout)
        {
            showSnsDialog(typeInstagram, instagramValue.getText().toString());
        }
        else if (view == twitterLayout)
        {
            showSnsDialog(typeTwitter, twitterValue.getText().toString());
        }
        else if (view == facebookLayout)
        {
            showSnsDialog(typeFacebook, facebookValue.getText().toString());
        }
        else if (view == tiktokLayout)
        {
            showSnsDialog(typeTiktok, tiktokValue.getText().toString());
        }
        else if (view == paypalLayout)
        {
            showSnsDialog(typePaypal, paypalValue.getText().toString());
        }
        else if (view == profileLayout || view == profileImage)
        {
            showImagePicker();
        }
        else if (view == lockLayout)
        {
            // If starting with the no-transition flag throws, it retries without the flag. Both
            // attempts use request code 1002, which onActivityResult handles.
            try
            {
                Intent intent = new Intent(SettingsActivity.this, LockActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("kind",ApiConfig.lockKind);
                startActivityForResult(intent, 1002);
            }
            catch (Exception e)
            {
                Intent intent = new Intent(SettingsActivity.this, LockActivity.class);
                intent.putExtra("kind",ApiConfig.lockKind);
                startActivityForResult(intent, 1002);
            }
        }
        else if (view == pointLayout)
        {
            Intent intent = new Intent(SettingsActivity.this, MainPointActivity.class);
            // The point row gets this listener only inside the point response that also sets
            // pointsInfo.
            intent.putExtra("dollar",String.valueOf(pointsInfo.getEarnings()));
            startActivity(intent);
        }
        else if (view == bioLayout)
        {
            // Sends the bio text with the device fields. On proc 0 it stores and shows the text
            // and sets bioChanged, so leaving the screen returns RESULT_OK.
            dialogHelper.showBioDialog(PrefsHelper.getString("bio", ""), new TextCallback() {
                @Override
                public void onText(String text) {
                    requestParams.clear();
                    requestParams.add(new BasicNameValuePair("bio", text));
                    requestParams.add(new BasicNameValuePair("app_version", PrefsHelper.getString("app_version", "")));
                    requestParams.add(new BasicNameValuePair("device", "android"));
                    requestParams.add(new BasicNameValuePair("os_version", PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
                    requestParams.add(new BasicNameValuePair("device_id", PrefsHelper.getString("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID))));
                    requestParams.add(new BasicNameValuePair("device_model", PrefsHelper.getString("device_model", Build.MODEL)));
                    apiClient.updateInfo(requestParams, new ApiCallback() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int proc = jsonObject.getInt("proc");
                                if (proc == 0) {
                                    PrefsHelper.putString("bio", text);
                                    bioValue.setText(text);
                                    bioChanged = true;
                                }
                            } catch (Exception e) {
                            }
                        }
                    });

                }
            });
        }
        else if (view == urlTv)
        {
            // type 0 copies link_addr to the clipboard, and type 1 opens it with ACTION_VIEW.
            dialogHelper.showShareDialog(translator.localize("Share on your Instagram profile or website."), new ResultCallback() {
                @Override
                public void onResult(int type, int position)
                {
                    if (type == 0)
                    {
                        Toast.makeText(SettingsActivity.this, translator.localize("Copied"), Toast.LENGTH_SHORT).show();
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("url", PrefsHelper.getString("link_addr", ""));
                        clipboard.setPrimaryClip(clip);
                    }
                    else if (type == 1)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(PrefsHelper.getString("link_addr", "")));
                        startActivity(intent);
                    }
                }
            });
        }
        else if( view == privacyPolicyView)
        {
            // The PDF screen receives the visible, already localized label as its title extra.
            Intent intent = new Intent(SettingsActivity.this, PdfViewActivity.class);
            intent.putExtra("title", privacyPolicyView.getText().toString());
            startActivity(intent);
        }
        else if( view == termsView)
        {
            Intent intent = new Intent(SettingsActivity.this, PdfViewActivity.class);
            intent.putExtra("title", termsView.getText().toString());
            startActivity(intent);
        }
        else if (view == contactLayout)
        {
            Intent intent = new Intent(SettingsActivity.this, ContactUsActivity.class);
            startActivity(intent);
        }
        else if (view == bioVoiceLayout)
        {
            // With a stored bio_voice, the user's audio is downloaded and then played in
            // BioPlayerDialog with the banner view. Without one, IntroduceActivity opens with
            // where set to 1.
            if(!PrefsHelper.getString("bio_voice","").equals(""))
            {
                loadTask = new AudioDownloadTask(this, PrefsHelper.getInteger("user_id", 0), new ResultListener() {
                    @Override
                    public void onResult(String audioPath, int count) {
                        voiceDialog = new BioPlayerDialog(SettingsActivity.this, audioPath, PrefsHelper.getInteger("user_id", 0),
                                AdManager.getBannerView(), new AdConfig() {
                        });
                        int widthPixels = PrefsHelper.getInteger("deviced_width", 0);
                        voiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                voiceDialog = null;
                            }
                        });
                        voiceDialog.show();


                    }
                });
                // THREAD_POOL_EXECUTOR lets this download run alongside other AsyncTasks instead
                // of waiting in the default serial queue.
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
            else
            {
                Intent intent = new Intent(SettingsActivity.this, IntroduceActivity.class);
                intent.putExtra("where",1);
                startActivity(intent);
            }

        }
        else if (view == deleteLayout)
        {
            // Only the second button (position 1, Yes) removes the account. On proc 0 the penpal
            // preferences are cleared and the app's launch activity starts in a new, cleared task.
            dialogHelper.showConfirm(translator.localize("Remove Account?"),
                    translator.localize("No"), translator.localize("Yes"), new ResultCallback() {
                        @Override
                        public void onResult(int position, int type) {
                            if (position == 1) {
                                requestParams.clear();
                                requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                                apiClient.removeAccount(requestParams, new ApiCallback()
                                {
                                    @Override
                                    public void onResponse(String response)
                                    {
                                        try
                                        {
                                            JSONObject jsonObject = new JSONObject(response);
                                            int proc = jsonObject.getInt("proc");
                                            if (proc == 0)
                                            {
                                                getSharedPreferences("penpal", Context.MODE_PRIVATE).edit().clear().apply();
                                                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                    }

                                });
                            }
                        }
                    });
        }

        else if (view == likeLayout)
        {
            // The likes count is reloaded unless the dialog reports back or limit.
            purchaseManager.showLikeAdDialog(false, AdManager.getBannerView(), new TextResultListener()
            {
                @Override
                public void onTextReceived(String response, String callback_uuid)
                {
                    if(!response.equals("back") && !response.equals("limit"))
                    {
                        loadLikesCount();
                    }
                }
            });
        }
        else if (view == linkAccountLayout)
        {
            // Opens login only when no account is linked; tapping the row of a linked account does
            // nothing.
            if(PrefsHelper.getString("link_account","").equals("")){
                Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                intent.putExtra("kind", "set");
                startActivity(intent);
            }
        }
        else if (view == fcmLayout)
        {
            Intent intent = new Intent(SettingsActivity.this, FcmListActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Finishes what requestPermissionsFor started. Any denied permission stops silently, and so
     * does an empty result from an interrupted request. Otherwise code 1 opens the camera and code
     * 2 opens the gallery picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 1)
        {
            if (grantResults.length > 0)
            {
                for (int grant : grantResults)
                {
                    if (grant == PackageManager.PERMISSION_DENIED)
                    {
                        return;
                    }
                }
                launchCamera();
            }
        }
        else if (requestCode == 2)
        {
            if (grantResults.length > 0)
            {
                for (int grant : grantResults)
                {
                    if (grant == PackageManager.PERMISSION_DENIED)
                    {
                        return;
                    }
                }
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 2);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Apply localized text when the activity starts
        applyLocalizedTexts();
    }

    /**
     * Runs on every onStart, always after onCreate has bound the views it writes to. The likes
     * value comes from the cached count until loadLikesCount replaces it.
     */
    private void applyLocalizedTexts() {
        // Apply localization to all static UI strings
        editProfileTitleTv.setText(this.translator.localize("Settings"));
        pointTitleTv.setText(this.translator.localize("Your earnings"));
        profileTitleTv.setText(this.translator.localize("Change Profile Photo"));
        usernameTitleTv.setText(this.translator.localize("Username"));
        bioTitleTv.setText(this.translator.localize("Bio"));
        bioVoiceTitle.setText(this.translator.localize("Bio"));
        genderTitleTv.setText(this.translator.localize("Gender"));
        languageTitleTv.setText(this.translator.localize("Language"));
        lockTitleTv.setText(this.translator.localize("Lock"));
        contactTitle.setText(this.translator.localize("Contact Us"));
        bioVoiceValue.setText(this.translator.localize("Play audio"));
        try {
            privacyPolicyView.setText(this.translator.localize("Privacy Policy"));
            termsView.setText(this.translator.localize("Terms of Service"));
        } catch (Exception e) {
        }
        localeTitle.setText(this.translator.localize("Country"));
        deleteTitle.setText(this.translator.localize("Remove Account"));
        likeValue.setText(""+PrefsHelper.getInteger("available_likes_count", 0));
        // This label is set as a literal and is not passed through the translator.
        likeTitle.setText("Gem");
        fcmTitle.setText(this.translator.localize("Notice"));
        // An empty link_account means no account is linked; it chooses the title here and also
        // gives the empty value text below.
        if(PrefsHelper.getString("link_account","").equals(""))
        {
            linkAccountTitle.setText(translator.localize("Link Account"));
        }
        else
        {
            linkAccountTitle.setText(translator.localize("Your account"));
        }
        linkAccountValue.setText(PrefsHelper.getString("link_account",""));
    }

    /**
     * Cancels the bio-audio download only while it is running; a pending or finished task is left
     * alone.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(loadTask!=null && loadTask.getStatus()== AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    /**
     * Pauses playback in an open bio player dialog when the screen goes to the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if(voiceDialog != null)
        {
            voiceDialog.pauseIfPlaying();
        }
    }

}

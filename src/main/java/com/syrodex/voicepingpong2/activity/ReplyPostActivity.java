/*
 * Records a voice message of up to one minute, lets the user replay it and attach a photo, and
 * uploads it as one multipart post to the recipient described by the roomData extra. An int,
 * recordState, drives a small state machine shared by toggleRecording, refreshControls, the two
 * Handlers and onCompletion: 0 nothing recorded, 1 recording, 3 recorded and idle, 2 playing. Taps
 * reach onClick, which sends the record button through requestPermissionFor before
 * toggleRecording. The Send row goes through checkLikeBalance when Gem is checked, otherwise
 * straight to uploadPost. Server replies arrive through ApiCallback and set the Gem checkbox, the
 * cached like count and whether the activity returns a result or opens the follow list.
 */
package com.syrodex.voicepingpong2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import android.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.syrodex.voicepingpong2.R;
import com.chibde.visualizer.BarVisualizer;
import com.visualizer.amplitude.AudioRecordView;

import api.AdManager;
import api.ApiCallback;
import api.ServerApi;
import api.TextResultListener;

import app.model.UserProfile;

import app.util.AppUiHelper;
import app.util.DialogHelper;
import app.util.ImageProcessor;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import app.util.PurchaseManager;
import app.util.VipManager;
import app.util.VoiceRecorder;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements both listeners itself: onClick serves every view registered with this in onCreate,
 * and onCompletion ends playback of the recorded take.
 */
public class ReplyPostActivity extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    private ImageView pictureImageView;
    private ImageView postImageView;
    private ImageButton cameraButton;
    private TextView nicknameTextView;
    private LinearLayout replyLayout;
    private ImageButton startRecButton;
    private ImageButton sendButton;
    private TextView replyTextView;
    private LinearLayout bottomLayout;
    private TextView spamTextView;
    private ImageView resetImageView;

    private LocalizedStrings localizer;
    private DialogHelper dialogHelper;
    private PurchaseManager purchaseManager;
    private AppUiHelper appUiHelper;
    ServerApi apiClient;
    private AdManager adManager;

    /**
     * Profile of the post being answered; onCreate needs it because loadCheckboxState and
     * uploadPost read its reply user id, room id and nickname unconditionally.
     */
    private UserProfile roomData;

    /**
     * Request parameters shared by getLikes and isEnabledSendLike; each caller clears and refills
     * the list before its own request.
     */
    private ArrayList<NameValuePair> params;

    private TextView timeTextView;
    private TextView titleTextView;
    private SeekBar recordProgressBar;

    private VipManager subscriptionManager;
    private LinearLayout checkboxProgressLayout;
    private TextView vipTextView;
    VoiceRecorder recorder;
    private AudioRecordView audioRecordView;
    private BarVisualizer visualizer;
    /**
     * Name and date-based folder of the current take, set by startRecording and sent by
     * uploadPost; startPlayback and uploadPost both look for the file under the cache TestRecorder
     * directory.
     */
    private String recordFileName;
    private String recordDir;

    private ImageProcessor imageUtil;
    /**
     * Path the camera app was told to write to; onActivityResult reads it back for result code 1.
     */
    private String cameraFilePath;
    private String filePath;
    private String imagePath;
    /**
     * The decoded and rotated photo; when non-null, uploadPost attaches imageBytes, the JPEG
     * encoding made alongside it.
     */
    private Bitmap bitmap;
    private byte[] imageBytes;
    private String imageFileName;

    /**
     * Permission request codes 1, 2 and 3 are separate from the startActivityForResult codes,
     * where 1 is the camera and 2 the gallery.
     */
    int recordRequestCode = 1;
    String[] recordPermissions = {
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * True whenever the intent carries an ad extra, whatever its value; it blocks system back and
     * makes the Up button show the interstitial.
     */
    private boolean adMode;
    private LinearLayout progressLayout;
    /**
     * Only chooses the header text: Send Message when true, otherwise the reply prompt with the
     * recipient's nickname.
     */
    private boolean sendMode;
    /**
     * Last amount returned by getLikes, also cached in preferences as available_likes_count.
     */
    private int availableLikes;
    private CheckBox giftCheckBox;
    private CheckBox gemCheckBox;
    private TextView giftContentTextView;
    private String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };
    private String [] storagePermissions = new String[]{};
    private int cameraRequestCode = 2;
    private int galleryRequestCode = 3;

    /**
     * These equal the recording (1) and playing (2) values of recordState; the state code compares
     * against the literal numbers.
     */
    private final int stateRecording = 1;
    private final int statePlaying = 2;
    /**
     * 0 nothing recorded, 1 recording, 2 playing, 3 recorded and idle; refreshControls turns 0
     * into 3 right after a take stops.
     */
    private int recordState = 0;
    /**
     * Set when a recording stops and cleared by resetRecording; the Send row refuses to upload
     * while it is false.
     */
    private boolean isRecorded = false;

    /**
     * Created by startPlayback and released either by playbackHandler once playback ends or by
     * stopPlayback; null means no player exists.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Both advance by 100 ms per elapsedHandler tick; elapsedMs feeds the clock text, the
     * one-minute limit and the uploaded duration, progressMs the seek bar.
     */
    private int elapsedMs = 0;
    private int progressMs = 0;
    /**
     * From the finish extra: after a successful send the activity opens the follow list instead of
     * returning a result.
     */
    private boolean finishOnSend = false;

    private InterstitialAd interstitialAd;
    /**
     * Ticks on the thread that built the activity and reschedules itself every 100 ms while
     * recording; pauseRecording ends the chain with removeCallbacksAndMessages.
     */
    Handler elapsedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            elapsedMs += 100;
            progressMs += 100;

            // A negative count ends the chain without rescheduling.
            if (elapsedMs < 0) { return; }
            // Inclusive limit: the tick reaching 60000 still updates the display, and the next
            // one, at 60100, calls autoStopRecording.
            if (elapsedMs <= 60*1000) {
                updateTimeText(elapsedMs);
                recordProgressBar.setProgress(progressMs);
                elapsedHandler.sendEmptyMessageDelayed(0, 100);
            }
            else {
                autoStopRecording();
            }
        }
    };
    /**
     * Polls the player every 100 ms to move the seek bar; once the player is no longer playing,
     * the next message releases it and redraws the controls for the current state.
     */
    Handler playbackHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            // stopPlayback nulls the player before posting here, so its message ends at this
            // check.
            if (mediaPlayer == null) {
                return;
            }
            try {

            if (mediaPlayer.isPlaying()) {
                recordProgressBar.setProgress(mediaPlayer.getCurrentPosition());
                playbackHandler.sendEmptyMessageDelayed(0, 100);
            }
            else {
                // Reached after onCompletion posts a message: playback has finished but the player
                // is not yet released.
                mediaPlayer.release();
                mediaPlayer = null;
                refreshControls();
            }
            } catch (Exception ex) {

            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_reply_post);

        PrefsHelper.getInstance(this.getApplicationContext());



        // From Android 13 the gallery flow uses the image read permission; below it, every entry in
        // the chosen set must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storagePermissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES
            };
        } else {
            storagePermissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }

        // Extras read are roomData, filePath, finish, send and ad; with no extras at all, every
        // flag keeps its default of false.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (data.getSerializable("roomData") != null) {
                roomData = (UserProfile)data.getSerializable("roomData");
            }
            if (data.getString("filePath") != null) {
                filePath = data.getString("filePath");
            }
            finishOnSend = data.getBoolean("finish", false);

            if (this.getIntent().hasExtra("send")) { sendMode = getIntent().getExtras().getBoolean("send"); }
            else { sendMode = false; }
            if (this.getIntent().hasExtra("ad")) { adMode = true; }
            else { adMode = false; }
        }

        purchaseManager = new PurchaseManager(this);

        params = new ArrayList<>();

        adManager = AdManager.getInstance();
        AdManager.loadBannerAd(this);

        localizer = new LocalizedStrings(this);

        audioRecordView = findViewById(R.id.audioRecordView);
        visualizer = findViewById(R.id.visualizer);
        visualizer.setColor(ContextCompat.getColor(this, R.color.app_color));
        visualizer.setDensity(40);

        progressLayout = findViewById(R.id.progress_ll);

        // The callback switches to the UI thread before touching views and caches the status as
        // is_vip; vipTextView is looked up only here, so onClick cannot match it before this runs,
        // and it gets a listener only when not subscribed.
        subscriptionManager = new VipManager(this, (subscribed) -> {
            runOnUiThread(() -> {
                vipTextView = findViewById(R.id.vip_tv);
                PrefsHelper.putBoolean("is_vip", subscribed);
                if (subscribed) {
                    vipTextView.setText(localizer.localize("VIP"));
                } else {
                    vipTextView.setText(localizer.localize("Get VIP"));
                    vipTextView.setOnClickListener(this);
                }
            });
        });

        spamTextView = findViewById(R.id.spam_tv);
        spamTextView.setText(localizer.localize("Please do not send noise or spam."));

        // Read only after a successful upload: when checked, the message dialog follows instead of
        // the plain notice.
        giftCheckBox = findViewById(R.id.post_gift_cb);
        giftCheckBox.setText(localizer.localize("Gift"));

        gemCheckBox = findViewById(R.id.post_like_cb);
        gemCheckBox.setVisibility(View.VISIBLE);
        gemCheckBox.setText("Gem");

        giftContentTextView = findViewById(R.id.post_gift_content_tv);
        giftContentTextView.setText(localizer.localize("Send a gift to show your interest."));

        bottomLayout = findViewById(R.id.reply_bottom_ll);
        titleTextView = findViewById(R.id.record_title_tv);
        // The recorder receives audioRecordView, which is shown while recording; refreshControls
        // swaps in the bar visualizer for playback.
        recorder = new VoiceRecorder(this, audioRecordView);
        imageUtil = new ImageProcessor(this);
        appUiHelper = new AppUiHelper(this);
        apiClient = new ServerApi(this);
        dialogHelper = new DialogHelper(this);

        replyLayout = findViewById(R.id.reply_ll);
        replyLayout.setOnClickListener(this);

        resetImageView = findViewById(R.id.reset_iv);
        resetImageView.setOnClickListener(this);

        replyTextView = (TextView)findViewById(R.id.reply_tv);
        replyTextView.setText(localizer.localize("Send"));
        titleTextView.setText(localizer.localize("Press the button to start recording."));
        timeTextView = (TextView)findViewById(R.id.time_tv);
        timeTextView.setText("00:00");

        postImageView = findViewById(R.id.post_img_iv);
        postImageView.setOnClickListener(this);

        // The image slot is visible only when the profile reports an uploaded image.
        if (roomData != null && roomData.getImageUploaded()) {
            postImageView.setVisibility(View.VISIBLE);
        } else {
            postImageView.setVisibility(View.GONE);
        }

        pictureImageView = findViewById(R.id.picture_iv);
        nicknameTextView = findViewById(R.id.reply_nickname_tv);
        if (sendMode) {
            nicknameTextView.setText(localizer.localize("Send Message"));
        } else {
            nicknameTextView.setText(String.format(localizer.localize("Reply to {username}..."), roomData.getNickname()));
        }
        cameraButton = (ImageButton)findViewById(R.id.camera_btn);
        cameraButton.setOnClickListener(this);

        startRecButton = (ImageButton)findViewById(R.id.start_rec_btn);
        sendButton = (ImageButton)findViewById(R.id.send_btn);
        recordProgressBar = (SeekBar)findViewById(R.id.rec_progress_bar);
        startRecButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        checkboxProgressLayout = findViewById(R.id.checkbox_progress_ll);

        // Runs after every view is bound, since these steps touch checkboxProgressLayout,
        // gemCheckBox, recordProgressBar and the toolbar.
        loadCheckboxState();
        loadInterstitialAd();
        initProgressBar();
        setupToolbar();
    }

    /**
     * Used only when Gem is checked at send time: refreshes the like balance, uploads if it is
     * positive, and otherwise offers the like/ad dialog.
     */
    private void checkLikeBalance() {
        params.clear();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        apiClient.getLikes(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // proc 0 means success; any other value, or a parse failure, just hides the
                    // spinner and re-enables the Send row.
                    if (jsonObject.getInt("proc") == 0) {
                        availableLikes = jsonObject.getInt("amount");
                        PrefsHelper.putInteger("available_likes_count", jsonObject.getInt("amount"));

                        // For example, amount 3 uploads at once, while amount 0 opens the dialog,
                        // whose every result only restores the Send row without uploading.
                        if (availableLikes > 0) {
                            // The spinner stays up here; uploadPost's callback hides it.
                            uploadPost();
                        } else {
                            purchaseManager.showLikeAdDialog(true, AdManager.getBannerView(), new TextResultListener() {
                                @Override
                                public void onTextReceived(String result, String detail) {
                                    progressLayout.setVisibility(View.GONE);
                                    replyLayout.setEnabled(true);
                                    if (result.equals("back") || result.equals("limit")) {
                                    } else if (result.equals("ad")) {

                                    }
                                }
                            });
                        }
                    } else {
                        progressLayout.setVisibility(View.GONE);
                        replyLayout.setEnabled(true);
                    }
                } catch (Exception e) {
                    progressLayout.setVisibility(View.GONE);
                    replyLayout.setEnabled(true);
                }
            }
        });
    }

    /**
     * Resolves a content URI to a file path from the DATA column of the first row; the cursor is
     * closed on every path. onActivityResult uses JoinActivity.getFilePathFromUri instead, which
     * falls back to copying the photo.
     */
    private static String getPathFromUri(Context context, Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        android.database.Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        try {
            // This first lookup throws if the provider has no DATA column, before the cursor is
            // moved.
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    // Progress bar covers at most one minute of recording
    private void initProgressBar() {
        try {
            // startPlayback swaps in the media duration as the max, and startRecording restores
            // this value.
            recordProgressBar.setMax(1000 * 60);
            recordProgressBar.setProgress(0);
        } catch (Exception e) {
        }
    }
    private void setupToolbar() {
        // Set action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar actionBar = getSupportActionBar();

        // Blank title; the Up arrow arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setTitle(null);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    /**
     * Asks the server whether this user may send a like to the recipient, then sets the Gem
     * checkbox: on proc 0 it is enabled and app-colored; on any other proc it is disabled,
     * unchecked and grey.
     */
    private void loadCheckboxState() {
        checkboxProgressLayout.setVisibility(View.VISIBLE);
        params.clear();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        params.add(new BasicNameValuePair("receive_user_id", String.valueOf(roomData.getReplyUserId())));
        apiClient.isEnabledSendLike(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so the spinner goes away even for a malformed response; a
                // parse failure leaves the checkbox as inflated.
                checkboxProgressLayout.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int proc = jsonObject.getInt("proc");
                    if (proc == 0) {
                        // remaining_amount may be missing, or its text may be null or empty; only
                        // a usable value refreshes the cached count.
                        if (jsonObject.has("remaining_amount") && !jsonObject.getString("remaining_amount").equals("null") && !jsonObject.getString("remaining_amount").equals("")) {
                            PrefsHelper.putInteger("available_likes_count", jsonObject.getInt("remaining_amount"));
                        }
                        // The box is pre-checked whenever the cached count is non-zero; for
                        // example, 2 checks it and 0 unchecks it.
                        if (PrefsHelper.getInteger("available_likes_count", 0) == 0) {
                            gemCheckBox.setChecked(false);
                        } else {
                            gemCheckBox.setChecked(true);
                        }

                        gemCheckBox.setEnabled(true);
                        gemCheckBox.setTextColor(getResources().getColor(R.color.app_color));
                        gemCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.app_color)));
                    } else if (proc == -1) {
                        gemCheckBox.setEnabled(false);
                        gemCheckBox.setChecked(false);
                        gemCheckBox.setTextColor(getResources().getColor(R.color.grey_60));
                        gemCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
                    } else {
                        gemCheckBox.setEnabled(false);
                        gemCheckBox.setChecked(false);
                        gemCheckBox.setTextColor(getResources().getColor(R.color.grey_60));
                        gemCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
                    }
                } catch (Exception unused) {
                }
            }
        });
    }
    /**
     * Captures whatever interstitial AdManager holds right after requesting a load; each show site
     * checks it for null.
     */
    private void loadInterstitialAd() {
        AdManager.getInstance();
        AdManager.loadInterstitialAd(this);
        interstitialAd = AdManager.getInterstitialAd();
    }
    /**
     * Moves recordState: 0 to 1 starts recording, 1 to 0 stops it (refreshControls then moves it
     * on to 3), 3 to 2 plays the take, and 2 to 3 stops playback.
     */
    private void toggleRecording() {
        if (recordState == 0) {
            recordState = 1;
            startRecording();
            refreshControls();
            // Ignores a second tap for one second, so a recording cannot be stopped almost as soon
            // as it starts.
            startRecButton.setEnabled(false); // Disable the button

            // Use a Handler to re-enable the button after 1 second
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startRecButton.setEnabled(true);
                    handler.removeCallbacksAndMessages(null); // Remove the callbacks after they are processed
                }
            }, 1000);

        } else if (recordState == 1) {
            recordState = 0;
            pauseRecording();
            refreshControls();
        } else if (recordState == 2) {
            recordState = 3;
            stopPlayback();
            refreshControls();
        } else if (recordState == 3) {
            recordState = 2;
            startPlayback();
            refreshControls();
        }
    }

    /**
     * Gives the camera app a FileProvider URI for a new JPEG named by the current milliseconds in
     * the external cache; onActivityResult reads cameraFilePath rather than the returned intent.
     */
    private void launchCamera() {
        File captureFile = new File(getExternalCacheDir(), "/" + System.currentTimeMillis() + ".jpg");
        cameraFilePath = captureFile.getAbsolutePath();
        Uri outputFileUri = FileProvider.getUriForFile(this, "com.syrodex.voicepingpong2.fileprovider", captureFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Result code 1 marks a camera capture in onActivityResult.
        startActivityForResult(intent, 1);
    }
    /**
     * Discards the take from the UI: back to state 0 with the red record button, an empty waveform
     * and 00:00, and Send refused until a new recording stops.
     */
    private void resetRecording() {
        recordState = 0;

        startRecButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
        startRecButton.setBackground(getResources().getDrawable(R.drawable.ic_baseline_circle_24));
        titleTextView.setVisibility(View.VISIBLE);
        audioRecordView.setVisibility(View.VISIBLE);
        visualizer.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.INVISIBLE);
        spamTextView.setVisibility(View.GONE);

        recordProgressBar.setProgress(0);
        audioRecordView.recreate();
        timeTextView.setText("00:00");

        isRecorded = false;

        // A live player is stopped and released, so the next startPlayback builds a fresh one.
        if (mediaPlayer != null) {
            stopPlayback();
        }
    }
    /**
     * Loads the take and, only when recordState is 2, starts it with the seek bar scaled to the
     * media duration and the visualizer bound to the player's audio session.
     */
    private void startPlayback() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            // A new player has a new audio session, so the visualizer's old binding is released
            // before setPlayer binds it again.
            if (visualizer.getVisualizer() != null) {
                visualizer.release();
            }
        } else {
            // reset returns a reused player to its idle state so that setDataSource can be called
            // again.
            mediaPlayer.reset();
        }

        mediaPlayer.setOnCompletionListener(this);
        String filePath = getCacheDir().getAbsolutePath() + "/TestRecorder/" + recordFileName;

        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();

            int mediaDuration = mediaPlayer.getDuration();
            // For example, a 12.3 s take sets the max to 12300, so the positions from
            // playbackHandler map straight onto the bar.
            recordProgressBar.setMax(mediaDuration);

        } catch (Exception e) {

        }
        if (recordState == 2) {
            recordProgressBar.setProgress(0);
            try {
                // Starts the 100 ms polling chain that moves the bar and releases the player when
                // playback stops.
                playbackHandler.sendEmptyMessageDelayed(0, 100);

                visualizer.setPlayer(mediaPlayer.getAudioSessionId());
                mediaPlayer.start();
            } catch (Exception e) {
            }
        }
    }
// Recording functionality
    private void startRecording() {
        // Both names come from one instant: the file is the user id, a dash, a 14-digit timestamp
        // and .mp3, and the directory is a year/month/day/hour path sent as dir.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat dirFormat = new SimpleDateFormat("yyyy/MM/dd/HH");
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();

        recordFileName = PrefsHelper.getInteger("user_id", 0) + "-" + dateFormat.format(date) + ".mp3";
        recordDir = dirFormat.format(date);
        // Counters and bar max are reset because an earlier playback may have set the max to the
        // media duration.
        elapsedMs = 0;
        progressMs = 0;
        recordProgressBar.setMax(1000 * 60);

        // The first tick comes in 100 ms; the recorder starts right after, so the clock and the
        // recording begin together.
        elapsedHandler.sendEmptyMessageDelayed(0, 100);

        recorder.startRecording(recordFileName);
    }
    /**
     * Called by elapsedHandler past one minute; in state 1, toggleRecording takes the branch that
     * stops the recording.
     */
    private void autoStopRecording() {

        toggleRecording();
    }
    /**
     * Stops and releases the player, then posts to playbackHandler, which finds it null and
     * returns.
     */
    private void stopPlayback() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            recordProgressBar.setProgress(0);
            playbackHandler.sendEmptyMessageDelayed(0, 0);

        } catch (Exception e) {

        }
    }
    /**
     * Marks the take as sendable, stops the recorder and cancels any pending clock ticks.
     */
    private void pauseRecording() {
        isRecorded = true;

        recorder.stopRecording();
        elapsedHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Formats milliseconds as mm:ss; for example, 75300 gives 75 seconds, which becomes min 1 and
     * sec 15, shown as 01:15.
     */
    private void updateTimeText(int ms) {
        int sec = ms / 1000;
        int min = sec / 60;
        sec = sec % 60;

        String timeText = "";
        if (min < 10) {
            timeText += "0";
        }
        timeText += (min + ":");

        if (sec < 10) {
            timeText += ("0" + sec);
        } else {
            timeText += String.valueOf(sec);
        }
        timeTextView.setText(timeText);
    }
    /**
     * Redraws the record button, panels and bar for recordState; for state 0 it also switches the
     * state to 3, so a stopped take is ready to play.
     */
    private void refreshControls() {
        if (recordState == 0) {
            startRecButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
            startRecButton.setBackground(getResources().getDrawable(R.drawable.ic_baseline_play_circle_24));
            recordProgressBar.setProgress(0);

            spamTextView.setVisibility(View.GONE);

            // Without this, the next tap would start a new recording instead of playing the take.
            recordState = 3;
            bottomLayout.setVisibility(View.VISIBLE);
        }
        else if (recordState == 1) { // recording
            bottomLayout.setVisibility(View.INVISIBLE);

            startRecButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
            startRecButton.setBackground(getResources().getDrawable(R.drawable.ic_stop_button));

            titleTextView.setVisibility(View.INVISIBLE);

            spamTextView.setVisibility(View.VISIBLE);
        } else if (recordState == 2) { // playing
            startRecButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
            startRecButton.setBackground(getResources().getDrawable(R.drawable.ic_stop_button));

            recordProgressBar.setProgress(0);

            recordProgressBar.setVisibility(View.VISIBLE);
            visualizer.setVisibility(View.VISIBLE);
            audioRecordView.setVisibility(View.GONE);
        } else if (recordState == 3) {
            startRecButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
            startRecButton.setBackground(getResources().getDrawable(R.drawable.ic_baseline_play_circle_24));
        }
    }
    /**
     * Sends the take, duration, recipient and room ids, Gem flag and optional photo as one
     * multipart request to the cached upload host, then acts on the proc value in the response.
     */
    private void uploadPost() {
        try {
            String postHost = PrefsHelper.getString("upload_host", "https://files.example");
            MultipartEntity request = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            request.addPart("user_id", new StringBody(String.valueOf(PrefsHelper.getInteger("user_id", 0))));
            // The platform ANDROID_ID is passed as the default for a missing stored device_id.
            request.addPart("device_id", new StringBody(PrefsHelper.getString("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID))));
            request.addPart("app_version", new StringBody(PrefsHelper.getString("app_version", "")));
            request.addPart("receipt_user_id", new StringBody(String.valueOf(roomData.getReplyUserId())));
            request.addPart("room_id", new StringBody(String.valueOf(roomData.getUserId())));
            // locale and sex sit in their own try, so a failure adding them still lets the rest of
            // the request go out.
            try {
                request.addPart("locale", new StringBody(roomData.getLocale()));
                request.addPart("sex", new StringBody(String.valueOf(roomData.getSex())));
            } catch (Exception unused) {
            }
            request.addPart("duration", new StringBody(String.valueOf(Float.valueOf(elapsedMs / 1000))));
            request.addPart("is_like", gemCheckBox.isChecked() ? new StringBody(String.valueOf(1)) : new StringBody(String.valueOf(0)));
            request.addPart("rec_file_name", new StringBody(recordFileName));
            request.addPart("file_host", new StringBody(PrefsHelper.getString("upload_host", "https://files.example")));
            request.addPart("dir", new StringBody(recordDir));
            File recordFile = new File(getCacheDir().getAbsolutePath() + "/TestRecorder/" + recordFileName);
            request.addPart("recordData", new FileBody(recordFile));
            // Image parts are sent only after onActivityResult has decoded a photo.
            if (bitmap != null) {
                request.addPart("recordImage", new ByteArrayBody(imageBytes, "image/jpeg", imageFileName));
                request.addPart("img_file_name", new StringBody(imageFileName));
            }
            apiClient.uploadRecord(postHost, request, new ApiCallback() {
                @Override
                public void onResponse(String response) {
                    try {
                        int proc = new JSONObject(response).getInt("proc");
                        // The spinner and Send row are restored before branching, for success and
                        // failure alike.
                        progressLayout.setVisibility(View.GONE);
                        replyLayout.setEnabled(true);
                        if (proc == 0) {
                            MediaPlayer.create(ReplyPostActivity.this, R.raw.send).start();
                            try {
                                if (gemCheckBox.isChecked()) {
                                    // The local count drops by one and is floored at zero; for
                                    // example, 0 becomes -1 and is stored as 0.
                                    int likesLeft = PrefsHelper.getInteger("available_likes_count", 0) - 1;
                                    PrefsHelper.putInteger("available_likes_count", likesLeft < 0 ? 0 : likesLeft);
                                }
                            } catch (Exception e) {
                            }
                            // Gift path: a back result from the message dialog either opens the
                            // follow list (finish extra) or shows the interstitial; any other
                            // result skips the ad, and all non-finish paths return reply ok with
                            // room_id.
                            if (giftCheckBox.isChecked()) {
                                purchaseManager.showMessageDialog(roomData.getNickname(), roomData.getReplyUserId(), (result, detail) -> {
                                    Intent intent;
                                    if (result.equals("back")) {
                                        if (finishOnSend) {
                                            finish();
                                            // Opens the follow list with kind 1 and the ad flag,
                                            // clearing the activities above it.
                                            Intent intent2 = new Intent(ReplyPostActivity.this, FollowListActivity.class);
                                            intent2.putExtra("kind", 1);
                                            intent2.putExtra("ad", true);
                                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent2);
                                            return;
                                        }
                                        if (interstitialAd != null) {
                                            interstitialAd.show(ReplyPostActivity.this);
                                        }
                                        intent = new Intent();
                                    } else {
                                        intent = new Intent();
                                    }
                                    intent.putExtra("reply", "ok");
                                    intent.putExtra("room_id", roomData.getUserId());
                                    // RESULT_OK with reply ok and the room id is the data a caller
                                    // receives after a successful send.
                                    setResult(RESULT_OK, intent);
                                    finish();
                                });
                            } else {
                                // Without a gift, the same exits follow once the notice is
                                // dismissed.
                                dialogHelper.showNoticeWithDismiss(localizer.localize("You sent a voice message"), (which, extra) -> {
                                    if (finishOnSend) {
                                        finish();
                                        Intent intent = new Intent(ReplyPostActivity.this, FollowListActivity.class);
                                        intent.putExtra("kind", 1);
                                        intent.putExtra("ad", true);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        return;
                                    }
                                    if (interstitialAd != null) {
                                        interstitialAd.show(ReplyPostActivity.this);
                                    }
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("reply", "ok");
                                    resultIntent.putExtra("room_id", roomData.getUserId());
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                });
                            }
                        } else {
                            Toast.makeText(ReplyPostActivity.this, localizer.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressLayout.setVisibility(View.GONE);
                        replyLayout.setEnabled(true);
                        Toast.makeText(ReplyPostActivity.this, localizer.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each kind, any missing permission requests the whole set and returns; the action runs
     * only when all are granted. Of the three codes, only the record code is resumed in
     * onRequestPermissionsResult.
     */
    public void requestPermissionFor(int type) {
        if (type == recordRequestCode) {
            for (String permission: recordPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, recordPermissions, recordRequestCode);
                    return;
                }
            }

            toggleRecording();
        } else if (type == cameraRequestCode) {
            for (String permission: cameraPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, cameraPermissions, cameraRequestCode);
                    return;
                }
            }

            launchCamera();
        } else if (type == galleryRequestCode) {
            for (String permission: storagePermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, storagePermissions, galleryRequestCode);
                    return;
                }
            }

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // Result code 2 marks a gallery pick in onActivityResult.
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Offers Camera or Choose From Gallery; the tapped label is compared with the localized
     * gallery text, so any other item means camera.
     */
    public void showPhotoPicker() {
        Toast.makeText(this, localizer.localize("Add photo"), Toast.LENGTH_SHORT).show();
        final CharSequence[] items = new CharSequence[]{
                localizer.localize("Camera"),
                localizer.localize("Choose From Gallery")
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(localizer.localize("Choose From Gallery"))) {
                    requestPermissionFor(galleryRequestCode);
                } else {
                    requestPermissionFor(cameraRequestCode);
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and codes other than 1 (camera) and 2 (gallery), such as 1234 from
        // the app settings page, reach only the super call.
        if (resultCode != RESULT_OK) {
        } else if (requestCode != 1 && requestCode != 2) {
        } else {
            try {
                if (requestCode == 2) {
                    // Gallery picks use JoinActivity's helper rather than getPathFromUri.
                    imagePath = JoinActivity.getFilePathFromUri(this, data.getData());
                } else if (requestCode == 1) {
                    imagePath = cameraFilePath;
                }
                if (imagePath != null) {
                    // Decoded downsampled, then turned upright by its EXIF rotation before being
                    // shown and encoded.
                    Bitmap sourceBitmap = imageUtil.decodeSampledBitmap(imagePath);
                    int rotation = imageUtil.getExifRotation(imagePath);
                    bitmap = imageUtil.rotateBitmap(sourceBitmap, rotation);

                    long timeNow = System.currentTimeMillis();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    // Named like the recording: user id, dash, 14-digit timestamp, but ending in
                    // .jpg.
                    imageFileName = PrefsHelper.getInteger("user_id", 0) + "-" + sdf.format(timeNow) + ".jpg";

                    // Cleared first; with a null bitmap, uploadPost skips the image parts anyway.
                    imageBytes = null;
                    if (bitmap != null) {
                        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                        // Quality 100; these bytes, not the file, are what uploadPost sends.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        imageBytes = baos.toByteArray();
                    }
                    postImageView.setImageBitmap(bitmap);
                }
            } catch (Exception unused) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // In ad mode system back is ignored; the toolbar Up button is the way out and shows the
        // interstitial first.
        if (!adMode) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // The record button always passes through the permission check, which ends in
        // toggleRecording once the microphone is granted.
        if (view == startRecButton) {
            requestPermissionFor(recordRequestCode);
        } else if (view == postImageView) {
            showPhotoPicker();
        } else if (view == resetImageView) {
            resetRecording();
        } else if (view == replyLayout) {
            // Disabling replyLayout blocks a second send while a request runs; the response
            // handlers re-enable it.
            if (isRecorded) {
                progressLayout.setVisibility(View.VISIBLE);
                replyLayout.setEnabled(false);
                if (gemCheckBox.isChecked()) {
                    checkLikeBalance();
                } else {
                    uploadPost();
                }
            } else {
                Toast.makeText(this, localizer.localize("Please record first"), Toast.LENGTH_SHORT).show();
            }
        } else if (view == vipTextView && !subscriptionManager.isSubscribed()) {
            subscriptionManager.showSubscribeDialog((result, detail) -> {
                if (result.equals("ok")) {
                    vipTextView.setText(localizer.localize("VIP"));
                    vipTextView.setEnabled(false);
                }
            });
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Back to the ready-to-play state; the posted message releases the finished player, and
        // refreshControls redraws the play icon.
        recordState = 3;

        recordProgressBar.setProgress(0);

        playbackHandler.sendEmptyMessageDelayed(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a running recorder or player so that neither outlives the activity.
        if (recordState == 1) {
            pauseRecording();
        } else if (recordState == 2) {
            stopPlayback();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            // In ad mode the interstitial, if one was loaded, is shown before leaving.
            if (adMode && interstitialAd != null) {
                interstitialAd.show(this);
            }
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denial returns without recording; when the system will no longer show its prompt, a
        // dialog offers this app's settings page instead.
        if (requestCode == recordRequestCode && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        dialogHelper.showConfirm(localizer.localize("Turn on the microphone"), localizer.localize("Cancel"), localizer.localize("Ok"), (result, extra) -> {
                            if (result == 1) {
                                // Opens this package's details page; onActivityResult ignores the
                                // 1234 result.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:com.syrodex.voicepingpong2"));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivityForResult(intent, 1234);
                                return;
                            }
                        });
                    }
                    return;
                }
            }
            // Every requested permission is granted, so the tap that asked for them continues.
            toggleRecording();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}

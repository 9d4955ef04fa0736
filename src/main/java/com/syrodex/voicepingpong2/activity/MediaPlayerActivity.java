/*
 * Plays one cached voice recording passed in through the launching intent, shows its author,
 * picture and social icons, and lets the viewer like, dislike, reply to, report, block or delete
 * it. onCreate reads the extras, wires the views, marks an unread record as read on the server and
 * calls preparePlayer, which loads the file and starts playback through togglePlayback. The state
 * field (idle, playing, paused) is shared by togglePlayback, onPause, onCompletion and
 * finishWithResult, and progressHandler polls the player every 10 ms to move the seek bar. Each
 * server call clears and refills the shared requestParams list, and most success paths end the
 * activity with RESULT_OK.
 */
package com.syrodex.voicepingpong2.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.syrodex.voicepingpong2.R;
import com.chibde.visualizer.BarVisualizer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import de.hdodenhof.circleimageview.CircleImageView;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import api.AdManager;
import api.ApiCallback;
import api.ResultCallback;
import api.ServerApi;

import config.ApiConfig;

import app.model.UserProfile;
import app.model.VoiceMessage;

import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Every clickable view is routed through the single onClick below, and the OnCompletionListener
 * role makes onCompletion fire when the recording ends, which unlocks reply and seeking.
 */
public class MediaPlayerActivity extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    String[] permissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * Matched against the request code in onRequestPermissionsResult; a grant with this code
     * starts playback there.
     */
    int permissionRequestCode = 1;

    private SeekBar seekBar;
    private MediaPlayer player;
    private AudioManager audioManager;
    private TextView maxPointTv, minPointTv, nicknameTv;
    private ImageButton startBtn, reportBtn, removeBtn;
    private String fileName;
    private ServerApi apiClient;
    private ArrayList<NameValuePair> requestParams;
    private UserProfile room;
    private ImageView likeIv, dislikeIv, closeIv, recordImg, instagramIv, tiktokIv, twitterIv, facebookIv, giftIv;
    private CircleImageView profileImgIv;
    private LinearLayout likeDislikeLl, replyLl, replyBtnLl , progressLl;
    private VoiceMessage record;
    private DialogHelper dialogHelper;
    private BarVisualizer visualizer;
    private TextView replyTv;
    private InterstitialAd interstitialAd;
    private LocalizedStrings localizer;
    private AdManager adManager;
    private AdView adView;

    /**
     * The three playback states used by the state field; onCompletion and finishWithResult both
     * return the activity to idle.
     */
    private int STATE_IDLE = 0;
    private int STATE_PLAYING = 1;
    private int STATE_PAUSED = 2;

    private int state = STATE_IDLE;
    /**
     * Set to true only by onCompletion; onStopTrackingTouch seeks the player only once this is
     * true.
     */
    private boolean completed = false;
    /**
     * Received from the caller and sent back unchanged in the result intent from finishWithResult
     * and the close button.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Requires the launching intent to carry extras; record, room_data, filename and position
        // are all read without null checks, so a missing record fails on first use below.
        room = (UserProfile) extras.getSerializable("room_data");
        record = (VoiceMessage) extras.getSerializable("record");
        fileName = extras.getString("filename");
        position = extras.getInt("position");
        adManager = AdManager.getInstance();
        AdManager.loadBannerAd(this);
        localizer = new LocalizedStrings(this);
        PrefsHelper.getInstance(this);
        // The completion listener is empty, so the banner request below does not wait for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {

            }
        });

        progressLl = findViewById(R.id.callback_progress_ll);
        adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        recordImg = findViewById(R.id.record_img_iv);
        recordImg.setOnClickListener(this);

        instagramIv = findViewById(R.id.popup_instagram_iv);
        twitterIv = findViewById(R.id.popup_twitter_iv);
        facebookIv = findViewById(R.id.popup_facebook_iv);
        tiktokIv = findViewById(R.id.popup_tiktok_iv);
        // Each social icon is shown only when its id is a non-empty string; a null id would throw
        // here because equals is called on it.
        if (!record.getInstagramId().equals("")) {
            //is having instagram id
            instagramIv.setVisibility(View.VISIBLE);
        } else {
            instagramIv.setVisibility(View.GONE);
        }
        if (!record.getTwitterId().equals("")) {
            //is having twitter id
            twitterIv.setVisibility(View.VISIBLE);
        } else {
            twitterIv.setVisibility(View.GONE);
        }
        if (!record.getFacebookId().equals("")) {
            //is having facebook id
            facebookIv.setVisibility(View.VISIBLE);
        } else {
            facebookIv.setVisibility(View.GONE);
        }
        if (!record.getTiktokId().equals("")) {
            //is having tiktok id
            tiktokIv.setVisibility(View.VISIBLE);
        } else {
            tiktokIv.setVisibility(View.GONE);
        }

        interstitialAd = ApiConfig.interstitialAd;
        PrefsHelper.getBoolean("is_show_ad", false);
        // The progress overlay starts hidden; nothing in this activity shows it again.
        progressLl.setVisibility(View.GONE);

        visualizer = findViewById(R.id.visualizer);
        visualizer.setColor(ContextCompat.getColor(this, R.color.app_color));
        visualizer.setDensity(40);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        apiClient = new ServerApi(this);
        requestParams = new ArrayList<>();
        dialogHelper = new DialogHelper(this);
        likeDislikeLl = findViewById(R.id.like_dislike_ll);
        reportBtn = findViewById(R.id.report_btn);
        replyBtnLl = findViewById(R.id.reply_btn_ll);
        replyTv = findViewById(R.id.reply_tv);
        replyLl = findViewById(R.id.reply_ll);
        giftIv = findViewById(R.id.gifft_iv);

        removeBtn = findViewById(R.id.remove_btn);
        removeBtn.setOnClickListener(this);

        replyBtnLl.setOnClickListener(this);
        replyTv.setText(localizer.localize("Reply"));
        // Reply starts disabled and greyed out, and only onCompletion enables it and turns it
        // white, so the viewer must hear the recording to the end before replying.
        replyBtnLl.setEnabled(false);
        replyTv.setTextColor(getResources().getColor(R.color.overlay_white));
        giftIv.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.overlay_white)));

        closeIv = findViewById(R.id.popup_close_iv);
        closeIv.setOnClickListener(this);
        reportBtn.setOnClickListener(this);
        likeIv = findViewById(R.id.like_iv);
        dislikeIv = findViewById(R.id.dislike_iv);
        likeIv.setOnClickListener(this);
        dislikeIv.setOnClickListener(this);
        seekBar = findViewById(R.id.playProgressBar);
        maxPointTv = findViewById(R.id.playMaxPoint);
        minPointTv = findViewById(R.id.playMinPoint);
        startBtn = findViewById(R.id.startBtn);
        nicknameTv = findViewById(R.id.popup_nickname_tv);
        profileImgIv = findViewById(R.id.popup_profile_img_iv);
        profileImgIv.setOnClickListener(this);
        // The try block lets a failure while setting the name or loading the picture be logged
        // without stopping onCreate; the literal string "null" marks a record with no profile
        // picture, which gets the placeholder person icon.
        try {
            nicknameTv.setText(record.getNickname());
            if(!record.getProfileImage().equals("null")){
                Glide.with(this).load(ApiConfig.BASE_URL +"/profile/"+ record.getProfileImage()).into(profileImgIv);
            } else {
                profileImgIv.setImageDrawable(null);
                profileImgIv.setBackground(getDrawable(R.drawable.ic_baseline_person_24));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only an unread record (read flag 0) is reported to the server; the callback sets the
        // flag to 1 so the record returned to the caller reflects it.
        if (record.getReadFlag() == 0) {
            refreshRecordInfo();
        }

        // preparePlayer begins playback at once, so this runs before the like and dislike controls
        // below are configured.
        preparePlayer();
        // A viewer who is not the author sees the like and dislike row; if the record already has
        // a like status of 1 or 0 both buttons are disabled, while the author gets both icons
        // hidden.
        if (record.getUserId() != PrefsHelper.getInteger("user_id", 0)) {
            likeDislikeLl.setVisibility(View.VISIBLE);
            if (record.getLikeStatus() == 1 || record.getLikeStatus() == 0) {
                likeIv.setEnabled(false);
                dislikeIv.setEnabled(false);
            }
        } else {
            likeIv.setVisibility(View.INVISIBLE);
            dislikeIv.setVisibility(View.INVISIBLE);
        }

        // The thumbnail URL is the record's file host plus its image path; the string "null" means
        // there is no image.
        if (!record.getRecordImagePath().equals("null")) {
            recordImg.setVisibility(View.VISIBLE);
            Glide.with(this).load(record.getFileHost() + record.getRecordImagePath()).into(recordImg);
        } else {
            recordImg.setVisibility(View.INVISIBLE);
        }

        startBtn.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                MediaPlayerActivity.this.seekBar.setProgress(progress);
                seekBar.setProgress(progress);

                // Progress is in milliseconds because the bar's max is the duration in
                // milliseconds; for example 75500 gives 75 seconds, so min 1 and sec 15, shown as
                // "01:15". Minutes are not wrapped into hours, so 3725000 shows "62:05".
                int pointTime = progress / 1000;
                int min = pointTime / 60;
                int sec = pointTime % 60;
                String sec2 = "";
                String minPoint = "";
                if (min < 10)
                    minPoint = "0" + min + ":";
                else
                    minPoint = min + ":";
                if (sec < 10)
                    sec2 = "0" + sec;
                else
                    sec2 = String.valueOf(sec);

                minPointTv.setText(minPoint + sec2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking applies only after the recording has once completed; before that a drag
                // changes only the bar and label, and while playing the next progressHandler tick
                // sets the bar back to the player position.
                if (completed) {
                    if (player != null) {
                        player.seekTo(MediaPlayerActivity.this.seekBar.getProgress());
                    }
                }
            }
        });
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys change the music stream with the system volume panel shown, and the
        // event is still handed to the superclass afterwards.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void preparePlayer() {
        // The player is created once and reset on later calls so it can take a new data source.
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        player.setOnCompletionListener(this);

        try {
            // The recording is read from the temp folder in the cache directory; the same path is
            // passed to the reply screen in onClick.
            File file = new File(getCacheDir() + "/temp/" + fileName);
            FileInputStream fis = new FileInputStream(file);
            FileDescriptor fd = fis.getFD();
            player.setDataSource(fd);
            // prepare runs synchronously on the calling thread, and the input stream is closed
            // only after it returns.
            player.prepare();
            fis.close();
            // The bar's max is set to the duration in milliseconds so its progress shares units
            // with getCurrentPosition and seekTo.
            int duration = player.getDuration();
            seekBar.setMax(duration);

            int min = (duration / 1000) / 60;
            int sec = (duration / 1000) % 60;
            String sec2 = "";
            String minPoint = "";
            if (min < 10)
                minPoint = "0" + min + ":";
            else
                minPoint = min + ":";
            if (sec < 10)
                sec2 = "0" + sec;
            else
                sec2 = String.valueOf(sec);
            maxPointTv.setText(minPoint + sec2);
            minPointTv.setText("00:00");
            seekBar.setProgress(0);
            // With the state still idle this starts playback; any exception while loading is
            // swallowed, leaving the state idle and the labels unset.
            togglePlayback();
        } catch (Exception ex) {
        }
    }

    /**
     * Moves the state machine one step: idle or paused goes to playing and starts the player,
     * playing goes to paused and pauses it, each time swapping the button icon.
     */
    private void togglePlayback() {
        if (state == STATE_IDLE){
            state = STATE_PLAYING;
            startBtn.setBackground(getResources().getDrawable(R.drawable.ic_baseline_pause_24));
            startPlayback();
            resetProgressIfIdle();

            // The reply row is shown only to someone other than the record's author, and only on
            // the first start from idle.
            if (record.getUserId() == PrefsHelper.getInteger("user_id", 0)) {
                replyLl.setVisibility(View.GONE);
            } else {
                replyLl.setVisibility(View.VISIBLE);
            }
        } else if (state == STATE_PAUSED) {
            state = STATE_PLAYING;
            startBtn.setBackground(getResources().getDrawable(R.drawable.ic_baseline_pause_24));
            startPlayback();
            resetProgressIfIdle();
        } else if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
            startBtn.setBackground(getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
            // Pausing gives a viewer who is not the author and has not voted yet (like status -1)
            // enabled like and dislike buttons.
            if (record.getUserId() != PrefsHelper.getInteger("user_id", 0)) {
                likeDislikeLl.setVisibility(View.VISIBLE);
                if (record.getLikeStatus() == -1) {
                    likeIv.setVisibility(View.VISIBLE);
                    likeIv.setEnabled(true);
                    dislikeIv.setVisibility(View.VISIBLE);
                    dislikeIv.setEnabled(true);
                }
            }
            pausePlayback();
            resetProgressIfIdle();
        }
    }

    /**
     * Starts or resumes the player, attaches the visualizer and begins progress polling; any
     * exception is swallowed.
     */
    private void startPlayback() {
        try {
            player.start();

            // the visualizer is only attached when audio recording is permitted
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            // Any existing visualizer is released before attaching to the player's audio session,
            // so resuming several times does not leave an earlier one attached.
            if (permissionCheck != PackageManager.PERMISSION_DENIED) {
                if (visualizer.getVisualizer() != null) {
                    visualizer.release();
                }

                visualizer.setPlayer(player.getAudioSessionId());
            }
            // The first poll fires after 10 ms; progressHandler then keeps rescheduling itself
            // while the player is playing.
            progressHandler.sendEmptyMessageDelayed(0, 10);
        } catch (Exception ex) {
        }
    }

    private void pausePlayback() {
        if (player != null) {
            player.pause();
            // A zero-delay message makes progressHandler see a paused player and not reschedule,
            // which ends the polling loop.
            progressHandler.sendEmptyMessageDelayed(0, 0);
        }
    }

    private void stopPlayback() {
        // Assumes the player is not null; finishWithResult calls this only while playing or
        // paused.
        player.stop();
        progressHandler.sendEmptyMessageDelayed(0, 0);
    }

    private void resetProgressIfIdle() {
        if (state == STATE_IDLE) {
            seekBar.setProgress(0);
        }
    }

    /**
     * Nulling the field makes progressHandler return at once and stops onDestroy from releasing
     * the player a second time.
     */
    private void releasePlayer() {
        player.release();
        player = null;
        seekBar.setProgress(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases a player still held when the activity ends, for example after completion or
        // after closing through the close icon.
        if (player != null) {
            releasePlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an active playback is paused; returning to the activity does not resume it, so the
        // user must press the button again.
        if (state == STATE_PLAYING) {
            state = STATE_PAUSED;
            startBtn.setBackground(getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
            pausePlayback();
        }
    }

    private void finishWithResult() {
        // The player is stopped and released here only while a session is active. After completion
        // the state is already IDLE, this block is skipped and onDestroy releases the player.
        if(state == STATE_PLAYING || state == STATE_PAUSED){
            state = STATE_IDLE;
            stopPlayback();
            releasePlayer();
            resetProgressIfIdle();
        }

        // The result carries the record, with any updated read flag and like status, its position
        // and the room id, plus an "ok" marker.
        Intent intent = new Intent();
        intent.putExtra("ok", "ok");
        intent.putExtra("record", record);
        intent.putExtra("position", position);
        intent.putExtra("room_id", room.getUserId());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Sends only the record id; the read flag is set to 1 locally on any response, without looking
     * at its content.
     */
    private void refreshRecordInfo() {
        requestParams.clear();
        requestParams.add(new BasicNameValuePair("record_id", String.valueOf(record.getMessageId())));
        apiClient.readRecord(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                record.setReadFlag(1);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishWithResult so the player is stopped and the result intent is set
        // before finishing.
        finishWithResult();
    }

    @Override
    public void onClick(View v) {
        if (v == startBtn) {
            togglePlayback();
        }else if (v == replyBtnLl) {
            // Reply is enabled only after completion, when the state is idle, so this toggle
            // starts the recording again before the reply screen opens; onPause then pauses it as
            // the new screen covers this one. Request code 2222 is handled in onActivityResult.
            togglePlayback();
            Intent replyIntent = new Intent(this, ReplyPostActivity.class);
            replyIntent.putExtra("roomData", room);
            replyIntent.putExtra("filePath", getCacheDir() + "/temp/" + fileName);
            startActivityForResult(replyIntent, 2222);
        } else if (v == reportBtn) {
            // The dialog's main result picks the action: 1 reports, with the sub result sent as
            // the report number, 0 blocks, and any other value does nothing.
            dialogHelper.showReportDialog(room.getNickname(), new ResultCallback() {
                @Override
                public void onResult(int mainResult, int subResult) {
                    if (mainResult == 1) {
                        requestParams.clear();
                        requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                        // The reported user is the room's reply user id, not the record's author
                        // id.
                        requestParams.add(new BasicNameValuePair("report_user_id", String.valueOf(room.getReplyUserId())));
                        requestParams.add(new BasicNameValuePair("report_no", String.valueOf(subResult)));
                        requestParams.add(new BasicNameValuePair("report_recording_id", String.valueOf(record.getMessageId())));
                        apiClient.reportRoom(requestParams, new ApiCallback() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    final Intent data = new Intent();
                                    // The result intent is empty, so the caller gets RESULT_OK
                                    // with no record, position or room id.
                                    setResult(Activity.RESULT_OK, data);
                                    finish();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else if (mainResult == 0) {
                        requestParams.clear();
                        requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                        requestParams.add(new BasicNameValuePair("block_user_id", String.valueOf(room.getReplyUserId())));
                        requestParams.add(new BasicNameValuePair("room_id", String.valueOf(room.getUserId())));
                        apiClient.blockRoom(requestParams, new ApiCallback() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    Toast.makeText(MediaPlayerActivity.this, localizer.localize("Successfully blocked."), Toast.LENGTH_SHORT).show();
                                    final Intent data = new Intent();
                                    setResult(Activity.RESULT_OK, data);
                                    finish();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        } else if (v == closeIv) {
            // Same result extras as finishWithResult, but the player is left for onDestroy to
            // release.
            Intent intent = new Intent();
            intent.putExtra("ok", "ok");
            intent.putExtra("record", record);
            intent.putExtra("position", position);
            intent.putExtra("room_id", room.getUserId());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (v == likeIv) {
            // The app-colour tint is immediate feedback; the response callback turns it grey,
            // disables both buttons and stores like status 1.
            likeIv.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.app_color)));
            requestParams.clear();
            requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
            requestParams.add(new BasicNameValuePair("like_user_id", String.valueOf(room.getReplyUserId())));
            requestParams.add(new BasicNameValuePair("is_like", "1"));
            requestParams.add(new BasicNameValuePair("record_id", String.valueOf(record.getMessageId())));
            apiClient.likeRecord(requestParams, new ApiCallback() {
                @Override
                public void onResponse(String response) {
                    likeIv.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
                    likeIv.setEnabled(false);
                    dislikeIv.setEnabled(false);
                    record.setLikeStatus(1);
                }
            });
        } else if (v == dislikeIv) {
            // Mirrors the like branch with is_like "0", storing like status 0 on response.
            dislikeIv.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.app_color)));
            requestParams.clear();
            requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
            requestParams.add(new BasicNameValuePair("like_user_id", String.valueOf(room.getReplyUserId())));
            requestParams.add(new BasicNameValuePair("is_like", "0"));
            requestParams.add(new BasicNameValuePair("record_id", String.valueOf(record.getMessageId())));
            apiClient.likeRecord(requestParams, new ApiCallback() {
                @Override
                public void onResponse(String response) {
                    dislikeIv.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
                    likeIv.setEnabled(false);
                    dislikeIv.setEnabled(false);
                    record.setLikeStatus(0);
                }
            });
        } else if (v == profileImgIv) {
            // Request code 9999 is not handled in onActivityResult, so whatever the profile screen
            // returns is ignored here.
            Intent profileIntent = new Intent(this, ProfileActivity.class);
            profileIntent.putExtra("roomData", room);
            profileIntent.putExtra("user_id", record.getUserId());
            startActivityForResult(profileIntent, 9999);
        } else if (v == removeBtn) {
            showDeleteDialog(room);
        } else if (v == recordImg) {
            //show full screen image
            String replaced = record.getRecordImagePath().replace("_t.png", ".png");
            dialogHelper.showImageDialog(record.getFileHost() + replaced, AdManager.getBannerView());
        }
    }

    /**
     * Builds a confirm dialog from a custom layout; OK cancels the dialog and then deletes the
     * room, while Cancel or a tap on the outer layout only closes it.
     */
    private void showDeleteDialog(UserProfile data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.custom_toast_to_dialog, null);
        TextView titleTv = dialogLayout.findViewById(R.id.noti_title_tv);
        LinearLayout customDialogLl = dialogLayout.findViewById(R.id.custom_dialog_ll);
        LinearLayout btnLl = dialogLayout.findViewById(R.id.btn_ll);
        Button okBtn = dialogLayout.findViewById(R.id.dialog_ok_btn);
        Button cancelBtn = dialogLayout.findViewById(R.id.dialog_cancel_btn);
        TextView contentTxt = dialogLayout.findViewById(R.id.dialog_content_tv);
        titleTv.setText(localizer.localize("Notice"));
        contentTxt.setText(localizer.localize("Delete Chat?"));
        okBtn.setText(localizer.localize("Ok"));
        cancelBtn.setText(localizer.localize("Cancel"));
        builder.setView(dialogLayout);
        AlertDialog dialog = builder.create();
        // The button row and Cancel button are made visible explicitly for this confirm use of the
        // layout.
        btnLl.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);
        dialog.setCancelable(true);
        customDialogLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                deleteRoom(data);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Finishes only when the JSON response has proc equal to 0, returning just the room id; any
     * other proc leaves the activity open with no message, and a parse error is only logged.
     */
    private void deleteRoom(UserProfile data) {
        requestParams.clear();
        requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        requestParams.add(new BasicNameValuePair("room_id", String.valueOf(data.getUserId())));
        apiClient.deleteRoom(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    int proc = result.getInt("proc");
                    if (proc == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("room_id", data.getUserId());
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply result that contains a "reply" extra ends this activity, passing
        // on the room id the reply screen returned; data is assumed not null here.
        if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("reply")) {
                Intent intent = new Intent();
                intent.putExtra("room_id", data.getExtras().getInt("room_id"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs when the recording ends: reply is enabled and turned white, seeking is unlocked through
     * completed, the state returns to idle and the button shows play again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        replyBtnLl.setEnabled(true);
        replyTv.setTextColor(getResources().getColor(R.color.white));
        giftIv.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
        completed = true;
        state = STATE_IDLE;
        startBtn.setBackground(getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
        // The zero-delay message lets progressHandler see the stopped player and end polling;
        // resetProgressIfIdle then puts the bar back to 0 because the state is already idle.
        progressHandler.sendEmptyMessageDelayed(0, 0);
        resetProgressIfIdle();
        // As on pause, a viewer who is not the author and has not voted yet (like status -1) gets
        // the like and dislike buttons enabled.
        if (record.getUserId() != PrefsHelper.getInteger("user_id", 0)) {
            likeDislikeLl.setVisibility(View.VISIBLE);
            if (record.getLikeStatus() == -1) {
                likeIv.setVisibility(View.VISIBLE);
                likeIv.setEnabled(true);
                dislikeIv.setVisibility(View.VISIBLE);
                dislikeIv.setEnabled(true);
            }
        }
    }

    /**
     * Polling loop for the seek bar: while the player is playing it copies the current position
     * into the bar and posts itself again after 10 ms, and the first message that finds the player
     * not playing ends the loop.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (player == null) return;

            try {
                if(player.isPlaying()){
                    seekBar.setProgress(player.getCurrentPosition());
                    progressHandler.sendEmptyMessageDelayed(0, 10);
                }
            }catch (Exception e){}

        }
    };

    /**
     * Playback is toggled only when this request code returns at least one result and none of them
     * is denied; a single denial returns without starting anything.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0) {
                for(int grantResult : grantResults){
                    if(grantResult == PackageManager.PERMISSION_DENIED){
                        return;
                    }
                }
                togglePlayback();
            }
        }
    }
}

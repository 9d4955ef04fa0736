/*
 * Plays one cached audio file in a dialog, with a seek bar and elapsed and total times, a bar
 * visualizer, and either like and dislike buttons or a "Change" entry, depending on whose bio it
 * is. The constructor wires the views, picks which controls to show by comparing likedUserId with
 * the stored user id, and prepares the MediaPlayer from the cache's temp folder. playState moves
 * from idle to playing, then between playing and paused through togglePlayback, and back to idle
 * on completion or stop. While playing, progressHandler re-posts itself every 100 ms to move the
 * seek bar. onStop releases the player and visualizer and dismisses the dialog.
 */
package app.bio.player;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.activity.IntroduceActivity;
import com.chibde.visualizer.BarVisualizer;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import api.AdConfig;
import api.ApiCallback;
import api.ServerApi;

import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.json.JSONObject;

/**
 * The dialog is its own click and completion listener, and onClick tells the buttons apart by
 * comparing view identity.
 */
public class BioPlayerDialog extends Dialog implements MediaPlayer.OnCompletionListener,
        View.OnClickListener {

    private ServerApi apiClient;
    private String fileName;
    private MediaPlayer player;
    /**
     * playState always holds one of the STATE_ constants. likedUserId is the bio owner's id, both
     * for the layout choice and as like_user_id in requests.
     */
    private int playState, likedUserId;

    private SeekBar progressBar;
    private TextView maxPointView, minPointView;
    private Context context;
    private ImageButton playButton, likeButton, dislikeButton;
    private LinearLayout changeLayout, playLayout, likeLayout, adContainer, progressLayout;
    private BarVisualizer visualizer;
    private TextView changeText;
    private AudioManager audioManager;
    private DialogHelper dialogHelper;
    private ImageView closeButton;
    private AdConfig playbackCallback;
    private LocalizedStrings textProvider;
    private ArrayList<NameValuePair> requestParams;

    String[] permissions = {android.Manifest.permission.RECORD_AUDIO};
    int permissionRequestCode = 1;

    /**
     * A new dialog starts in STATE_IDLE because the int field defaults to 0.
     */
    private static final int STATE_IDLE = 0, STATE_PLAYING = 1, STATE_PAUSED = 2;


    public BioPlayerDialog(Context context, String fileName, int likedUserId,
                           AdView bannerView, AdConfig listener) {
        super(context, R.style.AppThemeNoActionBarBlack);
        this.context = context;
        setContentView(R.layout.bio_player_dialog);
        // Runs before the static PrefsHelper.getInteger reads further down in this constructor.
        PrefsHelper.getInstance(context);
        textProvider = new LocalizedStrings(context);
        this.likedUserId = likedUserId;

        progressLayout = findViewById(R.id.callback_progress_ll);
        progressLayout.setVisibility(View.GONE);


        MobileAds.initialize(this.context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initStatus) {

            }
        });

        playLayout = findViewById(R.id.bio_play_ll);
        playLayout.setOnClickListener(this);
        adContainer = findViewById(R.id.ad_view_ll);

        // If the banner cannot be added, for example because it already has a parent, the error is
        // ignored and the dialog opens without the ad.
        try {
            adContainer.addView(bannerView);
        } catch (Exception ignored) {

        }

        dislikeButton = findViewById(R.id.bio_voice_dislike_ib);
        dislikeButton.setOnClickListener(this);
        likeButton = findViewById(R.id.bio_voice_like_ib);
        likeButton.setOnClickListener(this);

        TextView titleView = findViewById(R.id.bio_voice_title_tv);
        titleView.setText(textProvider.localize("Bio"));

        visualizer = findViewById(R.id.visualizer);
        visualizer.setColor(ContextCompat.getColor(this.context, R.color.app_color));
        visualizer.setDensity(40);

        playButton = findViewById(R.id.bio_play_ib);
        playButton.setOnClickListener(this);

        likeLayout = findViewById(R.id.bio_voice_like_ll);
        closeButton = findViewById(R.id.close_iv);
        closeButton.setOnClickListener(this);

        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.fileName = fileName;
        this.playbackCallback = listener;
        apiClient = new ServerApi(context);
        requestParams = new ArrayList<>();
        dialogHelper = new DialogHelper(this.context);
        progressBar = findViewById(R.id.playProgressBar);
        maxPointView = findViewById(R.id.playMaxPoint);
        minPointView = findViewById(R.id.playMinPoint);
        changeLayout = findViewById(R.id.change_ll);
        changeLayout.setOnClickListener(this);
        changeText = findViewById(R.id.change_tv);
        changeText.setText(textProvider.localize("Change"));

        // The owner sees only "Change" and a viewer sees only like and dislike. With no stored
        // user_id the default 0 is compared instead.
        if (this.likedUserId ==
                PrefsHelper.getInteger("user_id", 0)) {
            changeLayout.setVisibility(View.VISIBLE);
            likeLayout.setVisibility(View.GONE);

        } else {
            changeLayout.setVisibility(View.GONE);
            likeLayout.setVisibility(View.VISIBLE);
        }

        // Must run after progressBar, maxPointView and minPointView are looked up, because it
        // writes the duration and the start time into them.
        prepareAudio();

        // Progress is in milliseconds, the same unit as the player positions. onProgressChanged
        // formats it as mm:ss, so 75300 gives 75 s, which is 1 min 15 s, shown as "01:15". Minutes
        // are not capped at 59.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                progressBar.setProgress(progress);
                seek.setProgress(progress);

                int duration = progress / 1000;
                int minutes = duration / 60;
                int seconds = duration % 60;

                String elapsed = "";

                if (minutes < 10)
                    elapsed = "0";

                elapsed += minutes + ":";

                if (seconds < 10)
                    elapsed += "0" + seconds;
                else
                    elapsed += String.valueOf(seconds);

                minPointView.setText(elapsed);
            }

            public void onStartTrackingTouch(SeekBar seek) {

            }

            // The player seeks only when the thumb is released, so dragging doesn't seek at every
            // step. With no player the drag only moves the bar.
            public void onStopTrackingTouch(SeekBar seek) {
                if (player != null)
                    player.seekTo(progressBar.getProgress());
            }
        });

    }

    /**
     * action is 1 for like and 0 for dislike, as onClick passes it. The shared params list is
     * cleared first so earlier requests leave no entries.
     */
    private void sendLikeStatus(int action) {

        requestParams.clear();
        requestParams.add(new BasicNameValuePair("user_id",
                String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        requestParams.add(new BasicNameValuePair("like_user_id", String.valueOf(likedUserId)));
        requestParams.add(new BasicNameValuePair("is_like", String.valueOf(action)));

        apiClient.likeBio(requestParams, new ApiCallback() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject resp = new JSONObject(response);

                    // A "proc" of 0 closes the dialog. Any other value, or a response that doesn't
                    // parse, leaves it open.
                    if (resp.getInt("proc") == 0)
                        cancel();
                } catch (Exception ignored) {

                }
            }
        });
    }


    /**
     * Each message moves the bar to the current position and, only while playing, schedules the
     * next one 100 ms later. A pause, stop or completion therefore ends the chain at the next
     * message.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (player == null)
                return;
            try {
                if (player.isPlaying()) {
                    progressBar.setProgress(player.getCurrentPosition());
                    progressHandler.sendEmptyMessageDelayed(0, 100);
                }
            } catch (Exception ignored) {

            }
        }
    };

    /**
     * reset() returns an existing player to its idle state so setDataSource can be called again. A
     * new player is created when releasePlayer has set it to null.
     */
    private void prepareAudio() {
        if (player == null)
            player = new MediaPlayer();
        else
            player.reset();

        player.setOnCompletionListener(this);

        String filePath = context.getCacheDir() + "/temp/" + fileName;

        FileInputStream inputStream;

        try {
            inputStream = new FileInputStream(new File(filePath));
            FileDescriptor fd = inputStream.getFD();

            player.setDataSource(fd);
            // The descriptor is only needed during setDataSource, so the stream is closed before
            // prepare().
            inputStream.close();
            player.prepare();

            // Total time uses the same mm:ss format, so 125000 ms gives 2 min 5 s, shown as
            // "02:05". If any step fails, the labels and the bar maximum are left unset.
            int duration = player.getDuration();

            progressBar.setMax(duration);

            String maxPoint = "";
            int minutes = duration / 1000 / 60;
            int seconds = duration / 1000 % 60;

            if (minutes < 10)
                maxPoint += "0" + minutes + ":";
            else
                maxPoint += minutes + ":";

            if (seconds < 10)
                maxPoint += "0" + seconds;
            else
                maxPoint += String.valueOf(seconds);

            maxPointView.setText(maxPoint);
            minPointView.setText("00:00");
            progressBar.setProgress(0);

        } catch (Exception ignored) {

        }
    }

    /**
     * Idle and paused both lead to start and the pause icon, and playing leads to pause and the
     * play icon. The icon always shows the action the next tap will take.
     */
    private void togglePlayback() {

        switch (playState) {
            case STATE_IDLE:
                startPlayback();
                playState = STATE_PLAYING;
                playButton.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_baseline_pause_24));
                break;

            case STATE_PLAYING:
                pausePlayback();
                playState = STATE_PAUSED;
                playButton.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_baseline_play_arrow_24));
                break;

            case STATE_PAUSED:
                startPlayback();
                playState = STATE_PLAYING;
                playButton.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.ic_baseline_pause_24));
                break;
        }

        resetProgressIfIdle();

    }

    private void stopAndDismiss() {

        // The player is stopped only when playState is playing or paused; it and the visualizer
        // are released in any state.
        if (playState == STATE_PLAYING || playState == STATE_PAUSED) {

            // The state is set to idle before stopping so that resetProgressIfIdle zeroes the bar.
            playState = STATE_IDLE;

            stopPlayback();
            releasePlayer();

            resetProgressIfIdle();
        } else if (player != null) {
            releasePlayer();
        }
        // The visualizer is released only if startPlayback attached it to a session.
        if (visualizer.getVisualizer() != null)
            visualizer.release();

        dismiss();
    }

    private void pausePlayback() {
        player.pause();
        // An immediate message lets the handler see that the player is no longer playing, which
        // ends the 100 ms polling chain.
        progressHandler.sendEmptyMessageDelayed(0, 0);
    }

    /**
     * Setting the player to null makes the next prepareAudio build a fresh MediaPlayer instead of
     * resetting a released one.
     */
    private void releasePlayer() {
        player.release();
        player = null;
        progressBar.setProgress(0);
    }

    /**
     * The visualizer is attached only when RECORD_AUDIO is not denied. Any earlier attachment is
     * released first so it follows the current audio session. Polling then starts 100 ms later.
     */
    private void startPlayback() {
        try {
            player.start();

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_DENIED) {
                if (visualizer.getVisualizer() != null) {
                    visualizer.release();
                }
                visualizer.setPlayer(player.getAudioSessionId());
            }

            progressHandler.sendEmptyMessageDelayed(0, 100);

        } catch (Exception ignored) {

        }
    }

    /**
     * Public entry for callers outside the dialog. It does nothing unless playback is running, and
     * it keeps the state, icon and player in step.
     */
    public void pauseIfPlaying() {
        if (playState == STATE_PLAYING) {
            playState = STATE_PAUSED;
            playButton.setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.ic_baseline_play_arrow_24));
            pausePlayback();
        }
    }

    private void stopPlayback() {
        player.stop();
        progressHandler.sendEmptyMessageDelayed(0, 0);
    }

    private void resetProgressIfIdle() {
        if (playState == STATE_IDLE)
            progressBar.setProgress(0);
    }

    @Override
    public void onClick(View v) {

        if (v == changeLayout) {
            cancel();
            Intent intent = new Intent(context, IntroduceActivity.class);
            // The activity is started with "where" set to 1 after the dialog is cancelled.
            intent.putExtra("where", 1);
            context.startActivity(intent);
        } else if (v == playButton) {
            togglePlayback();
        } else if (v == closeButton || v == playLayout) {
            cancel();
        } else if (v == likeButton) {
            sendLikeStatus(1);
        } else if (v == dislikeButton) {
            sendLikeStatus(0);
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After completion the player stays prepared, so the next toggle calls start() again,
        // which plays from the beginning, and the bar is reset to 0 here.
        playState = STATE_IDLE;
        playButton.setImageDrawable(context.getResources()
                .getDrawable(R.drawable.ic_baseline_play_arrow_24));
        progressHandler.sendEmptyMessageDelayed(0, 0);
        resetProgressIfIdle();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys change the music stream with the system volume UI shown, and then
                // the event still goes to the default handling.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Stopping the dialog always ends playback and frees the player. Removing the banner from
        // the container lets the same AdView be added to another parent later.
        stopAndDismiss();
        adContainer.removeAllViews();
    }

}

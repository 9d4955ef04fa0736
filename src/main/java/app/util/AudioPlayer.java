package app.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.syrodex.voicepingpong2.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Plays files from cacheDir/temp, reflecting progress in an optional seek bar and icon;
 * togglePlayPause cycles states 0, 1, 2.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {
    private Context context;
    private MediaPlayer player;
    private SeekBar seekBar;
    private ImageView iconView;
    private int state = 0; //0: stop 1: play 2: pause
    private String fileName;

    public AudioPlayer(Context context, SeekBar seekBar, ImageView iconView) {
        this.context = context;
        this.seekBar = seekBar;
        this.iconView = iconView;
    }

    /**
     * Updates the bar every 10 ms while playing; once the player is paused or stopped a message
     * does nothing, ending the loop.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(player == null) return;
            try {
                if (player.isPlaying()) {
                    seekBar.setProgress(player.getCurrentPosition());
                    progressHandler.sendEmptyMessageDelayed(0, 10);
                }
            } catch (Exception e) {

            }

        }
    };

    private void resetProgress() {
        // The bar is zeroed only in the stopped state, so pausing keeps its position.
        if (state == 0) {
            ProgressBar bar = seekBar;
            if (bar != null) {
                bar.setProgress(0);
            }
        }
    }

    private void play() {
        try {
            player.start();
            if (seekBar != null) this.progressHandler.sendEmptyMessageDelayed(0, 10);
            if (iconView != null)
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
        } catch (Exception e) {

        }
    }

    public void load(String filename) {
        fileName = filename;
        // One MediaPlayer is reused; reset returns it to idle so a new data source can be set.
        if (player == null) {
            player = new MediaPlayer();
        } else {
            this.player.reset();
            // The new file starts from the stopped state, whatever the last one was doing.
            this.state = 0;
        }

        this.player.setOnCompletionListener(this);
        try {
            // Any failure to open or prepare is swallowed and playback does not start.
            FileInputStream inputStream = new FileInputStream(new File(context.getCacheDir() + "/temp/" + fileName));
            FileDescriptor fd = inputStream.getFD();
            player.setDataSource(fd);
            inputStream.close();
            player.prepare();
            if (seekBar != null) {
                // The bar's range is the duration in milliseconds, matching getCurrentPosition.
                int progressMaxValue = player.getDuration();
                seekBar.setMax(progressMaxValue);
                seekBar.setProgress(0);
            }

            //Immediately start playing
            this.togglePlayPause();
        } catch (Exception e) {

        }
    }

    public void togglePlayPause() {
        switch(this.state) {
            case 0: //Stop and start playing.
                this.state = 1;
                play();
                break;
            case 1: //Playing and pause.
                this.state = 2;
                pause();
                break;
            case 2: //Pause and restart.
                this.state = 1;
                play();
                break;
            default:
                return;
        }
        resetProgress();
    }

    public void pause() {
        if(player != null) player.pause();
        if(seekBar != null) progressHandler.sendEmptyMessageDelayed(0, 0);
        if(iconView != null) iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_volume_2));
    }

    /**
     * State becomes 0 only when a player exists; the catch also covers stopping a player in a
     * state that rejects stop. The stopped player is prepared again, so the next toggle plays the
     * file from the start.
     */
    public void stop() {
        try {
            if (player != null) {
                player.stop();
                this.state = 0;
                resetProgress();
                player.prepare();
            }
            if (seekBar != null) {
                progressHandler.sendEmptyMessageDelayed(0, 0);
            }
            if (iconView != null)
                iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_volume_2));
        } catch (Exception e) {

        }
    }

    /** Frees the player once the helper is done with; a later load makes a new one. */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        state = 0;
    }

    // when the current audio streaming is finished go to stop state
    @Override
    public void onCompletion(MediaPlayer mp) {
        // State 0 lets the next toggle restart from the beginning and lets resetProgress zero the
        // bar.
        this.state = 0;
        resetProgress();
        if(seekBar != null) progressHandler.sendEmptyMessageDelayed(0, 0);
        if(iconView != null) iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_volume_2));
    }
}

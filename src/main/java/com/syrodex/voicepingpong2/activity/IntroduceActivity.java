/*
 * Records a voice introduction of up to one minute, lets the user play it back, and uploads it as
 * a multipart form to the server. A single integer state drives the record button: 0 idle, 1
 * recording, 2 playing, 3 recorded and stopped. Clicks go through handleRecordButton, which
 * changes the state, starts or stops the recorder or MediaPlayer, and then calls updateButtonState
 * to redraw the controls. Two main-thread Handlers poll every 100 ms, one for recording time and
 * one for playback position, and both feed the same seek bar. The screen's behaviour for back, up
 * and after a successful upload depends on the "where" extra read at creation.
 */
package com.syrodex.voicepingpong2.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrodex.voicepingpong2.R;
import com.chibde.visualizer.BarVisualizer;
import com.visualizer.amplitude.AudioRecordView;

import api.ApiCallback;
import api.ServerApi;
import app.util.VoiceRecorder;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import config.ApiConfig;

import java.io.File;

import org.json.JSONObject;

import org.apache.http.entity.mime.MultipartEntity;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class IntroduceActivity extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    private ImageView resetImage;
    private TextView introduceTitle, recordTitle, sendText, timeText;
    private SeekBar recordProgressBar;
    private AudioRecordView audioRecordView;
    private BarVisualizer visualizer;
    /**
     * Taken from the "where" intent extra; 0 hides the up arrow, blocks back and opens
     * MainActivity after upload, while 1 allows back and just finishes.
     */
    private int origin;
    /**
     * Records into "bioVoice.mp3"; startPlayback and uploadRecording read that recording from
     * cacheDir/TestRecorder/bioVoice.mp3.
     */
    private VoiceRecorder recorder;
    private ImageButton recordButton;
    /**
     * Only RECORD_AUDIO is checked and requested before the record button acts.
     */
    String[] permissions = {Manifest.permission.RECORD_AUDIO};
    private LinearLayout bottomLayout, sendLayout, progressLayout, introduceSendLayout;
    private MediaPlayer mediaPlayer;
    int permissionRequestCode = 1;
    private LocalizedStrings translator;
    private ServerApi uploader;
    /**
     * Both millisecond counters are zeroed and advanced together while recording; elapsedMillis
     * drives the clock text, the one-minute limit and the uploaded duration, while progressMillis
     * drives the seek bar.
     */
    private int elapsedMillis = 0, progressMillis = 0, state = 0;
    /**
     * Set when a recording is stopped and cleared by reset; the send button uploads only while it
     * is true.
     */
    private boolean hasRecording = false;

    /**
     * Ticks every 100 ms while recording, rescheduling itself until stopRecording removes its
     * pending messages.
     */
    Handler recordTimer = new Handler() {
        public void handleMessage(Message msg) {
            elapsedMillis += 100;
            progressMillis += 100;
            // After 600 ticks elapsedMillis is 60000 and the clock shows 01:00; the next tick
            // makes it 60100, so the limit branch stops the recording through the same path as a
            // tap.
            if ( elapsedMillis >= 0 ) {
                if ( elapsedMillis <= 60000 ) {
                    IntroduceActivity.this.updateTimeText( elapsedMillis );
                    recordProgressBar.setProgress( progressMillis );
                    sendEmptyMessageDelayed( 0, 100 );
                } else {
                    handleRecordButton();
                }
            }
        }
    };

    /**
     * Polls the player while it plays; once playback has ended, it releases the player and redraws
     * the button for the current state.
     */
    Handler playbackTimer = new Handler() {
        public void handleMessage(Message msg) {
            // stopPlayback nulls the player before posting here, so that message returns at once.
            if ( mediaPlayer == null ) return;
            try {
                if ( mediaPlayer.isPlaying() ) {
                    recordProgressBar.setProgress( mediaPlayer.getCurrentPosition() );
                    sendEmptyMessageDelayed( 0, 100 );
                } else {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    updateButtonState();
                }
            } catch ( Exception e ) { }
        }
    };

    private void applyTranslations() {
        introduceTitle.setText( translator.localize( "Introduce yourself." ) );
        recordTitle.setText( translator.localize( "Press the button to start recording." ) );
        sendText.setText( translator.localize( "Submit" ) );
    }

    /**
     * Uses the same 60000 ms maximum as startRecording, so progress is in milliseconds of
     * recording time.
     */
    private void initProgressBar() {
        try {
            recordProgressBar.setMax( 60000 );
            recordProgressBar.setProgress( 0 );
        } catch ( Exception e ) { }
    }

    private void setupToolbar() {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar( toolbar );
        getSupportActionBar().setTitle( null );
        if (origin == 0) {
            getSupportActionBar().setDisplayHomeAsUpEnabled( false );
        } else if (origin == 1) {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        }
    }

    /**
     * Moves between states: 0 to 1 starts recording, 1 to 0 stops it (updateButtonState then turns
     * 0 into 3), 3 to 2 starts playback, and 2 to 3 stops it.
     */
    private void handleRecordButton() {
        if ( state == 0 ) {
            state = 1;
            startRecording();
            updateButtonState();
            // For one second after recording starts, taps cannot reach the stop branch, so every
            // recording lasts at least that long.
            recordButton.setEnabled( false );
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run () {
                    recordButton.setEnabled( true );
                    handler.removeCallbacksAndMessages( null );
                }
            }, 1000 );
        } else if ( state == 1 ) {
            state = 0;
            stopRecording();
            updateButtonState();
        } else if ( state == 3 ) {
            state = 2;
            startPlayback();
            updateButtonState();
        } else if ( state == 2 ) {
            state = 3;
            stopPlayback();
            updateButtonState();
        }
    }

    /**
     * Returns to the idle state 0 with the red record look and no saved recording; the next record
     * tap starts a fresh recording.
     */
    private void resetRecording() {
        state = 0;
        recordButton.setBackgroundTintList( ColorStateList.valueOf( getResources().getColor( R.color.red ) ) );
        recordButton.setBackground( getResources().getDrawable( R.drawable.ic_baseline_circle_24) );
        audioRecordView.setVisibility( View.VISIBLE );
        visualizer.setVisibility( View.GONE );
        recordTitle.setVisibility( View.VISIBLE );
        recordProgressBar.setProgress( 0 );
        introduceSendLayout.setVisibility( View.GONE );
        audioRecordView.recreate();
        timeText.setText( "00:00" );
        hasRecording = false;
        // Releases an open player so playback cannot continue after the reset.
        if ( mediaPlayer != null ) {
            stopPlayback();
        }
    }

    /**
     * Reuses an existing player after reset(), or creates one and first releases any Visualizer
     * the bar view still holds so that a new one can attach to the new audio session.
     */
    private void startPlayback() {
        if ( mediaPlayer == null ) {
            mediaPlayer = new MediaPlayer();
            if ( visualizer.getVisualizer() != null ) {
                visualizer.release();
            }
        } else {
            mediaPlayer.reset();
        }
        mediaPlayer.setOnCompletionListener( this );
        String path = getCacheDir().getAbsolutePath() + "/TestRecorder/bioVoice.mp3";
        try {
            mediaPlayer.setDataSource( path );
            mediaPlayer.prepare();
            int duration = mediaPlayer.getDuration();
            // Setting the maximum to the clip length lets getCurrentPosition, in milliseconds, map
            // straight onto the bar; if preparing fails, the trace is printed and the maximum is
            // left as it was.
            recordProgressBar.setMax( duration );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        // Playback and polling start only when the caller has already set state 2, which
        // handleRecordButton does before calling here.
        if ( state == 2 ) {
            recordProgressBar.setProgress( 0 );
            try {
                playbackTimer.sendEmptyMessageDelayed(0, 100);
                visualizer.setPlayer( mediaPlayer.getAudioSessionId() );
                mediaPlayer.start();
            } catch ( Exception e ) { }
        }
    }

    private void startRecording() {
        elapsedMillis = 0;
        progressMillis = 0;
        // Restores the one-minute scale, which playback may have changed to a clip's duration.
        recordProgressBar.setMax( 60000 );
        recordTimer.sendEmptyMessageDelayed( 0, 100 );
        recorder.startRecording( "bioVoice.mp3" );
    }

    /**
     * Stops and releases the player, then posts to the polling handler, which returns at once
     * because the player is now null.
     */
    private void stopPlayback() {
        if ( mediaPlayer != null ) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        recordProgressBar.setProgress( 0 );
        playbackTimer.sendEmptyMessageDelayed( 0, 0 );
    }

    /**
     * Removing pending messages ends the recording clock, so elapsedMillis keeps the final length
     * for the upload.
     */
    private void stopRecording() {
        hasRecording = true;
        recorder.stopRecording();
        recordTimer.removeCallbacksAndMessages( null );
    }

    /**
     * Formats milliseconds as zero-padded mm:ss; for example 75300 gives 75 s, so min 1 and sec
     * 15, shown as "01:15".
     */
    private void updateTimeText( int elapsedMillis ) {
        int sec = elapsedMillis / 1000;
        String timeStr = "";
        int min = sec / 60;
        sec = sec % 60;
        if ( min < 10 ) {
            timeStr += "0" + min + ":";
        } else timeStr += min + ":";
        if ( sec < 10 ) {
            timeStr += "0" + sec;
        } else timeStr += sec;
        timeText.setText( timeStr );
    }

    /**
     * Redraws the button and panels for the current state, and also advances state 0 to 3, so that
     * right after recording stops the next tap plays the clip and the send panel appears.
     */
    private void updateButtonState() {
        if ( state == 0 ) {
            recordButton.setBackgroundTintList( ColorStateList.valueOf( getResources().getColor( R.color.grey_60 ) ) );
            recordButton.setBackground( getResources().getDrawable( R.drawable.ic_record ) );
            recordProgressBar.setProgress( 0 );
            state = 3;
            introduceSendLayout.setVisibility( View.VISIBLE );
        } else if ( state == 1 ) {
            introduceSendLayout.setVisibility( View.GONE );
            recordTitle.setVisibility( View.INVISIBLE );
            recordButton.setBackgroundTintList( ColorStateList.valueOf( getResources().getColor( R.color.grey_60 ) ) );
            recordButton.setBackground(getResources().getDrawable(R.drawable.ic_stop_button));
        } else if ( state == 2 ) {
            recordButton.setBackgroundTintList( ColorStateList.valueOf( getResources().getColor( R.color.grey_60 ) ) );
            recordButton.setBackground( getResources().getDrawable( R.drawable.ic_stop_button ) );
            recordProgressBar.setProgress( 0 );
            recordProgressBar.setVisibility( View.VISIBLE );
            visualizer.setVisibility( View.VISIBLE );
            audioRecordView.setVisibility( View.GONE );
        } else if ( state == 3 ) {
            recordButton.setBackgroundTintList( ColorStateList.valueOf( getResources().getColor( R.color.grey_60 ) ) );
            recordButton.setBackground( getResources().getDrawable( R.drawable.ic_record ) );
        }
    }

    private void uploadRecording() {
        try {
            progressLayout.setVisibility( View.VISIBLE );
            // Disabled so a second upload cannot start. It is enabled again once the response
            // arrives.
            sendLayout.setEnabled( false );
            MultipartEntity request = new MultipartEntity();
            String userId = String.valueOf( PrefsHelper.getInteger( "user_id", 0 ) );
            request.addPart( "user_id", new StringBody( userId ) );
            String deviceId = Settings.Secure.getString( getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID );
            // A device id stored in preferences takes precedence; ANDROID_ID is used only when
            // none is stored.
            request.addPart( "device_id", new StringBody( PrefsHelper.getString( "device_id", deviceId ) ) );
            request.addPart( "app_version", new StringBody( PrefsHelper.getString( "app_version", "" ) ) );
            request.addPart( "locale", new StringBody( ApiConfig.locale ) );
            // Integer division happens before the cast, so 45900 ms is sent as "45.0".
            request.addPart( "duration", new StringBody( String.valueOf( (float) ( elapsedMillis / 1000 ) ) ) );
            String filePath = getCacheDir().getAbsolutePath() + "/TestRecorder/bioVoice.mp3";
            File file = new File( filePath );
            request.addPart( "recordData", new FileBody( file ) );
            uploader.uploadBioVoice( request, new ApiCallback() {
                @Override
                public void onResponse( String response ) {
                    try {
                        JSONObject respObj = new JSONObject( response );
                        int proc = respObj.getInt( "proc" );
                        // The send sound plays for any response that parses, whether proc is zero
                        // or not; each sound player releases itself when it finishes.
                        MediaPlayer sendSound = MediaPlayer.create( IntroduceActivity.this, R.raw.send );
                        sendSound.setOnCompletionListener( MediaPlayer::release );
                        sendSound.start();
                        progressLayout.setVisibility( View.GONE );
                        sendLayout.setEnabled( true );
                        // Only proc 0 counts as success; any other value leaves the user on this
                        // screen with the send button enabled again.
                        if ( proc == 0 ) {
                            if ( respObj.has( "file_name" ) ) {
                                PrefsHelper.putString( "bio_voice", respObj.getString( "file_name" ) );
                            }
                            // Case 0 falls through into case 1, so origin 0 opens MainActivity
                            // with NEW_TASK and CLEAR_TOP and then also finishes; origin 1 only
                            // finishes, and any other origin does neither.
                            switch ( origin ) {
                                case 0:
                                    Intent intent = new Intent( IntroduceActivity.this, MainActivity.class );
                                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                                    startActivity( intent );
                                case 1:
                                    finish();
                                    break;
                            }
                        }
                    } catch ( Exception e ) {
                        e.printStackTrace();
                        progressLayout.setVisibility( View.GONE );
                        sendLayout.setEnabled( true );
                    }
                }
            } );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * If any permission is missing, all of them are requested and this tap is dropped; after a
     * grant, onRequestPermissionsResult performs the button action instead.
     */
    public void checkPermissions( int requestCode ) {
        if ( requestCode == permissionRequestCode ) {
            for ( String permission : permissions ) {
                int permissionCheck = ContextCompat.checkSelfPermission( this, permission );
                if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
                    ActivityCompat.requestPermissions( this, permissions, permissionRequestCode );
                    return;
                }
            }
            handleRecordButton();
        }
    }

    @Override
    public void onBackPressed() {
        // With origin 0 the back key does nothing, so the screen can only be left by a successful
        // upload.
        if (origin == 1) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick( View v ) {
        if ( v == recordButton ) {
            checkPermissions( permissionRequestCode );
        } else if ( v == resetImage ) {
            resetRecording();
        } else if ( v == sendLayout ) {
            if ( hasRecording ) {
                uploadRecording();
            } else {
                Toast.makeText( this, translator.localize( "Please record first" ), Toast.LENGTH_SHORT ).show();
            }
        }
    }

    /**
     * Marks playback as finished; the posted message makes the polling handler release the player
     * and redraw the record icon for state 3.
     */
    @Override
    public void onCompletion( MediaPlayer mp ) {
        state = 3;
        recordProgressBar.setProgress( 0 );
        playbackTimer.sendEmptyMessageDelayed( 0, 0 );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_introduce );

        translator = new LocalizedStrings( this );
        // The getInstance result is unused; this call comes before the static PrefsHelper reads
        // and writes used in the upload.
        PrefsHelper.getInstance( this );

        // Throws if the activity is started without extras; getInt returns 0 when "where" is
        // absent from the extras.
        origin = getIntent().getExtras().getInt( "where" );

        introduceTitle = findViewById( R.id.introduce_title_tv );
        sendText = findViewById( R.id.send_tv );
        recordProgressBar = findViewById( R.id.rec_progress_bar );
        audioRecordView = findViewById( R.id.audioRecordView );
        visualizer = findViewById( R.id.visualizer );
        visualizer.setColor( ContextCompat.getColor( this, R.color.app_color ) );
        visualizer.setDensity( 40 );

        timeText = findViewById( R.id.time_tv );
        recordButton = findViewById( R.id.start_rec_btn );
        recordButton.setOnClickListener( this );
        sendLayout = findViewById( R.id.send_ll );
        sendLayout.setOnClickListener( this );

        bottomLayout = findViewById( R.id.post_bottom_ll );
        recordTitle = findViewById( R.id.record_title_tv );
        resetImage = findViewById( R.id.reset_iv );
        resetImage.setOnClickListener( this );
        progressLayout = findViewById( R.id.progress_ll );

        timeText.setText( "00:00" );

    /* Audio recorder */
        recorder = new VoiceRecorder( this, audioRecordView );

        uploader = new ServerApi( this );
        introduceSendLayout = findViewById( R.id.introduce_send_ll );

        // Must come after the views are found, because these calls use the seek bar, toolbar and
        // text views.
        initProgressBar();
        setupToolbar();
        applyTranslations();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops an active recording or playback when the screen is destroyed; states 0 and 3 hold
        // nothing open.
        if ( state == 1 ) {
            stopRecording();
        } else if ( state == 2 ) {
            stopPlayback();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch ( id ) {
            // The up arrow appears only for origin 1 and closes the screen; the item is still
            // passed to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Any denied result ends here without recording; only when every requested permission is
        // granted does the pending record tap go ahead.
        if ( requestCode == 1 ) {
            if ( grantResults.length > 0 ) {
                for ( int grantResult : grantResults ) {
                    if ( grantResult == PackageManager.PERMISSION_DENIED ) {
                        return;
                    }
                }
                handleRecordButton();
            }
        }
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }
}

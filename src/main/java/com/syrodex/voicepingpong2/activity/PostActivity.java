/*
 * Records a voice message of up to 60 seconds, plays it back, and uploads it as a multipart
 * request with an optional photo and the chosen target gender and country or language. An integer
 * recordState drives the record button through a cycle: 0 idle, 1 recording, 3 recorded and
 * stopped, 2 playing. Two Handlers tick every 100 ms: one advances the timer while recording, the
 * other mirrors the player position during playback. Gender and the country-or-language choice are
 * saved to preferences and restored in onCreate. After a successful send the activity finishes,
 * and opens MainActivity first when fromSource is "msg".
 */
package com.syrodex.voicepingpong2.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.syrodex.voicepingpong2.R;
import com.chibde.visualizer.BarVisualizer;
import com.visualizer.amplitude.AudioRecordView;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import api.AdManager;
import api.ApiCallback;
import api.FinishListener;
import api.ResultCallback;
import api.ServerApi;
import api.TextResultListener;

import org.apache.http.NameValuePair;

import app.model.CountryItem;
import app.model.LocaleItem;

import app.util.AppUiHelper;
import app.util.DialogHelper;
import app.util.FileStorage;
import app.util.ImageProcessor;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import app.util.VipManager;
import app.util.VoiceRecorder;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class PostActivity extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener{

    /**
     * Microphone permission needed before toggleRecording may run; requestPermission checks every
     * entry in this array.
     */
    String[] recordPermissions ={Manifest.permission.RECORD_AUDIO};
    /**
     * Permission request code for the microphone; onRequestPermissionsResult resumes recording
     * only for this code.
     */
    int recordPermissionRequest =1;
    private String selectedImagePath;
    /**
     * Absolute path of the file the camera is asked to write. launchCamera sets it because the
     * capture result carries no path, and onActivityResult reads it for result code 1.
     */
    private String cameraImagePath;
    private String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Replaced in onCreate by the media-image permission on Android 13 and later, or by the two
     * storage permissions before that.
     */
    private String[] galleryPermissions = new String[0];
    /**
     * Used only as permission request codes; the camera and gallery activities themselves are
     * started with result codes 1 and 2.
     */
    private int cameraRequestCode = 2;
    private int pickRequestCode = 3;
    private View womanCheckView;
    private View manCheckView;
    private VipManager vipHelper;
    private int kind;
    private ImageButton recordButton;
    private SeekBar progressBar;
    private SharedPreferences prefs;
    private final int stateRecording =1;
    private final int statePlaying =2;
    /**
     * Button cycle: 0 idle, 1 recording, 3 recorded but not playing, 2 playing. updateRecordButton
     * moves 0 on to 3 right after a recording stops, so 0 otherwise appears only at start-up or
     * after resetRecording.
     */
    private int recordState =0;
    private String recordFileName;
    private String recordDir;
    VoiceRecorder recorder;
    /**
     * Both counters grow by 100 per 100 ms tick while recording. majorProgress feeds the on-screen
     * timer, the 60 000 ms cap and the uploaded duration; minorProgress feeds the seek bar.
     */
    private int majorProgress=0;
    private int minorProgress=0;
    private TextView timeText;
    private AudioRecordView recordView;
    private BarVisualizer visualizer;
    private TextView recordTitleText;
    private TextView sendText;
    private LinearLayout sendLayout;
    /**
     * Set once a recording has been stopped and cleared by resetRecording; the send button refuses
     * to upload while it is false.
     */
    private boolean hasRecording =false;
    private LinearLayout progressLayout;
    private FrameLayout manLayout;
    private ImageView resetView;
    private TextView langText;
    private FrameLayout womanLayout;
    private ImageView womanCheckBox;
    private ImageView manCheckBox;
    private int gender;
    /**
     * "any" means no filter, so submitRecording leaves the locale or language part out. Every
     * place that sets one of these two codes resets the other to "any".
     */
    private String countryCode = "any";
    private String languageCode = "any";
    private LocalizedStrings strings;
    private TextView titleText;
    private ArrayList<NameValuePair> items;
    ServerApi uploader;
    private MediaPlayer mediaPlayer;
    /**
     * Row of the current pick in countryList or languageList, or -1 when that list is not the
     * active choice; both are passed to CountryAndLangActivity.
     */
    private int countryPosition=-1;
    private int languagePosition=-1;
    private ImageView photoView;
    private SoundPool soundPool;
    private ArrayList<CountryItem> countryList;
    private ArrayList<LocaleItem> languageList;
    private DialogHelper dialogHelper;
    private ImageProcessor imageHelper;
    private AppUiHelper appUiHelper;
    /**
     * Value of the "fcm" extra, or "no" without it. When it equals "msg", back, up and a finished
     * send each start MainActivity with a cleared task as well as finishing.
     */
    private String fromSource;
    /**
     * JPEG bytes of photoBitmap at quality 100, built in onActivityResult together with
     * photoBitmap and photoName; submitRecording attaches them only when photoBitmap is non-null.
     */
    private byte[] photoBytes;
    private String photoName;
    private Bitmap photoBitmap;
    private LinearLayout bottomLayout;
    private TextView vipTextView;

    /**
     * Applies localized labels; onStart calls it each time the activity starts.
     */
    private void refreshTexts(){
        sendText.setText(strings.localize("Send"));
        titleText.setText(strings.localize("Send Message"));
        recordTitleText.setText(strings.localize("Press the button to start recording."));
    }

    /**
     * Returns the DATA column of the first row. A null cursor or a missing column throws.
     * onActivityResult uses JoinActivity.getFilePathFromUri instead, which falls back to copying
     * the photo.
     */
    private static String getPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;

        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The 60 000 ms maximum matches the recording cap in elapsedHandler, so the bar fills in step
     * with the timer.
     */
    private void setupSeekBar() {
        try {
            progressBar.setMax(60000);
            progressBar.setProgress(0);
        }catch (Exception e){

        }
    }

    /**
     * Clears the toolbar title and shows the up arrow, which onOptionsItemSelected handles as
     * android.R.id.home.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Loads the interstitial early so it may be ready by the time a send succeeds. interstitialAd
     * stays null if none is available.
     */
    private void loadInterstitialAd() {
        AdManager.getInstance();
        AdManager.loadInterstitialAd(this);
        interstitialAd = AdManager.getInterstitialAd();

    }

    /**
     * Advances the button's state machine one step. From 0 it starts recording; from 1 it stops
     * recording and, through updateRecordButton, lands on 3; from 3 it sets 2 before
     * preparePlayback, which starts playing only when it sees 2; from 2 it stops playback and
     * returns to 3. The record button, after the permission check, and elapsedHandler's cap both
     * call it.
     */
    private void toggleRecording() {
        if(recordState ==0){
            recordState =1;
            startRecording();
            updateRecordButton();
            // Locked for 1000 ms so a second tap cannot immediately stop the recording just
            // started; the delayed Runnable re-enables it and clears its own handler.
            recordButton.setEnabled(false);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recordButton.setEnabled(true);
                    handler.removeCallbacksAndMessages(null);
                }
            }, 1000);
        }else if(recordState ==1){
            recordState =0;
            pauseRecording();
            updateRecordButton();

        }else if(recordState ==3){

            // Must be set before preparePlayback, which starts the player only when recordState is
            // 2.
            recordState =2;
            preparePlayback();
            updateRecordButton();

        }else if(recordState ==2){
            recordState =3;
            stopPlayback();
            updateRecordButton();

        }
    }

    /**
     * Recording tick: each message adds 100 ms and reschedules itself while majorProgress is at
     * most 60 000. Example: the 600th tick reaches exactly 60 000 and still shows 01:00; the 601st
     * reaches 60 100 and calls toggleRecording, which stops the recording since recordState is 1.
     * pauseRecording removes pending ticks, which ends the loop.
     */
    Handler elapsedHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            majorProgress = majorProgress+100;
            minorProgress = minorProgress+100;
            if(majorProgress>=0){
                if(majorProgress<=60000) {
                    updateTimer(majorProgress);
                    progressBar.setProgress(minorProgress);
                    elapsedHandler.sendEmptyMessageDelayed(0,100);
                }else{
                    toggleRecording();
                }
            }
        }
    };

    /**
     * Creates a JPEG named by the current time in the external cache directory and gives the
     * camera a content URI for it through EXTRA_OUTPUT. The authority string must match a
     * FileProvider declared for this app, or getUriForFile fails. The photo comes back through
     * onActivityResult with result code 1.
     */
    private void launchCamera(){

        File photoFile = new File(getExternalCacheDir(),"/"+String.valueOf(System.currentTimeMillis())+".jpg");
        cameraImagePath =photoFile.getAbsolutePath();

        Uri takenPhotoUri = FileProvider.getUriForFile(this,"com.syrodex.voicepingpong2.fileprovider",photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,takenPhotoUri);
        startActivityForResult(intent,1);

    }

    /**
     * Returns the screen to its idle look and state 0, and clears hasRecording so the old take can
     * no longer be sent. If a player exists, stopPlayback releases it; since the player is nulled
     * before playbackHandler runs, the handler returns early and does not call updateRecordButton,
     * so the state stays 0.
     */
    private void resetRecording() {
        recordState =0;
        recordButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red)));
        recordButton.setBackground(getResources().getDrawable(R.drawable.ic_baseline_circle_24));
        recordView.setVisibility(View.VISIBLE);
        visualizer.setVisibility(View.GONE);
        recordTitleText.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        bottomLayout.setVisibility(View.INVISIBLE);
        recordView.recreate();
        timeText.setText("00:00");
        hasRecording =false;
        if(mediaPlayer!=null)
            stopPlayback();
    }

    /**
     * Loads the recording into a MediaPlayer, resetting an existing one or creating a fresh one; a
     * fresh player first releases any visualizer session still held. The seek bar's maximum
     * becomes the file duration in milliseconds, the same unit playbackHandler gets from
     * getCurrentPosition. A loading error is swallowed and leaves the previous maximum.
     */
    private void preparePlayback(){
        if(mediaPlayer ==null){
            mediaPlayer = new MediaPlayer();
            if(visualizer.getVisualizer()!=null){
                visualizer.release();
            }
        }else {
            mediaPlayer.reset();
        }
        mediaPlayer.setOnCompletionListener(this);
        // Same cache path submitRecording uploads from; recordFileName comes from the latest
        // startRecording.
        String path = this.getCacheDir().getAbsolutePath()+"/TestRecorder/"+recordFileName;
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            int duration = mediaPlayer.getDuration();
            progressBar.setMax(duration);
        }catch (Exception e){

        }
        // The first playback tick is queued and the visualizer attached to the player's audio
        // session before playback begins.
        if(recordState ==2){
            progressBar.setProgress(0);
            try {
                playbackHandler.sendEmptyMessageDelayed(0,100);
                visualizer.setPlayer(mediaPlayer.getAudioSessionId());
                mediaPlayer.start();
            }catch (Exception e){

            }
        }
    }

    /**
     * Names the file and the server folder from one timestamp so they agree: for user id 42, or 0
     * when none is stored, the file is 42- followed by a 14-digit yyyyMMddHHmmss stamp and .mp3,
     * and recordDir is a year/month/day/hour path. The counters reset and the first tick is queued
     * before the recorder starts.
     */
    private void startRecording(){
        DateFormat fileFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        DateFormat folderFormat = new SimpleDateFormat("yyyy/MM/dd/HH");
        Date cur_date = Calendar.getInstance().getTime();
        recordFileName = PrefsHelper.getInteger("user_id",0)+"-"+fileFormat.format(cur_date)+".mp3";
        recordDir = folderFormat.format(cur_date);
        majorProgress =0;
        minorProgress =0;
        progressBar.setMax(60000);
        elapsedHandler.sendEmptyMessageDelayed(0,100);
        recorder.startRecording(recordFileName);
    }

    /**
     * Stops, releases and nulls the player, then posts an immediate tick; playbackHandler finds no
     * player and returns, so the caller must redraw the button. Any exception here is dropped.
     */
    private void stopPlayback(){
        try {
            if(mediaPlayer !=null){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer =null;
            }
            progressBar.setProgress(0);
            playbackHandler.sendEmptyMessageDelayed(0,0);
        }catch (Exception e){

        }

    }

    /**
     * Stops the recorder and removes pending elapsedHandler ticks, which freezes majorProgress at
     * the recorded length later sent as the duration; hasRecording then allows sending. onDestroy
     * also calls it when the activity goes away mid-recording.
     */
    private void pauseRecording(){
        hasRecording = true;
        recorder.stopRecording();
        elapsedHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Formats milliseconds as zero-padded mm:ss. Example: 59 900 gives sec 59 and min 0, shown as
     * 00:59; 60 000 gives 01:00. Minutes are not wrapped at 60.
     */
    private void updateTimer(int majorProgress) {
        int sec = majorProgress/1000;
        int min = sec/60;
        String minText;
        sec = sec%60;
        String secText;
        if(min<10){
            minText ="0"+min+":";
        }else{
            minText =min+":";
        }
        if(sec<10){
            secText ="0"+sec;
        }else{
            secText =""+sec;
        }
        timeText.setText(minText+secText);
    }

    /**
     * Applies the look for the current recordState. State 0 is seen here when toggleRecording has
     * just stopped a recording, so that branch shows the play icon, reveals the bottom bar and
     * moves the state on to 3; the other branches change only views. State 1 hides the hint and
     * bottom bar; state 2 swaps the amplitude view for the playback visualizer.
     */
    private void updateRecordButton() {
        if(recordState ==0){
            recordButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
            recordButton.setBackground(getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
            progressBar.setProgress(0);
            recordState =3;
            bottomLayout.setVisibility(View.VISIBLE);
        }else if(recordState ==1){
            bottomLayout.setVisibility(View.INVISIBLE);
            recordTitleText.setVisibility(View.INVISIBLE);
            recordButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
            recordButton.setBackground(getResources().getDrawable(R.drawable.ic_stop_button));
        }else if(recordState ==2){
            recordButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
            recordButton.setBackground(getResources().getDrawable(R.drawable.ic_stop_button));
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            visualizer.setVisibility(View.VISIBLE);
            recordView.setVisibility(View.GONE);
        }else if(recordState ==3){
            recordButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_60)));
            recordButton.setBackground(getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
        }

    }

    /**
     * Builds a browser-compatible multipart request from preferences, the current choices and the
     * recorded file, then hands it to ServerApi.uploadRecord. The progress overlay is shown and
     * the send button disabled first; both are restored once a reply is handled.
     */
    private void submitRecording(){
        try {
            progressLayout.setVisibility(View.VISIBLE);
            sendLayout.setEnabled(false);

            MultipartEntity request = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            request.addPart("user_id",new StringBody(String.valueOf(PrefsHelper.getInteger("user_id",0))));
            // Falls back to the Android ID when no device_id preference is stored.
            request.addPart("device_id",new StringBody(PrefsHelper.getString("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID))));
            request.addPart("app_version",new StringBody(PrefsHelper.getString("app_version","")));
            if(!countryCode.equals("any")) request.addPart("locale",new StringBody(countryCode));
            request.addPart("sex",new StringBody(String.valueOf(gender)));
            if(!languageCode.equals("any")) request.addPart("language",new StringBody(languageCode));
            // majorProgress/1000 is integer division done before the float conversion, so 12 700
            // ms is sent as 12.0.
            request.addPart("duration",new StringBody(String.valueOf(Float.valueOf(majorProgress/1000))));
            request.addPart("dir",new StringBody(recordDir));
            request.addPart("rec_file_name",new StringBody(recordFileName));
            request.addPart("file_host",new StringBody(PrefsHelper.getString("upload_host","https://upload.example")));

            // Same cache path preparePlayback plays from.
            File file = new File(this.getCacheDir().getAbsolutePath()+"/TestRecorder/"+recordFileName);

            request.addPart("recordData",new FileBody(file));
            // photoBytes and photoName are set alongside photoBitmap in onActivityResult.
            if(photoBitmap!=null){
                request.addPart("recordImage",new ByteArrayBody(photoBytes,"image/jpeg",photoName));
            }


            uploader.uploadRecord(PrefsHelper.getString("upload_host","https://upload.example"), request, new ApiCallback() {
                @Override
                public void onResponse(String response) {
                    try {

                        // The "proc" field decides the outcome: 0 means sent, any other value
                        // shows the connection toast. A body that is not JSON or lacks "proc" goes
                        // to the catch below.
                        JSONObject jsonObject = new JSONObject(response);
                        int proc = jsonObject.getInt("proc");

                        // Plays the send sound and clears the overlay for any parsed reply,
                        // successful or not; the one-shot player releases itself on completion.
                        MediaPlayer mp =MediaPlayer.create(PostActivity.this,R.raw.send);
                        mp.setOnCompletionListener(MediaPlayer::release);
                        mp.start();
                        progressLayout.setVisibility(View.GONE);
                        sendLayout.setEnabled(true);

                        if(proc ==0){

                            // Navigation waits for the notice to be dismissed. A loaded
                            // interstitial is shown first; either way the activity finishes, and
                            // with fromSource "msg" MainActivity is started with NEW_TASK and
                            // CLEAR_TOP.
                            dialogHelper.showNoticeWithDismiss(strings.localize("You sent a voice message"), new ResultCallback() {
                                @Override
                                public void onResult(int retCode, int duration) {
                                    if(interstitialAd !=null){

                                        interstitialAd.show(PostActivity.this);
                                        try {
                                            if(fromSource.equals("msg")){
                                                finish();
                                                Intent mainIntent = new Intent(PostActivity.this,MainActivity.class);
                                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(mainIntent);
                                            }else{
                                                finish();
                                            }
                                            return;
                                        }catch (Exception e){
                                            finish();
                                            return;
                                        }
                                    }else{
                                        try {
                                            if(fromSource.equals("msg")){
                                                finish();
                                                Intent mainIntent = new Intent(PostActivity.this,MainActivity.class);
                                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(mainIntent);
                                            }else{
                                                finish();
                                            }
                                            return;
                                        }catch (Exception e){
                                            finish();
                                            return;
                                        }
                                    }
                                }
                            });

                        }else{
                            Toast.makeText(PostActivity.this,strings.localize("Check your internet connection and try again."),Toast.LENGTH_SHORT).show();
                        }

                    }catch (Exception e){
                        // Any failure while handling the reply restores the overlay and send
                        // button and shows the connection toast.
                        progressLayout.setVisibility(View.GONE);
                        sendLayout.setEnabled(true);
                        Toast.makeText(PostActivity.this,strings.localize("Check your internet connection and try again."),Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }catch (Exception e){

        }
    }

    /**
     * Shared gate for recording, camera and gallery: each branch checks every permission in its
     * array and either requests the set under the same code or goes straight to the action. For
     * recording, a granted reply resumes in onRequestPermissionsResult.
     */
    public void requestPermission(int requestCode) {
        if(requestCode == recordPermissionRequest){
            boolean permissionsGranted = true;
            for (String permission : recordPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
            if (!permissionsGranted) {
                ActivityCompat.requestPermissions(this,recordPermissions,recordPermissionRequest);
            }else {
                toggleRecording();
            }
        }else if(requestCode == cameraRequestCode){
            boolean permissionsGranted = true;
            for (String permission : cameraPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
            if (!permissionsGranted) {
                ActivityCompat.requestPermissions(this,cameraPermissions,cameraRequestCode);
            }else {
                launchCamera();
            }
        }else if(requestCode == pickRequestCode){
            boolean permissionsGranted = true;
            for (String permission : galleryPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
            if (!permissionsGranted) {
                ActivityCompat.requestPermissions(this,galleryPermissions,pickRequestCode);
            }else {
                // Result code 2 routes the chosen image to the gallery branch of onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent,2);
            }
        }
    }

    /**
     * Shows a two-item chooser. The tapped item is identified by comparing its label with the
     * localized gallery label, so any other item takes the camera path.
     */
    public void showPhotoChooser() {
        Toast.makeText(PostActivity.this,strings.localize("Add photo"),Toast.LENGTH_SHORT).show();

        final CharSequence[] options = {strings.localize("Camera"),strings.localize("Choose From Gallery")};
        AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(options[i].equals(strings.localize("Choose From Gallery"))){
                    requestPermission(pickRequestCode);
                }else {
                    requestPermission(cameraRequestCode);
                }
            }
        });
        builder.show();
    }


    /**
     * Handles the camera (1) and gallery (2) results; other codes, including 1234 from the
     * settings screen, and results other than RESULT_OK only reach the super call. The image is
     * decoded through ImageProcessor, rotated by the angle getExifRotation reads, kept as
     * photoBitmap for display and compressed to JPEG bytes for upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==1 || requestCode ==2){
            if(resultCode==RESULT_OK){
                try {
                    if(requestCode ==2 ){
                        selectedImagePath = JoinActivity.getFilePathFromUri(this,data.getData());
                    }else if(requestCode ==1){
                        selectedImagePath = cameraImagePath;
                    }

                    // A null path leaves the previous photo, name and bytes unchanged.
                    if(selectedImagePath !=null){
                        Bitmap bitmap = imageHelper.decodeSampledBitmap(selectedImagePath);
                        int rotation = imageHelper.getExifRotation(selectedImagePath);
                        photoBitmap = imageHelper.rotateBitmap(bitmap,rotation);
                        photoName = System.currentTimeMillis()+".jpg";
                        // Cleared first so a null rotated bitmap cannot leave bytes from an
                        // earlier photo behind.
                        photoBytes =null;
                        if(photoBitmap !=null){
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            photoBitmap.compress(Bitmap.CompressFormat.JPEG,100,baos);
                            photoBytes= baos.toByteArray();
                        }
                        photoView.setImageBitmap(photoBitmap);
                    }
                }catch (Exception e){

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checked only after a successful send; when null, the activity closes without showing an ad.
     */
    private InterstitialAd interstitialAd;

    /**
     * With fromSource "msg" the activity finishes and starts MainActivity with NEW_TASK and
     * CLEAR_TOP; otherwise, or if that throws, default back handling runs.
     */
    @Override
    public void onBackPressed() {
        try {
            if(fromSource.equals("msg")){
                finish();
                Intent mainIntent = new Intent(PostActivity.this,MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }else{
                super.onBackPressed();
            }
        }catch (Exception e){
            super.onBackPressed();
        }
    }

    /**
     * Single click handler for the views that register this activity, dispatched by identity.
     */
    @Override
    public void onClick(View view) {
        if(view ==recordButton){
            // A tap never records directly: the microphone permission is checked first and
            // toggleRecording runs only once it is granted.
            requestPermission(recordPermissionRequest);
        }else if(view == resetView){
            resetRecording();

        }else if(view==sendLayout){
            if(hasRecording){
                submitRecording();
            }else {
                Toast.makeText(this,strings.localize("Please record first"),Toast.LENGTH_SHORT).show();
            }
        }else if(view==langText){
            // The lists and current positions go to the picker; its reply arrives in
            // countryLauncher.
            Intent it = new Intent(this,CountryAndLangActivity.class);
            it.putExtra("country_data",countryList);
            it.putExtra("language_data",languageList);
            it.putExtra("country_position",countryPosition);
            it.putExtra("language_position",languagePosition);
            countryLauncher.launch(it);
        }else if(view==manLayout || view==womanLayout){
            // Titles and codes are parallel lists, so Any Gender maps to 2, Male to 1 and Female
            // to 0; the dialog returns the chosen code, which is stored as post_gender for the
            // next visit.
            ArrayList<String> genderTitles = new ArrayList<>();
            genderTitles.add(strings.localize("Any Gender"));
            genderTitles.add(strings.localize("Male"));
            genderTitles.add(strings.localize("Female"));
            ArrayList<Integer> genderCodes = new ArrayList<>();
            genderCodes.add(2);
            genderCodes.add(1);
            genderCodes.add(0);
            dialogHelper.showLanguageDialog(genderTitles, genderCodes, gender, new ResultCallback() {
                @Override
                public void onResult(int retcode, int genderCode) {
                    gender =genderCode;
                    PrefsHelper.putInteger("post_gender",gender);


                    // Same styling as onCreate's switch for codes 2, 0 and 1: code 2 gives both
                    // layouts the white style with both check views shown, while 0 and 1 each turn
                    // one layout to the app colour and hide its check view.
                    switch (genderCode){
                        case 2:
                            manLayout.setBackgroundColor(Color.WHITE);
                            manCheckBox.setBackgroundTintList(null);
                            manCheckView.setVisibility(View.VISIBLE);
                            womanLayout.setBackgroundColor(Color.WHITE);
                            womanCheckBox.setBackgroundTintList(null);
                            womanCheckView.setVisibility(View.VISIBLE);
                            break;
                        case 0:
                            womanLayout.setBackgroundColor(Color.WHITE);
                            womanCheckBox.setBackgroundTintList(null);
                            womanCheckView.setVisibility(View.VISIBLE);
                            manLayout.setBackgroundColor(getResources().getColor(R.color.app_color));
                            manCheckBox.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                            manCheckView.setVisibility(View.GONE);
                            break;
                        case 1:
                            manLayout.setBackgroundColor(Color.WHITE);
                            manCheckBox.setBackgroundTintList(null);
                            manCheckView.setVisibility(View.VISIBLE);
                            womanLayout.setBackgroundColor(getResources().getColor(R.color.app_color));
                            womanCheckBox.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                            womanCheckView.setVisibility(View.GONE);
                            break;
                    }




                }
            });
        }else if(view==photoView){
            showPhotoChooser();
        }else if(view==vipTextView){
            // Only unsubscribed users get the dialog; a reply of "ok" labels the view VIP and
            // disables further taps.
            if(!vipHelper.isSubscribed()){
                vipHelper.showSubscribeDialog(new TextResultListener() {
                    @Override
                    public void onTextReceived(String res, String amount) {
                        if(res.equals("ok")){
                            vipTextView.setText(strings.localize("VIP"));
                            vipTextView.setEnabled(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Playback tick: while playing, copies the player position into the seek bar every 100 ms.
     * Once playback has stopped it releases the player and redraws the button for the current
     * state, 3 after onCompletion. With no player it does nothing, which is how the ticks posted
     * by stopPlayback end.
     */
    Handler playbackHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(mediaPlayer ==null)
                return;
            try {
                if(mediaPlayer.isPlaying()){
                    progressBar.setProgress(mediaPlayer.getCurrentPosition());
                    playbackHandler.sendEmptyMessageDelayed(0,100);
                }else{
                    mediaPlayer.release();
                    mediaPlayer =null;
                    updateRecordButton();
                }
            }catch (Exception e){

            }
        }
    };
    /**
     * Registered as a field so the launcher exists before the activity starts, as
     * registerForActivityResult requires. The picker reports kind 0 for a country and 1 for a
     * language, with the code in "value", its row in "position" and the display text in "value2".
     * Either kind resets the other code to "any" and its position to -1, and both store the code
     * under post_country in the penpal preferences, so only the latest pick is kept.
     */
    ActivityResultLauncher<Intent> countryLauncher =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if(result.getResultCode() == Activity.RESULT_OK){
                int kind = result.getData().getExtras().getInt("kind");
                if(kind ==0){
                    countryCode = result.getData().getExtras().getString("value");
                    languageCode = "any";
                    languagePosition =-1;
                    countryPosition =result.getData().getExtras().getInt("position");
                    prefs.edit().putString("post_country",countryCode).apply();
                }else if(kind ==1){
                    languageCode = result.getData().getExtras().getString("value");
                    countryCode ="any";
                    languagePosition =result.getData().getExtras().getInt("position");
                    countryPosition =-1;
                    prefs.edit().putString("post_country",languageCode).apply();
                }
                langText.setText(result.getData().getExtras().getString("value2"));
            }
        }


    });

    /**
     * Sets state 3 and posts an immediate tick; playbackHandler then finds the player no longer
     * playing, releases it and shows the play icon through updateRecordButton.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        recordState =3;
        progressBar.setProgress(0);
        playbackHandler.sendEmptyMessageDelayed(0,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        // The launching intent must carry extras; without them this line throws.
        kind = getIntent().getExtras().getInt("kind");
        // Called before any PrefsHelper getter in this class.
        PrefsHelper.getInstance(getApplicationContext());

        recordView = findViewById(R.id.audioRecordView);

        visualizer=findViewById(R.id.visualizer);
        visualizer.setColor(ContextCompat.getColor(this,R.color.app_color));
        visualizer.setDensity(40);

        strings = new LocalizedStrings(this);

        // Android 13 split storage access into per-media permissions, so the gallery asks for
        // READ_MEDIA_IMAGES there and for the two storage permissions on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            galleryPermissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }else{
            galleryPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        recorder = new VoiceRecorder(this,recordView);
        appUiHelper = new AppUiHelper(this);
        uploader = new ServerApi(this);
        dialogHelper = new DialogHelper(this);
        soundPool =new SoundPool.Builder().build();
        items = new ArrayList<>();
        imageHelper = new ImageProcessor(this);

        // The subscription result is applied on the UI thread: vipTextView is looked up here, the
        // result cached as is_vip, and the click listener attached only when not subscribed.
        vipHelper = new VipManager(this, new FinishListener() {
            @Override
            public void onFinished(final boolean subscribed) {
                PostActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vipTextView = findViewById(R.id.vip_tv);
                        PrefsHelper.putBoolean("is_vip",subscribed);
                        if(subscribed){
                            vipTextView.setText(strings.localize("VIP"));
                        }else{
                            vipTextView.setText(strings.localize("Get VIP"));
                            vipTextView.setOnClickListener(PostActivity.this);
                        }
                    }
                });
            }
        });


        Intent intent = getIntent();

        if(intent.getExtras()!=null && intent.hasExtra("fcm")){
            fromSource= intent.getExtras().getString("fcm");
        }else{
            fromSource="no";
        }

        LinearLayout cal = findViewById(R.id.custom_actionbar_ll);
        int actionbarHeight = appUiHelper.getActionBarSize();
        // The custom action bar row is the system action bar height plus 30 pixels.
        cal.getLayoutParams().height = actionbarHeight +30;
        prefs = getSharedPreferences("penpal", Context.MODE_PRIVATE);

        bottomLayout = findViewById(R.id.post_bottom_ll);
        progressLayout = findViewById(R.id.progress_ll);
        timeText = findViewById(R.id.time_tv);
        timeText.setText("00:00");
        loadInterstitialAd();
        resetView = findViewById(R.id.reset_iv);
        resetView.setOnClickListener(this);
        titleText = findViewById(R.id.post_title_tv);
        recordButton = findViewById(R.id.start_rec_btn);
        recordTitleText =findViewById(R.id.record_title_tv);
        progressBar = findViewById(R.id.rec_progress_bar);
        sendLayout = findViewById(R.id.send_ll);
        sendLayout.setOnClickListener(this);
        manLayout = findViewById(R.id.man_cb_ll);
        womanLayout = findViewById(R.id.woman_cb_ll);
        womanCheckView = findViewById(R.id.woman_check_v);
        manCheckView = findViewById(R.id.man_check_v);
        womanLayout.setOnClickListener(this);
        sendText = findViewById(R.id.send_tv);
        manCheckBox = findViewById(R.id.man_cb);
        womanCheckBox = findViewById(R.id.woman_cb);
        manLayout.setOnClickListener(this);
        photoView = findViewById(R.id.post_img_iv);
        photoView.setOnClickListener(this);

        // Defaults to 2, the Any Gender code, when nothing is stored. Code -1 styles both layouts
        // in the app colour with their check views hidden; it is not among the codes the gender
        // dialog offers.
        gender = PrefsHelper.getInteger("post_gender",2);
        switch (gender){
            case -1:
                manLayout.setBackgroundColor(getResources().getColor(R.color.app_color));
                manCheckBox.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                manCheckView.setVisibility(View.GONE);
                womanLayout.setBackgroundColor(getResources().getColor(R.color.app_color));
                womanCheckBox.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                womanCheckView.setVisibility(View.GONE);
                break;
            case 2:
                manLayout.setBackgroundColor(Color.WHITE);
                manCheckBox.setBackgroundTintList(null);
                manCheckView.setVisibility(View.VISIBLE);
                womanLayout.setBackgroundColor(Color.WHITE);
                womanCheckBox.setBackgroundTintList(null);
                womanCheckView.setVisibility(View.VISIBLE);
                break;
            case 0:
                womanLayout.setBackgroundColor(Color.WHITE);
                womanCheckBox.setBackgroundTintList(null);
                womanCheckView.setVisibility(View.VISIBLE);
                manLayout.setBackgroundColor(getResources().getColor(R.color.app_color));
                manCheckBox.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                manCheckView.setVisibility(View.GONE);
                break;
            case 1:
                manLayout.setBackgroundColor(Color.WHITE);
                manCheckBox.setBackgroundTintList(null);
                manCheckView.setVisibility(View.VISIBLE);
                womanLayout.setBackgroundColor(getResources().getColor(R.color.app_color));
                womanCheckBox.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                womanCheckView.setVisibility(View.GONE);
                break;
        }

        langText = findViewById(R.id.lang_tv);
        langText.setOnClickListener(this);



        try {
            // The country file maps each code to a display name, while the language asset below
            // maps each name to a code. A read or parse failure keeps whatever was added so far,
            // possibly nothing, and sorting still runs.
            countryList = new ArrayList<>();
            String json = FileStorage.readTextFile(this,"post_country");
            JSONObject countries = new JSONObject(json);
            Iterator<?> keys = countries.keys();
            while (keys.hasNext()){
                String code = keys.next().toString();
                CountryItem country = new CountryItem();
                country.setValues(countries.getString(code),code);
                countryList.add(country);
            }

        }catch (Exception e){

        }
        Collections.sort(countryList);



        try {
            languageList = new ArrayList<>();
            String json = FileStorage.readAssetJson(this,"select_language");
            JSONObject languages = new JSONObject(json);
            Iterator<?> keys = languages.keys();
            while (keys.hasNext()){
                String name = keys.next().toString();
                LocaleItem language = new LocaleItem(name,languages.getString(name));
                languageList.add(language);
            }

        }catch (Exception e){

        }
        Collections.sort(languageList);



        // The single saved "post_country" value is tried first as a country code and then as a
        // language code. Whichever list contains it sets the matching code, with the other set to
        // "any". If it matches neither list, both codes stay "any".
        try {
            CountryItem item =new CountryItem();
            // indexOf compares this code-only probe with each item through equals. Without a saved
            // post_country the fallback is the locale preference for countries and app_language
            // for languages.
            item.setCode(PrefsHelper.getString("post_country",PrefsHelper.getString("locale","")));
            int position = countryList.indexOf(item);
            if(position>=0){
                langText.setText(countryList.get(position).getName());
                countryCode = PrefsHelper.getString("post_country",PrefsHelper.getString("locale",""));
                languageCode = "any";
                countryPosition =position;
                languagePosition = -1;
            }else {
                LocaleItem languageItem = new LocaleItem("",PrefsHelper.getString("post_country",PrefsHelper.getString("app_language","")));
                position = languageList.indexOf(languageItem);
                if(position>=0){
                    langText.setText(languageList.get(position).getName());
                    languageCode = PrefsHelper.getString("post_country",PrefsHelper.getString("app_language",""));
                    countryCode ="any";
                    languagePosition = position;
                    countryPosition = -1;
                }
            }
        }catch (Exception e){

        }

        recordButton.setOnClickListener(this);


        setupSeekBar();
        setupToolbar();

    }

    /**
     * Stops an active recording or playback so neither keeps running after the activity is gone;
     * states 0 and 3 are left as they are.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(recordState ==1){
            pauseRecording();
        }else if(recordState ==2){
            stopPlayback();
        }
    }

    /**
     * Up follows the same fromSource rule as onBackPressed but finishes directly, and finishes
     * anyway if starting MainActivity throws; the settings item opens SettingsActivity. Both then
     * fall through to the super call.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            try {
                if(fromSource.equals("msg")){
                    finish();
                    Intent mainIntent = new Intent(PostActivity.this,MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                }else{
                    finish();
                }
            }catch (Exception e){
                finish();
            }
        }else if(item.getItemId()== R.id.menu_settings){
            Intent intentSet = new Intent(this,SettingsActivity.class);
            startActivity(intentSet);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the microphone request is handled, and an empty result array changes nothing. At the
     * first denied permission: if a rationale should be shown the method returns and the user may
     * tap record again; otherwise a confirm dialog offers this app's details page in Settings.
     * Recording starts only when every result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode ==recordPermissionRequest){
            if(grantResults.length>0){
                int allAccepted=1;
                for(int i=0;i<grantResults.length;i++){
                    if(grantResults[i]==PackageManager.PERMISSION_DENIED){
                        allAccepted=-1;
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[i]);
                        if(showRationale) return;
                        dialogHelper.showConfirm(strings.localize("Turn on the microphone"), strings.localize("Cancel"), strings.localize("Ok"), new ResultCallback() {
                            @Override
                            public void onResult(int isOk, int duration) {
                                if(isOk ==1){
                                    Intent intentPerm = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:com.syrodex.voicepingpong2"));
                                    intentPerm.addCategory(Intent.CATEGORY_DEFAULT);
                                    intentPerm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intentPerm.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intentPerm.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivityForResult(intentPerm,1234);//Application Details Settings
                                }
                            }
                        });
                        break;
                    }
                }
                if(allAccepted==1){
                    toggleRecording();
                }
            }
        }
    }

    /**
     * Re-applies localized labels every time the activity starts, including on return from
     * SettingsActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();

        refreshTexts();
    }
}

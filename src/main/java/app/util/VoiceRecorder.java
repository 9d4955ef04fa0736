/*
 * Records microphone audio to an AAC-in-3GP file in the cache's TestRecorder folder and feeds the
 * live peak amplitude to a visualizer. startRecording releases any recorder still held, then
 * starts a new one and posts a poller that samples the amplitude every 30 ms. stopRecording clears
 * the flag, removes the poller and releases the recorder. The recorder and output path are static,
 * so every instance shares them.
 */
package app.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import com.visualizer.amplitude.AudioRecordView;

import java.io.File;

public class VoiceRecorder {
    Context context;
    static MediaRecorder recorder;
    private boolean recording = false;
    static String outputPath;
    String fileName;
    private Handler handler;
    private AudioRecordView visualizer;

    public VoiceRecorder(Context ctx, AudioRecordView visualizer) {
        this.context = ctx;
        this.handler = new Handler();
        this.visualizer = visualizer;
    }

    Runnable amplitudePoller = new Runnable() {
        @Override
        public void run() {
            // The poller stops rescheduling itself once recording is false or the recorder is
            // gone.
            if(recording) {
                if(recorder != null) {
                    // getMaxAmplitude returns the peak since its previous call, so each value
                    // covers roughly the last 30 ms.
                    int amp = recorder.getMaxAmplitude();
                    visualizer.update(amp);
                    handler.postDelayed(this, 30);
                }
            }
        }
    };

    public void startRecording(String filename) {
        fileName = filename;
        // A recorder left running, possibly by another instance since the field is static, is
        // stopped and released first.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        File synthdir = new File(context.getCacheDir().getAbsolutePath(), "TestRecorder");
        if(!synthdir.exists()) {
            synthdir.mkdirs();
        }
        File file = new File(context.getCacheDir().getAbsolutePath() + "/TestRecorder/", fileName);
        // An existing file with the same name is deleted so the new take starts from an empty
        // file.
        if(file.exists()) file.delete();
        outputPath = context.getCacheDir().getAbsolutePath() + "/TestRecorder/" + fileName;
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Caps a take at 60000 ms, one minute.
        recorder.setMaxDuration(60000);
        recorder.setOutputFile(outputPath);
        try {
            recorder.prepare();
            recorder.start();
            recording = true;
            handler.post(amplitudePoller);
        } catch (Exception e) {
            // A recorder that failed to prepare or start is let go, so no later stop reaches it.
            recorder.release();
            recorder = null;
        }
    }

    public void stopRecording() {
        // Returns early when nothing was started or startRecording failed, since a failure sets
        // recorder back to null.
        if(recorder == null) return;
        recording = false;
        handler.removeCallbacks(amplitudePoller);
        recorder.stop();
        recorder.release();
        recorder = null;
    }
}

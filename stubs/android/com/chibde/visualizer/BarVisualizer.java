// Stand-in for the chibde audio visualizer's BarVisualizer: follows a player's audio session
// through the platform Visualizer and draws its waveform as plain bars.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class BarVisualizer extends View {
    private final Paint paint = new Paint();
    private float density = 50;
    private byte[] bytes;
    private Visualizer visualizer;

    public BarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setPlayer(int audioSessionId) {
        visualizer = new Visualizer(audioSessionId);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                bytes = waveform;
                invalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    public Visualizer getVisualizer() {
        return visualizer;
    }

    public void release() {
        visualizer.release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes == null) return;
        float barWidth = getWidth() / density;
        for (int i = 0; i < density; i++) {
            int value = bytes[(int) (i * bytes.length / density)] + 128;
            float top = getHeight() - getHeight() * value / 256f;
            canvas.drawRect(i * barWidth, top, (i + 1) * barWidth - 1, getHeight(), paint);
        }
    }
}

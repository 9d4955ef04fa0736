// Stand-in for AudioRecordView: draws the recorded amplitudes as plain bars, newest at the right.
package com.visualizer.amplitude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AudioRecordView extends View {
    private final Paint paint = new Paint();
    private final List<Integer> amplitudes = new ArrayList<>();

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout attributes are not read, so bars are always gray, unlike the library's styled
        // chunks.
        paint.setColor(Color.GRAY);
    }

    public void update(int amplitude) {
        amplitudes.add(amplitude);
        invalidate();
    }

    public void recreate() {
        amplitudes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth();
        for (int i = amplitudes.size() - 1; i >= 0 && x > 0; i--, x -= 8) {
            float h = getHeight() * Math.min(1f, amplitudes.get(i) / 32767f);
            canvas.drawRect(x - 6, (getHeight() - h) / 2, x, (getHeight() + h) / 2, paint);
        }
    }
}

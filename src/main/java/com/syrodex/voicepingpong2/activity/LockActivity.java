package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrodex.voicepingpong2.R;

import app.util.ContextHolder;
import app.util.LocalizedStrings;

/**
 * Lock screen whose kind comes from the launching intent.
 */
public class LockActivity extends AppCompatActivity {
    private LocalizedStrings translator;
    private TextView messageView;
    private Animation shakeAnimation;
    private TextView titleView;
    private ContextHolder lockManager;
    private int lockKind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        lockManager = new ContextHolder(this);
        translator = new LocalizedStrings(this);
        messageView = findViewById(R.id.lock_tv);
        titleView = findViewById(R.id.lock_title_tv);
        Intent intent = getIntent();
        // With no extras the kind is 2. Extras without "kind" give the Bundle default, 0.
        lockKind = (intent.getExtras() != null) ? intent.getExtras().getInt("kind") : 2;
    }
}

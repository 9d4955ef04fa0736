package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrodex.voicepingpong2.R;

import app.util.ContextHolder;
import app.util.LocalizedStrings;

/**
 * Lock screen whose kind comes from the launching intent: 0 sets a new password (typed twice),
 * 1 removes the stored one, 2 is the app's own lock. The password is "lpw" in the penpal prefs.
 */
public class LockActivity extends AppCompatActivity {
    private LocalizedStrings translator;
    private TextView messageView;
    private Animation shakeAnimation;
    private TextView titleView;
    private ContextHolder contextHolder;
    private int lockKind;
    private SharedPreferences prefs;
    // The first entry of a new password, waiting for its confirmation.
    private String newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        contextHolder = new ContextHolder(this);
        translator = new LocalizedStrings(this);
        messageView = findViewById(R.id.lock_tv);
        titleView = findViewById(R.id.lock_title_tv);
        Intent intent = getIntent();
        // With no extras the kind is 2. Extras without "kind" give the Bundle default, 0.
        lockKind = (intent.getExtras() != null) ? intent.getExtras().getInt("kind") : 2;
        prefs = getSharedPreferences("penpal", MODE_PRIVATE);
        titleView.setText(translator.localize("Lock"));
        messageView.setText(translator.localize(lockKind == 0 ? "Enter a new password" : "Enter your password"));
        EditText passwordText = findViewById(R.id.lock_et);
        passwordText.setOnEditorActionListener((view, actionId, event) -> {
            String entered = passwordText.getText().toString();
            passwordText.setText("");
            if (!entered.isEmpty()) check(entered);
            return true;
        });
    }

    private void check(String entered) {
        if (lockKind == 0 && newPassword == null) {
            newPassword = entered;
            messageView.setText(translator.localize("Confirm your password"));
            return;
        }
        if (!entered.equals(lockKind == 0 ? newPassword : prefs.getString("lpw", null))) {
            // A confirmation that doesn't match starts the new password over.
            newPassword = null;
            messageView.setText(translator.localize(lockKind == 0 ? "Passwords do not match" : "Wrong password"));
            messageView.startAnimation(shakeAnimation);
            return;
        }
        if (lockKind == 0) {
            prefs.edit().putString("lpw", entered).apply();
        } else if (lockKind == 1) {
            prefs.edit().remove("lpw").apply();
        }
        setResult(RESULT_OK, new Intent().putExtra("lock", lockKind == 0 ? 1 : 0));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The app's own lock can't be dismissed: back leaves the app with the lock still showing.
        if (lockKind == 2) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}

package com.syrodex.voicepingpong2.activity;

import androidx.appcompat.app.AppCompatActivity;

public class GoogleAuthActivity extends AppCompatActivity {
}

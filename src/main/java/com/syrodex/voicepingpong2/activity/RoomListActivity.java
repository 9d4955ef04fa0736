package com.syrodex.voicepingpong2.activity;

import androidx.appcompat.app.AppCompatActivity;

public class RoomListActivity extends AppCompatActivity {
}

/*
 * Shows one followed room: a list of voice recordings handed in through the intent, older pages
 * fetched by swipe-to-refresh, and actions to reply, report or block, delete the room, and open
 * gem history, tier and people screens. onCreate binds the views and reads roomData, the recording
 * list and the paging cursor from the extras, then setupAdapter attaches the adapter and starts a
 * one-minute timer that rewrites each recording's relative-time label. Every request built from
 * the shared requestParams list clears and refills it first, and each reply arrives through an
 * ApiCallback. A local "changeData" broadcast either reloads one recording from the newest page or
 * rewrites the current user's nickname and image in the list. The timer is cancelled in onPause
 * and rebuilt in onResume.
 */
package com.syrodex.voicepingpong2.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.follow.GemHistoryAdapter;
import app.follow.RecordingListAdapter;

import api.ApiCallback;
import api.ResultCallback;
import api.ServerApi;

import app.model.Gem;
import app.model.UserProfile;
import app.model.VoiceMessage;

import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import app.util.PurchaseManager;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;
import com.google.firebase.crash.FirebaseCrash;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FollowDetailActivity extends AppCompatActivity implements View.OnClickListener {
  private ArrayList<VoiceMessage> recordList;
  /**
   * Paging cursor for the next older page, first read from the "next" extra and then from each
   * fetchRecords reply; a negative value means no older pages remain, so swipe-to-refresh is
   * turned off.
   */
  private int nextCursor;
  private TextView nicknameText;
  private ImageButton reportButton;
  private ImageButton removeButton;
  private TextView followText;
  private TextView followFollowText;
  private TextView replyText;
  private TextView followReplyText;
  private LinearLayout followReplyLayout;
  private LinearLayout replyButtonLayout;
  private UserProfile roomData;
  private RecordingListAdapter adapter;
  private RecyclerView recordingsView;
  private TextView peopleText;
  private TextView priceText;
  private LinearLayout peopleLayout;
  private LinearLayout gemCountLayout;
  private SwipeRefreshLayout refreshLayout;
  private LinearLayout progressLayout;
  private LinearLayout mainLayout;
  private TextView likeScoreText;
  private LinearLayout likeScoreLayout;
  private ServerApi apiClient;
  private LocalizedStrings translator;
  /**
   * Shared by every request in this screen, so each request clears it before adding its own
   * fields.
   */
  private ArrayList<NameValuePair> requestParams;
  private DialogHelper reportHelper;
  private PurchaseManager purchaseManager;
  private CardView tierCard;
  private TextView tierText;
  private Timer timer;
  private TimerTask timerTask;
  private BroadcastReceiver messageReceiver;

  /**
   * Needs roomData, recordList, progressLayout and recordingsView to be set already, which
   * onCreate does before calling this. It also sets timer, which is what lets onResume restart the
   * updates later.
   */
  private void setupAdapter() {
    adapter =
        new RecordingListAdapter(FollowDetailActivity.this, recordList, roomData, progressLayout);
    recordingsView.setAdapter(adapter);
    roomData.getTierName().equals("");

    startTimeUpdates();
  }

  private void updateLabels() {
    // The same label goes on both follow views. onStart calls this method, so the text is
    // refreshed each time the screen becomes visible again.
    if (roomData.getFollowing()) {
      followText.setText(translator.localize("Following"));
      followFollowText.setText(translator.localize("Following"));
    } else {
      followText.setText(translator.localize("Follow"));
      followFollowText.setText(translator.localize("Follow"));
    }
    peopleText.setText(translator.localize("People"));
    replyText.setText(translator.localize("Reply"));
    followReplyText.setText(translator.localize("Reply"));
  }

  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // Clearing the title leaves the toolbar to show only the up arrow, which onOptionsItemSelected
    // handles as a finish.
    getSupportActionBar().setTitle(null);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Loads the page of recordings at cursor next for this room. The caller passes the current
   * nextCursor, and the reply replaces it with the cursor of the page after that.
   */
  private void fetchRecords(final int next) {
    requestParams.clear();
    requestParams.add(new BasicNameValuePair("user_id",
        String.valueOf(PrefsHelper.getInteger("user_id", 0))));
    requestParams.add(new BasicNameValuePair("room_id", String.valueOf(roomData.getUserId())));
    requestParams.add(new BasicNameValuePair("next", String.valueOf(next)));
    apiClient.getRecordList(requestParams, new ApiCallback() {
      @Override
      public void onResponse(String serverData) {
        // Built separately and inserted in a single call, so the page keeps the order the server
        // sent it in, above the recordings already loaded.
        ArrayList<VoiceMessage> list = new ArrayList<>();
        try {
          JSONObject jsonObject = new JSONObject(serverData);
          int proc = jsonObject.getInt("proc");

          if (proc == 0) {
            nextCursor = jsonObject.getInt("next");
            JSONArray recList = new JSONArray(jsonObject.getString("record_list"));

            for (int i = 0; i < recList.length(); i++) {
              JSONObject recData = recList.getJSONObject(i);
              VoiceMessage data = new VoiceMessage();
              data.populate(recData, roomData);
              list.add(data);
            }

            // Older recordings go to the top of the list
            recordList.addAll(0, list);
            // adapter is null only before setupAdapter has run.
            if (adapter != null)
              adapter.notifyDataSetChanged();

            // Once the server gives a negative cursor, further pulls are blocked; a page with a
            // cursor of zero or more leaves the refresh state as the onRefresh listener set it.
            if (nextCursor < 0) {
              refreshLayout.setEnabled(false);
            }
          }
        } catch (Exception ex) {
          // Malformed JSON or missing fields add nothing to the list and are only sent to the
          // crash report.
          FirebaseCrash.report(ex);
        }
      }
    });
  }

  private void showDeleteDialog(final UserProfile room) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FollowDetailActivity.this);
    LayoutInflater inflater = getLayoutInflater();
    // The inflated layout replaces the standard dialog content, so the title, message and both
    // buttons are filled in by hand below.
    View dialogView = inflater.inflate(R.layout.custom_toast_to_dialog, null);
    dialogBuilder.setView(dialogView);
    final AlertDialog dialog = dialogBuilder.create();
    TextView dialogTitle = dialogView.findViewById(R.id.noti_title_tv);
    TextView dialogContent = dialogView.findViewById(R.id.dialog_content_tv);
    Button dialogOkBtn = dialogView.findViewById(R.id.dialog_ok_btn);
    Button dialogCancelBtn = dialogView.findViewById(R.id.dialog_cancel_btn);
    LinearLayout llBtn = dialogView.findViewById(R.id.btn_ll);
    LinearLayout llDialog = dialogView.findViewById(R.id.custom_dialog_ll);

    dialogTitle.setText(translator.localize("Notice"));
    dialogContent.setText(translator.localize("Delete Chat?"));
    dialogOkBtn.setText(translator.localize("Ok"));
    dialogCancelBtn.setText(translator.localize("Cancel"));
    llBtn.setVisibility(View.VISIBLE);
    dialogCancelBtn.setVisibility(View.VISIBLE);
    dialog.setCancelable(true);
    // A tap anywhere on the dialog's own background layout dismisses it, just as the cancel button
    // does.
    llDialog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });
    dialogOkBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog closes before the request is sent. If the server fails or answers with a
        // nonzero proc, nothing is shown and the user stays on this screen.
        dialog.cancel();
        requestDeleteRoom(room);
      }
    });
    dialogCancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });

    dialog.show();
  }

  private void requestDeleteRoom(final UserProfile room) {
    requestParams.clear();
    requestParams.add(new BasicNameValuePair("user_id",
        String.valueOf(PrefsHelper.getInteger("user_id", 0))));
    requestParams.add(new BasicNameValuePair("room_id", String.valueOf(room.getUserId())));
    apiClient.deleteRoom(requestParams, new ApiCallback() {
      @Override
      public void onResponse(String response) {
        try {
          JSONObject jsonObject = new JSONObject(response);
          int proc = jsonObject.getInt("proc");

          if (proc == 0) {
            // After a successful delete this screen closes and a new follow list is opened in its
            // place.
            finish();
            Intent intent = new Intent(FollowDetailActivity.this, FollowListActivity.class);
            startActivity(intent);
          }
        } catch (Exception ex) {
        }
      }
    });
  }

  private void openReplyPost() {
    Intent intent = new Intent(this, ReplyPostActivity.class);
    intent.putExtra("roomData", roomData);
    // Passes the cache path of the last recording in the list. With an empty list, get(-1) throws,
    // the exception is swallowed, and the reply screen opens without a filePath extra.
    try {
      intent.putExtra("filePath",
          getCacheDir() + "/temp/" + recordList.get(recordList.size() - 1).getFileName());
    } catch (Exception ex) {
    }
    intent.putExtra("finish", true);
    startActivity(intent);
  }

  // Refreshes the relative "time ago" labels of the recordings every minute
  private void startTimeUpdates() {
    // A cancelled Timer cannot take new tasks, so a fresh Timer is created every time instead of
    // rescheduling the old one.
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    timerTask = new TimerTask() {
      @Override
      public void run() {
        try {
          // Runs on the Timer's background thread. The list is changed here, and only the adapter
          // notification is posted to the UI thread.
          Long now = System.currentTimeMillis();
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

          for (int i = 0; i < recordList.size(); i++) {
            VoiceMessage data = recordList.get(i);
            Date serverDate = dateFormat.parse(data.getServerDate());
            Date updated = dateFormat.parse(data.getUpdatedAt());
            Long serverTime;

            // The first pass stores the gap between the server's clock and the device's clock.
            // Later passes add it to the device time to estimate server time without another
            // request.
            if (data.getTimestamp() == null) {
              data.setTimestamp(serverDate.getTime() - now);
            }

            // Example: server date 12:00:00 and device time 11:59:00 give an offset of +60000 ms.
            // A minute later the device reads 12:00:00, so serverTime is 12:01:00. With updatedAt
            // 11:00:00 the duration is 3660000 ms: zero days, one hour, so the label becomes "1"
            // with "{hours} hours ago".
            serverTime = now + data.getTimestamp();

            Long duration = serverTime - updated.getTime();

            if (TimeUnit.MILLISECONDS.toDays(duration) != 0) {
              data.setDate(String.valueOf(TimeUnit.MILLISECONDS.toDays(duration)));
              data.setDateAgo("{days} days ago");
              recordList.set(i, data);
            } else {
              if (TimeUnit.MILLISECONDS.toHours(duration) != 0) {
                data.setDate(String.valueOf(TimeUnit.MILLISECONDS.toHours(duration)));
                data.setDateAgo("{hours} hours ago");
                recordList.set(i, data);
              } else {
                // When the duration is under a minute, none of the branches fire and the entry
                // keeps whatever date text it already had.
                if (TimeUnit.MILLISECONDS.toMinutes(duration) != 0) {
                  data.setDate(String.valueOf(TimeUnit.MILLISECONDS.toMinutes(duration)));
                  data.setDateAgo("{minutes} minutes ago");
                  recordList.set(i, data);
                }
              }
            }
          }

          runOnUiThread(new Runnable() {
            @Override
            public void run() {

              adapter.notifyDataSetChanged();
            }
          });
        } catch (Exception ex) {

        }
      }
    };
    // A delay of 0 makes the first pass run as soon as the timer is scheduled, and the task then
    // repeats every 60 seconds until onPause or a restart cancels it.
    timer.schedule(timerTask, 0, 60 * 1000);
  }

  @Override
  public void onClick(View v) {
    if (v == reportButton) {
      reportHelper.showReportDialog(roomData.getNickname(), new ResultCallback() {
        @Override
        public void onResult(int status, int reportNo) {
          //0 - block, 1 - report
          if (status == 1) {
            requestParams.clear();
            requestParams.add(new BasicNameValuePair("user_id",
                String.valueOf(PrefsHelper.getInteger("user_id", 0))));
            requestParams.add(new BasicNameValuePair("report_user_id",
                String.valueOf(roomData.getReplyUserId())));
            requestParams.add(new BasicNameValuePair("report_no", String.valueOf(reportNo)));
            apiClient.reportRoom(requestParams, new ApiCallback() {
              @Override
              public void onResponse(String response) {
                try {
                  FollowDetailActivity.this.finish();
                  Intent intent = new Intent(FollowDetailActivity.this, FollowListActivity.class);
                  startActivity(intent);
                } catch (Exception ex) {
                }
              }
            });
          } else if (status == 0) {
            // Blocking sends both the replying user and this room, then shows a toast and goes to
            // the room list, not the follow list.
            requestParams.clear();
            requestParams.add(new BasicNameValuePair("user_id",
                String.valueOf(PrefsHelper.getInteger("user_id", 0))));
            requestParams.add(
                new BasicNameValuePair("block_user_id", String.valueOf(roomData.getReplyUserId())));
            requestParams.add(new BasicNameValuePair("room_id", String.valueOf(roomData.getUserId())));
            apiClient.blockRoom(requestParams, new ApiCallback() {
              @Override
              public void onResponse(String response) {
                try {
                  Toast.makeText(FollowDetailActivity.this, translator.localize("Successfully "
                      + "blocked."), Toast.LENGTH_SHORT).show();
                  FollowDetailActivity.this.finish();
                  Intent intent = new Intent(FollowDetailActivity.this, RoomListActivity.class);
                  startActivity(intent);
                } catch (Exception ex) {
                }
              }
            });
          }
        }
      });
    } else if (v == removeButton) {
      showDeleteDialog(roomData);
    } else if (v == followReplyLayout || v == replyButtonLayout) {
      openReplyPost();
    } else if (v == peopleLayout) {
      Intent intent = new Intent(this, PeopleActivity.class);
      startActivity(intent);
    } else if (v == tierCard) {
      Intent intent = new Intent(this, TierActivity.class);
      startActivity(intent);
    } else if (v == gemCountLayout) {
      showGemHistory();
    }
  }

  /** The gems received in this room, in a dialog. */
  private void showGemHistory() {
    // Uses a local parameter list instead of the shared requestParams, so this request is not
    // affected by another request clearing that list.
    ArrayList<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
    params.add(new BasicNameValuePair("room_id", String.valueOf(roomData.getUserId())));
    apiClient.getRoomGemList(params, new ApiCallback() {
      @Override
      public void onResponse(String response) {
        try {
          JSONArray list = new JSONObject(response).getJSONArray("gem_list");
          ArrayList<Gem> gems = new ArrayList<>();
          for (int i = 0; i < list.length(); i++) {
            // Only entries whose kind is 1 are kept. The rest of the gem list is dropped before
            // the adapter sees it.
            if (list.getJSONObject(i).getInt("kind") == 1) {
              Gem gem = new Gem();
              gem.populate(list.getJSONObject(i));
              gems.add(gem);
            }
          }
          // The list view is created in code and becomes the whole content of a plain AlertDialog.
          // If the response fails to parse, no dialog appears.
          RecyclerView gemList = new RecyclerView(FollowDetailActivity.this, null);
          gemList.setLayoutManager(new LinearLayoutManagerWrapper(FollowDetailActivity.this));
          gemList.setAdapter(new GemHistoryAdapter(FollowDetailActivity.this, gems, 1));
          new AlertDialog.Builder(FollowDetailActivity.this).setView(gemList).show();
        } catch (Exception ex) {
        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The player hands back the record it showed, which also lets the list open the next one.
    if (requestCode == 1010 && data != null && data.hasExtra("record")) {
      // A missing "position" extra defaults to 0, the first row.
      adapter.updateRecording((VoiceMessage) data.getSerializableExtra("record"), data.getIntExtra("position", 0));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_follow_detail);
    translator = new LocalizedStrings(this);
    apiClient = new ServerApi(this);
    // These helpers are created before any view listener is attached, because clicks and
    // broadcasts use them.
    requestParams = new ArrayList<>();
    reportHelper = new DialogHelper(this);
    // Sets up PrefsHelper with the application context before any of the static getInteger or
    // getString calls below read from it.
    PrefsHelper.getInstance(getApplicationContext());
    recordingsView = findViewById(R.id.follow_recordings_rv);
    recordingsView.setLayoutManager(new LinearLayoutManagerWrapper(this));
    recordingsView.setHasFixedSize(true);

    purchaseManager = new PurchaseManager(this);
    priceText = findViewById(R.id.user_price_tv);
    gemCountLayout = findViewById(R.id.gem_count_ll);
    gemCountLayout.setOnClickListener(this);

    tierCard = findViewById(R.id.tier_cv);
    tierText = findViewById(R.id.tier_tv);
    tierCard.setOnClickListener(this);

    peopleText = findViewById(R.id.people_tv);
    peopleLayout = findViewById(R.id.people_ll);
    peopleLayout.setOnClickListener(this);

    refreshLayout = findViewById(R.id.next_recording_sl);

    likeScoreText = findViewById(R.id.like_score_tv);
    likeScoreLayout = findViewById(R.id.like_score_ll);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // The spinner stops right away, since the fetch is asynchronous and the list updates on
        // its own when the reply arrives.
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(true);
        fetchRecords(nextCursor);
      }
    });

    progressLayout = findViewById(R.id.progress_ll);
    mainLayout = findViewById(R.id.main_ll);

    messageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String act = intent.getStringExtra("act");

        // Broadcasts without an "act" extra make act null, so equals would throw here.
        if (act.equals("message_reload")) {
          if (adapter != null) {
            final String recordId = intent.getStringExtra("record_id");
            requestParams.clear();
            requestParams.add(new BasicNameValuePair("user_id",
                String.valueOf(PrefsHelper.getInteger("user_id", 0))));
            requestParams.add(new BasicNameValuePair("room_id", String.valueOf(roomData.getUserId())));
            // No "next" field is sent, so the newest page comes back; nextCursor keeps the cursor of
            // the older pages already loaded.
            apiClient.getRecordList(requestParams, new ApiCallback() {
              @Override
              public void onResponse(String serverData) {
                try {
                  JSONObject jsonObject = new JSONObject(serverData);
                  int proc = jsonObject.getInt("proc");

                  if (proc == 0) {
                    if (jsonObject.getInt("next") < 0) {
                      refreshLayout.setEnabled(false);
                    }
                    JSONArray recList = new JSONArray(jsonObject.getString("record_list"));

                    for (int i = 0; i < recList.length(); i++) {
                      JSONObject recData = recList.getJSONObject(i);
                      VoiceMessage data = new VoiceMessage();
                      data.populate(recData, roomData);
                      int currentRecordId = recData.getInt("id");

                      // The string id is unboxed to an int for the comparison. A record_id that
                      // isn't numeric throws, and the error goes to the crash report.
                      if (currentRecordId == Integer.valueOf(recordId)) {
                        // Replace the last entry if it is the same recording, otherwise append
                        if (recordList.get(recordList.size() - 1).getMessageId()
                            == Integer.valueOf(recordId)) {
                          recordList.set(recordList.size() - 1, data);
                        } else {
                          recordList.add(data);
                        }
                      }
                    }

                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {

                        adapter.notifyDataSetChanged();
                      }
                    });
                  }
                } catch (Exception ex) {
                  FirebaseCrash.report(ex);
                }
              }
            });
          }
        } else if (act.equals("change_info")) {
          // Rewrites only the entries posted by the signed-in user, using the nickname and profile
          // image now stored in preferences.
          if (recordList != null) {
            for (int i = 0; i < recordList.size(); i++) {
              VoiceMessage data = recordList.get(i);
              if (data.getUserId() == PrefsHelper.getInteger("user_id", 0)) {
                data.setNickname(PrefsHelper.getString("nickname", " "));
                data.setProfileImage(PrefsHelper.getString("profile_img", "null"));
                recordList.set(i, data);
              }
            }

            runOnUiThread(new Runnable() {
              @Override
              public void run() {

                adapter.notifyDataSetChanged();
              }
            });
          }
        }
      }
    };
    // Registered in onCreate and unregistered in onDestroy, so broadcasts still arrive while the
    // screen is paused.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(messageReceiver, new IntentFilter("changeData"));

    reportButton = findViewById(R.id.follow_report_btn);
    reportButton.setOnClickListener(this);
    removeButton = findViewById(R.id.follow_remove_btn);
    removeButton.setOnClickListener(this);
    followText = findViewById(R.id.follow_reply_btn);
    followFollowText = findViewById(R.id.follow_follow_tv);
    followReplyText = findViewById(R.id.follow_reply_tv);
    followReplyLayout = findViewById(R.id.follow_reply_ll);
    followReplyLayout.setOnClickListener(this);
    nicknameText = findViewById(R.id.user_nickname_tv);

    Bundle extras = getIntent().getExtras();
    // The room, cursor and list all come from the launching intent. A missing extras bundle or
    // roomData would throw here, before the screen is set up.
    roomData = (UserProfile) extras.getSerializable("roomData");
    nextCursor = extras.getInt("next");
    // refreshLayout must be found before this point, because an incoming cursor below zero turns
    // off paging immediately.
    if (nextCursor < 0) {
      refreshLayout.setEnabled(false);
    }
    recordList = (ArrayList<VoiceMessage>) getIntent().getSerializableExtra("list");

    nicknameText.setText(roomData.getNickname());

    try {
      // A tier badge appears only for a real tier name. It shows the first letter on the tier's
      // background color, and a bad color string hides the failure by leaving the badge as it was.
      if (!roomData.getTierName().equals("") && !roomData.getTierName().equals("null")) {
        tierCard.setVisibility(View.VISIBLE);
        tierText.setText(roomData.getTierName().substring(0, 1));
        tierCard.setCardBackgroundColor(Color.parseColor(roomData.getTierBgColor()));
      }
    } catch (Exception ex) {
    }

    // The content is shown at once, because the list comes fully formed from the intent and no
    // first request is made.
    mainLayout.setVisibility(View.VISIBLE);
    progressLayout.setVisibility(View.GONE);

    replyButtonLayout = findViewById(R.id.reply_btn_ll);
    replyButtonLayout.setOnClickListener(this);
    replyText = findViewById(R.id.reply_tv);
    // Runs last, after recordList and roomData are assigned, because both the adapter and the
    // timer read them.
    setupAdapter();
    setupToolbar();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // No break follows, so the call falls through to the superclass handler after finish.
        finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Must match the registration in onCreate; without it the receiver would keep this activity
    // alive and keep getting broadcasts.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops the background label updates while the screen is hidden. The timer field is kept, so
    // onResume can tell that the adapter already exists.
    if (timer != null) {
      timer.cancel();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // On the first resume after onCreate, timer is already set, so the updates are cancelled and
    // started again, and the first pass runs at once. setupAdapter runs again only in the odd case
    // where a timer exists but no task does.
    if (timer != null) {
      if (timerTask != null) {
        startTimeUpdates();
      } else {
        setupAdapter();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    updateLabels();
  }
}

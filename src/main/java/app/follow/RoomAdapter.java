/*
 * Shows chat rooms as pages in a ViewPager2, one page per room, and each page holds a nested list
 * of voice recordings. The first time a room is bound, its first page of recordings is fetched
 * from the server and cached by room id, together with the next page number and a nested list
 * adapter for that room; later binds reuse this cache. A swipe-to-refresh fetches an older page
 * and puts it at the front of the cached list. On both paths a native ad row may be inserted
 * before the rows appear. A local broadcast rewrites the current user's name and picture in cached
 * recordings, and updateTimeLabels recomputes relative ages for the room at a given pager
 * position.
 */
package app.follow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.activity.FollowListActivity;
import com.syrodex.voicepingpong2.activity.ReplyPostActivity;
import com.syrodex.voicepingpong2.activity.RoomListActivity;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;
import com.google.firebase.crash.FirebaseCrash;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import api.ApiCallback;
import api.ResultCallback;
import api.ServerApi;
import api.TextResultListener;
import app.model.UserProfile;
import app.model.VoiceMessage;
import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import app.util.PurchaseManager;
import app.util.VipManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * placeholderLayout covers the pager until the first room page is ready; it is set to null
     * once revealed, so null afterwards means "first reveal done" and later reveals only swap a
     * holder's progress and content layouts.
     */
    private LinearLayout placeholderLayout, headerLayout;
    /**
     * The same list instance the caller passed in: this adapter removes a room from it when the
     * server answers proc -2, and re-stores a room in it when it is followed.
     */
    private ArrayList<UserProfile> rooms;
    private Context context;
    /**
     * Made visible on the first reveal, and its swipe input is turned on after any room loads
     * successfully.
     */
    private ViewPager2 viewPager;

    private ServerApi chatApi;
    /**
     * Each request gets a new list, filled just before its call: the request reads it on a
     * background thread, so a list reused by the next request could change under it.
     */
    private ArrayList<NameValuePair> params;
    /**
     * Used here only for the gift dialog and the follow request.
     */
    private PurchaseManager followApi;
    private DialogHelper dialogs;
    /**
     * Asked whether the user is subscribed when following, and shows the subscribe dialog.
     */
    private VipManager userApi;
    private LocalizedStrings translator;

    private BroadcastReceiver changeReceiver;
    /**
     * Set only by updateTimeLabels; the broadcast receiver and the label refresh notify only this
     * room's nested adapter, so that adapter must exist by then.
     */
    private int currentRoomId;

    /**
     * Each map below is keyed by the room's getUserId(). A room with no entry here has not loaded
     * yet, and binding it triggers the first fetch.
     */
    private HashMap<Integer, ArrayList<VoiceMessage>> recordingsByRoom;
    /**
     * One nested adapter per room, created on its first bind and reused on every later bind, so it
     * keeps pointing at the cached recordings list that prepends and ad inserts change in place.
     */
    private HashMap<Integer, RecordingListAdapter> adaptersByRoom;
    /**
     * The "next" value from the server's last answer for the room; bindRoomHolder unboxes it, so
     * it must be stored before that call.
     */
    private HashMap<Integer, Integer> nextPageByRoom;
    /**
     * Filled on every bind, before the request goes out, because the first-load response finds the
     * room again by the server's room_id.
     */
    private HashMap<Integer, UserProfile> roomsById;

    /**
     * Must be set before a delete can succeed, as the delete response calls it without a check.
     */
    private RoomRemovedListener listener;

    public void setListener(RoomRemovedListener listener) {
        this.listener = listener;
    }

    /**
     * context must be an Activity: it is cast to one to run on the UI thread, to inflate dialogs
     * and to start activities for a result.
     */
    public RoomAdapter(Context context, ArrayList<UserProfile> rooms, LinearLayout placeholderLayout, LinearLayout headerLayout, ViewPager2 viewPager) {
        this.rooms = rooms;
        this.context = context;

        recordingsByRoom = new HashMap<>();
        adaptersByRoom = new HashMap<>();
        nextPageByRoom = new HashMap<>();
        roomsById = new HashMap<>();

        this.chatApi = new ServerApi(context);
        this.params = new ArrayList<>();
        this.followApi = new PurchaseManager(context);
        this.dialogs = new DialogHelper(context);
        this.userApi = new VipManager(context);
        this.translator = new LocalizedStrings(context);

        // Only the call's effect is wanted; the returned instance is dropped, and PrefsHelper is
        // read below through its static getters.
        PrefsHelper.getInstance(context);

        this.placeholderLayout = placeholderLayout;
        this.headerLayout = headerLayout;
        this.viewPager = viewPager;

        // Listens for the "act" extra on the "changeData" action; the extra must be present, as it
        // is compared without a null check.
        changeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "message_reload" is accepted and ignored.
                if (intent.getStringExtra("act").equals("message_reload")) {

                } else if (intent.getStringExtra("act").equals("change_info")) {
                    // Every cached room is walked, not only the one on screen, so recordings the
                    // current user posted show the new profile wherever they appear.
                    if (recordingsByRoom != null) {
                        for (int key : recordingsByRoom.keySet()) {
                            ArrayList<VoiceMessage> recordings = recordingsByRoom.get(key);

                            for (int i = 0; i < recordings.size(); i++) {
                                VoiceMessage message = recordings.get(i);
                                // The current user is matched by the stored "user_id" (default 0),
                                // and the new nickname and image come from prefs, with the string
                                // "null" when no image is stored.
                                if (message.getUserId() == PrefsHelper.getInteger("user_id", 0)) {
                                    message.setNickname(PrefsHelper.getString("nickname", ""));
                                    message.setProfileImage(PrefsHelper.getString("profile_img", "null"));
                                    // The message is changed in place, so re-storing it and the
                                    // list does not change their contents.
                                    recordings.set(i, message);
                                }
                            }

                            recordingsByRoom.put(key, recordings);
                        }

                        ((Activity) RoomAdapter.this.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the current room's adapter is refreshed here; the other
                                // rooms' changed rows are drawn when their pages are next laid
                                // out.
                                adaptersByRoom.get(currentRoomId).notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };

        // Registered once per adapter, for the "changeData" action, until unregister() is called.
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(changeReceiver, new IntentFilter("changeData"));
    }

    /** The owner calls this when the adapter goes away, as its receiver holds the screen. */
    public void unregister() {
        // Must be called once by the owner; after it, "changeData" broadcasts no longer reach this
        // adapter.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(changeReceiver);
    }

    /**
     * Used on a room's first load when it has more than one record. The page stays on its progress
     * view until the ad either loads or fails, because both callbacks do the reveal.
     */
    private void loadNativeAd(RoomViewHolder holder, ArrayList<VoiceMessage> recordings, int viewPosition) {
        AdLoader adLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                        VoiceMessage message = new VoiceMessage();
                        message.attachNativeAd(unifiedNativeAd);

                        // The ad row goes in at viewPosition in the list that has already been
                        // cached for the room. For 5 records the position is 4, so the ad sits
                        // just before the last record.
                        recordings.add(viewPosition, message);
                        // The outer pager is refreshed, not the nested list; the rebind finds the
                        // room cached and calls bindRoomHolder again, which shows the new row.
                        RoomAdapter.this.notifyDataSetChanged();

                        // First reveal: the placeholder is hidden and the pager shown, then the
                        // field is nulled so later pages take the short path below.
                        if (placeholderLayout != null) {
                            placeholderLayout.setVisibility(View.GONE);
                            viewPager.setVisibility(View.VISIBLE);

                            holder.roomLayout.setVisibility(View.VISIBLE);
                            holder.progressLayout.setVisibility(View.GONE);

                            placeholderLayout = null;
                        } else {
                            holder.progressLayout.setVisibility(View.GONE);
                            holder.roomLayout.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // A failed ad reveals the page the same way, with no ad row added.
                        if (placeholderLayout != null) {
                            placeholderLayout.setVisibility(View.GONE);
                            viewPager.setVisibility(View.VISIBLE);

                            holder.roomLayout.setVisibility(View.VISIBLE);
                            holder.progressLayout.setVisibility(View.GONE);

                            placeholderLayout = null;
                        } else {
                            holder.progressLayout.setVisibility(View.GONE);
                            holder.roomLayout.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setRequestCustomMuteThisAd(true)
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Used for older pages. The batch in temp gets the ad at viewPosition and is then added as a
     * whole at the front of the room's cached list, so the older rows appear only once the ad
     * result arrives.
     */
    private void loadNativeAdAndPrepend(ArrayList<VoiceMessage> recordings, ArrayList<VoiceMessage> temp, int viewPosition) {
        AdLoader adLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                        try {
                            VoiceMessage message = new VoiceMessage();
                            message.attachNativeAd(unifiedNativeAd);

                            // An empty page gives viewPosition -1. This add then throws, the catch
                            // swallows it and nothing is prepended, which leaves the list as it
                            // was.
                            temp.add(viewPosition, message);

                            recordings.addAll(0, temp);
                        } catch (Exception ex) {
                        }

                        RoomAdapter.this.notifyDataSetChanged();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        try {
                            // Without an ad, the batch is prepended unchanged.
                            recordings.addAll(0, temp);
                        } catch (Exception e) {
                        }

                        RoomAdapter.this.notifyDataSetChanged();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setRequestCustomMuteThisAd(true)
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build())
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Fetches one older page for the room, with the page number taken from nextPageByRoom by the
     * refresh listener. The room id sent is the room's getUserId().
     */
    private void fetchRecordingsPage(ArrayList<VoiceMessage> recordings, UserProfile user, int page) {
        params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        params.add(new BasicNameValuePair("room_id", String.valueOf(user.getUserId())));
        params.add(new BasicNameValuePair("next", String.valueOf(page)));

        chatApi.getRecordList(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                ArrayList<VoiceMessage> temp = new ArrayList<>();

                try {
                    JSONObject body = new JSONObject(response);

                    if (body.getInt("proc") == 0) {
                        int nextPage = body.getInt("next");

                        JSONArray records = new JSONArray(body.getString("record_list"));

                        for (int i = 0; i < records.length(); i++) {
                            JSONObject record = records.getJSONObject(i);
                            VoiceMessage message = new VoiceMessage();
                            message.populate(record, user);
                            temp.add(message);
                        }

                        // The ad goes just before the last row of the batch. For example, with 10
                        // rows it goes in at index 9, and the tenth row moves to index 10.
                        loadNativeAdAndPrepend(recordings, temp, records.length() - 1);
                        // The next page number is stored at once, before the prepend waits on the
                        // ad; it takes effect when the page is next bound. For example, next=0
                        // turns the refresh off at that point.
                        nextPageByRoom.put(user.getUserId(), nextPage);
                    }
                } catch (Exception e) {
                    // A malformed or failed response is only reported to crash reporting; the list
                    // does not change.
                    FirebaseCrash.report(e);
                }
            }
        });
    }

    /**
     * Builds a confirm dialog from the shared custom layout, with localized labels. Only OK sends
     * the delete; Cancel, a tap on the content area, or a back press just closes it.
     */
    private void showDeleteChatDialog(UserProfile user) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View layout = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_toast_to_dialog, null);

        TextView title = layout.findViewById(R.id.noti_title_tv);
        LinearLayout content = layout.findViewById(R.id.custom_dialog_ll);
        LinearLayout btns = layout.findViewById(R.id.btn_ll);
        Button ok = layout.findViewById(R.id.dialog_ok_btn);
        Button cancel = layout.findViewById(R.id.dialog_cancel_btn);
        TextView text = layout.findViewById(R.id.dialog_content_tv);

        title.setText(translator.localize("Notice"));
        text.setText(translator.localize("Delete Chat?"));
        ok.setText(translator.localize("Ok"));
        cancel.setText(translator.localize("Cancel"));

        dialogBuilder.setView(layout);
        AlertDialog dialog = dialogBuilder.create();

        // The button row and the cancel button are turned visible here for this confirm use of the
        // layout.
        btns.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);

        dialog.setCancelable(true);

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                sendDeleteChatRequest(user);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * On proc 0, the owner is told through the listener, and the adapter does not remove the room
     * itself. Any other proc, and any parse error, passes silently.
     */
    private void sendDeleteChatRequest(UserProfile user) {
        params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        params.add(new BasicNameValuePair("room_id", String.valueOf(user.getUserId())));

        chatApi.deleteRoom(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject body = new JSONObject(response);
                    if (body.getInt("proc") == 0) {
                        listener.onRoomDeleted(user);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Delegates to the room's nested adapter, so the room must have been bound at least once.
     */
    public void updateRecording(VoiceMessage message, int index, int roomId) {
        adaptersByRoom.get(roomId).updateRecording(message, index);
    }

    /**
     * Wires one room page: the nested list and the report, remove, reply, gift and follow
     * controls. It is called after a room's first load and on each bind of a cached room, and it
     * needs the room's nextPageByRoom entry.
     */
    public void bindRoomHolder(RoomViewHolder holder, Context context, ArrayList<VoiceMessage> recordings, UserProfile user) {
        // Rooms Recording List
        holder.recordingsList.setLayoutManager(new LinearLayoutManagerWrapper(context));
        holder.recordingsList.setHasFixedSize(true);
        // The adapter is created on the room's first bind only. Later binds attach the same
        // adapter, so prepends and ad inserts made to the cached list show through it.
        if (adaptersByRoom.get(user.getUserId()) == null) {
            RecordingListAdapter mAdapter = new RecordingListAdapter(context, recordings, user, headerLayout);
            holder.recordingsList.setAdapter(mAdapter);

            adaptersByRoom.put(user.getUserId(), mAdapter);
        } else {
            holder.recordingsList.setAdapter(adaptersByRoom.get(user.getUserId()));
        }

        if (recordings.size() > 0) {
            // Starts the page at the last row of the list.
            holder.recordingsList.scrollToPosition(recordings.size() - 1);
        }

        // A positive next page means older recordings exist. For example, with next=2 a pull
        // fetches page 2, and the listener reads the map when it fires, so it uses the newest
        // stored value.
        if (nextPageByRoom.get(user.getUserId()) > 0) {
            holder.refreshLayout.setEnabled(true);
            holder.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is stopped at once; the rows arrive later, when the ad result
                    // comes back.
                    holder.refreshLayout.setRefreshing(false);
                    fetchRecordingsPage(recordings, user, nextPageByRoom.get(user.getUserId()));
                }
            });
        } else {
            holder.refreshLayout.setEnabled(false);
        }

        holder.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's action 1 reports and action 0 blocks; any other action does
                // nothing. Both requests target the room's reply user id.
                dialogs.showReportDialog(user.getNickname(), new ResultCallback() {
                    @Override
                    public void onResult(int action, int reportNo) {
                        //report or block
                        if (action == 1) {
                            params = new ArrayList<>();
                            params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                            params.add(new BasicNameValuePair("report_user_id", String.valueOf(user.getReplyUserId())));
                            params.add(new BasicNameValuePair("report_no", String.valueOf(reportNo)));

                            chatApi.reportRoom(params, new ApiCallback() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        ((Activity) RoomAdapter.this.context).finish();
                                        Intent intent = new Intent(RoomAdapter.this.context, RoomListActivity.class);
                                        RoomAdapter.this.context.startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } else if (action == 0) {
                            params = new ArrayList<>();
                            params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                            params.add(new BasicNameValuePair("block_user_id", String.valueOf(user.getReplyUserId())));
                            params.add(new BasicNameValuePair("room_id", String.valueOf(user.getUserId())));

                            chatApi.blockRoom(params, new ApiCallback() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        // A block shows a toast, then restarts the room list the
                                        // same way as a report.
                                        Toast.makeText(RoomAdapter.this.context, translator.localize("Successfully blocked."), Toast.LENGTH_SHORT).show();
                                        ((Activity) RoomAdapter.this.context).finish();
                                        Intent intent = new Intent(RoomAdapter.this.context, RoomListActivity.class);
                                        RoomAdapter.this.context.startActivity(intent);
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteChatDialog(user);
            }
        });

        //Reply Gift Follow
        holder.giftText.setText(translator.localize("Gift"));
        holder.replyText.setText(translator.localize("Reply"));

        holder.replyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reply screen with the room under request code 2222, and the calling
                // activity receives the result.
                Intent intent = new Intent(RoomAdapter.this.context, ReplyPostActivity.class);
                intent.putExtra("roomData", user);
                // Uses the last recording's file under the cache "temp" folder; a room with no
                // recording sends none.
                if (recordings.size() > 0) {
                    intent.putExtra("filePath", RoomAdapter.this.context.getCacheDir() + "/temp/" + recordings.get(recordings.size() - 1).getFileName());
                }
                ((Activity) RoomAdapter.this.context).startActivityForResult(intent, 2222);
            }
        });

        holder.giftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the gift dialog for the room's nickname and reply user id; the dialog's
                // result changes nothing here.
                followApi.showGiftDialog(user.getNickname(), user.getReplyUserId(), new TextResultListener() {
                    @Override
                    public void onTextReceived(String result, String content) {
                        result.equals("back");
                    }
                });
            }
        });

        holder.followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An already-followed room opens the follow list; otherwise a follow request is
                // sent with the user's subscription state.
                if (user.getFollowing()) {
                    Intent intent = new Intent(RoomAdapter.this.context, FollowListActivity.class);
                    RoomAdapter.this.context.startActivity(intent);
                } else {
                    followApi.followUser(user.getNickname(), user.getReplyUserId(), userApi.isSubscribed(), new TextResultListener() {
                        @Override
                        public void onTextReceived(String action, String result) {
                            // The "follow" action shows a notice. When it is dismissed, the room
                            // is marked followed, the page's labels are updated and a screen
                            // opens, chosen by comparing the action string with "ad".
                            if (action.equals("follow")) {
                                dialogs.showNoticeWithDismiss(translator.localize("You followed this account"), new ResultCallback() {
                                    @Override
                                    public void onResult(int ad, int reportNo) {
                                        if (action.equals("ad")) {
                                            int index = rooms.indexOf(user);
                                            // The flag is set on the shared object itself, so
                                            // rooms and roomsById both see it; the set and put
                                            // re-store the same reference.
                                            user.setFollowing(true);
                                            rooms.set(index, user);
                                            roomsById.put(user.getUserId(), user);

                                            holder.replyButton.setText(translator.localize("Following"));
                                            holder.giftImage.setVisibility(View.GONE);

                                            Intent intent = new Intent(RoomAdapter.this.context, FollowListActivity.class);
                                            intent.putExtra("kind", 1);
                                            intent.putExtra("ad", "ad");
                                            // Starts the follow list with kind 1 in a new task,
                                            // clearing any activities above an existing instance.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            RoomAdapter.this.context.startActivity(intent);
                                        } else {
                                            int index = rooms.indexOf(user);
                                            user.setFollowing(true);
                                            rooms.set(index, user);
                                            roomsById.put(user.getUserId(), user);

                                            holder.replyButton.setText(translator.localize("Following"));
                                            holder.giftImage.setVisibility(View.GONE);

                                            Intent intent = new Intent(RoomAdapter.this.context, ReplyPostActivity.class);
                                            intent.putExtra("roomData", user);
                                            intent.putExtra("ad", "ad");
                                            ((Activity) RoomAdapter.this.context).startActivityForResult(intent, 2222);
                                        }
                                    }
                                });
                            } else {
                                // Any other action offers VIP; choosing "ok" opens the subscribe
                                // dialog, whose result changes nothing here.
                                dialogs.showVipDialog("You are unable to follow more people at this time.", new TextResultListener() {
                                    @Override
                                    public void onTextReceived(String result, String content) {
                                        if (result.equals("ok")) {
                                            userApi.showSubscribeDialog(new TextResultListener() {
                                                @Override
                                                public void onTextReceived(String result, String content) {
                                                    result.equals("ok");
                                                }
                                            });
                                        }
                                    }
                                });

                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A single view type; every page inflates the same room layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_list, parent, false);
        return new RoomViewHolder(v);
    }

    /**
     * index is a pager position and is reduced modulo the room count. currentRoomId is set even
     * when the room has not loaded, in which case nothing else happens.
     */
    public void updateTimeLabels(int index) {
        try {
            // With no rooms left, the modulo throws, and the outer catch makes the call do
            // nothing; a bad date later stops the loop and skips the refresh in the same way.
            int roomIndex = index % rooms.size();

            currentRoomId = rooms.get(roomIndex).getUserId();

            if (recordingsByRoom.get(currentRoomId) != null) {
                ArrayList<VoiceMessage> recordings = recordingsByRoom.get(currentRoomId);
                Long now = System.currentTimeMillis();

                // Both dates are parsed with this pattern in the device's default time zone, so
                // their difference does not depend on the zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                for (int i = 0; i < recordings.size(); i++) {
                    VoiceMessage message = recordings.get(i);
                    // A native-ad row has no dates to age.
                    if (message.getNativeAd() != null) continue;

                    Date serverDate = format.parse(message.getServerDate());
                    Date createDate = format.parse(message.getUpdatedAt());

                    // The server-minus-device clock offset is taken once per message and kept.
                    // Example: server date 12:00:00 while the device reads 11:59:00 gives +60000
                    // ms.
                    if (message.getTimestamp() == null) {
                        message.setTimestamp(serverDate.getTime() - now);
                    }

                    // Estimated server time now, minus the update time. Continuing the example:
                    // one minute later the device reads 12:00:00 and the estimate is 12:01:00.
                    // With updatedAt 10:30:00, the diff is 1h31m, toDays is 0 and toHours is 1.
                    Long diff = (now + message.getTimestamp()) - createDate.getTime();
                    String messageLabel = "";

                    // The largest non-zero unit wins. From the example, this gives the "{hours}
                    // hours ago" template with date "1"; the placeholders are filled wherever
                    // these fields are displayed.
                    if (TimeUnit.MILLISECONDS.toDays(diff) != 0) {
                        messageLabel = "{days} days ago";
                        message.setDate(String.valueOf(TimeUnit.MILLISECONDS.toDays(diff)));
                    } else if (TimeUnit.MILLISECONDS.toHours(diff) != 0) {
                        messageLabel = "{hours} hours ago";
                        message.setDate(String.valueOf(TimeUnit.MILLISECONDS.toHours(diff)));
                    } else if (TimeUnit.MILLISECONDS.toMinutes(diff) != 0) {
                        messageLabel = "{minutes} minutes ago";
                        message.setDate(String.valueOf(TimeUnit.MILLISECONDS.toMinutes(diff)));
                    } else {
                        // Under one minute, the message keeps its previous label and date.
                        continue;
                    }

                    message.setDateAgo(messageLabel);

                    recordings.set(i, message);
                }

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adaptersByRoom.get(currentRoomId).notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public int getItemCount() {
        // With more than one room the count is effectively unbounded, so paging wraps around
        // forever. Positions are reduced modulo the room count. For example, position 7 with 3
        // rooms shows room 1. One room, or none left, is counted as it is.
        if (rooms.size() <= 1) {
            return rooms.size();
        }

        return Integer.MAX_VALUE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RoomViewHolder) {
            RoomViewHolder mHolder = (RoomViewHolder) holder;
            int realPosition = position % rooms.size();
            UserProfile user = rooms.get(realPosition);
            // The room is recorded on the holder before the request, so the response can tell
            // whether the holder still shows it.
            mHolder.roomId = user.getUserId();

            // Stored before the request, because the response finds the room by the server's
            // room_id.
            roomsById.put(user.getUserId(), user);

            if (recordingsByRoom.get(user.getUserId()) == null) {
                // While the placeholder still covers the pager, the page content is shown behind
                // it; otherwise a white progress view stands in until the reveal.
                if (placeholderLayout != null) {
                    mHolder.progressLayout.setVisibility(View.GONE);
                    mHolder.roomLayout.setVisibility(View.VISIBLE);
                } else {
                    mHolder.progressLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
                    mHolder.progressLayout.setVisibility(View.VISIBLE);
                    mHolder.roomLayout.setVisibility(View.GONE);
                }

                // The first fetch sends no "next", only the user and room ids.
                params = new ArrayList<>();
                params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                params.add(new BasicNameValuePair("room_id", String.valueOf(user.getUserId())));

                chatApi.getRecordList(params, new ApiCallback() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<VoiceMessage> temp = new ArrayList<>();

                        try {
                            JSONObject body = new JSONObject(response);

                            int proc = body.getInt("proc");
                            if (proc == 0) {
                                // Swiping between rooms is turned on once any room loads
                                // successfully.
                                viewPager.setUserInputEnabled(true);

                                int nextPage = body.getInt("next");

                                // The string "null" counts as not following; any other value is
                                // read as a boolean.
                                if (!body.getString("is_following").equals("null")) {
                                    roomsById.get(body.getInt("room_id")).setFollowing(body.getBoolean("is_following"));
                                } else {
                                    roomsById.get(body.getInt("room_id")).setFollowing(false);
                                }

                                JSONArray records = new JSONArray(body.getString("record_list"));

                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject record = records.getJSONObject(i);
                                    VoiceMessage message = new VoiceMessage();
                                    message.populate(record, roomsById.get(body.getInt("room_id")));
                                    temp.add(message);
                                }

                                // The holder may have been rebound to another room while this one
                                // loaded; then this answer only fills the cache.
                                boolean shown = mHolder.roomId == user.getUserId();

                                // With two or more records, the ad callbacks do the reveal. With 0
                                // or 1 record there is no ad, and the page is revealed here if the
                                // holder still shows this room.
                                if (records.length() > 1) {
                                    loadNativeAd(mHolder, temp, records.length() - 1);
                                } else if (shown) {
                                    if (placeholderLayout != null) {
                                        placeholderLayout.setVisibility(View.GONE);
                                        viewPager.setVisibility(View.VISIBLE);

                                        mHolder.roomLayout.setVisibility(View.VISIBLE);
                                        mHolder.progressLayout.setVisibility(View.GONE);

                                        placeholderLayout = null;
                                    } else {
                                        mHolder.progressLayout.setVisibility(View.GONE);
                                        mHolder.roomLayout.setVisibility(View.VISIBLE);
                                    }
                                }

                                // The cache is filled even when the holder has moved on, so the
                                // room's next bind skips the request. This is the same temp list
                                // the ad callback later inserts into.
                                recordingsByRoom.put(body.getInt("room_id"), temp);
                                nextPageByRoom.put(body.getInt("room_id"), nextPage);
                                // Binds only when the holder still shows this room; otherwise the
                                // cached data waits for the room's next bind.
                                if (shown) bindRoomHolder(mHolder, context, recordingsByRoom.get(body.getInt("room_id")), roomsById.get(body.getInt("room_id")));
                            } else if (proc == -2) {
                                // proc -2 drops the room from the shared list and refreshes the
                                // pager. For example, going from 2 rooms to 1 makes getItemCount
                                // return 1 instead of the wrapping count.
                                rooms.remove(user);
                                notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            FirebaseCrash.report(e);
                        }
                    }
                });
            } else {
                // A cached room is shown and bound directly, with no request.
                mHolder.progressLayout.setVisibility(View.GONE);
                mHolder.roomLayout.setVisibility(View.VISIBLE);
                bindRoomHolder(mHolder, context, recordingsByRoom.get(user.getUserId()), user);
            }
        }
    }

    /**
     * Views for one room page. The same holder can be rebound to other rooms as the pager recycles
     * pages.
     */
    public class RoomViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView recordingsList;
        private ImageButton reportButton, removeButton;
        private TextView replyButton, replyText, giftText;
        private SwipeRefreshLayout refreshLayout;
        private FrameLayout listContainer;
        private LinearLayout roomLayout, progressLayout, followLayout, giftLayout, replyLayout;
        private ImageView giftImage;
        private Context context;
        // The room last bound to this holder.
        private int roomId;

        public RoomViewHolder(View itemView) {
            super(itemView);

            // Taken from the inflated view; the adapter's own context is the one used for dialogs
            // and activities.
            context = itemView.getContext();
            recordingsList = itemView.findViewById(R.id.recordings_rv);
            reportButton = itemView.findViewById(R.id.report_btn);
            removeButton = itemView.findViewById(R.id.remove_btn);
            replyButton = itemView.findViewById(R.id.reply_btn);
            refreshLayout = itemView.findViewById(R.id.next_recording_sl);
            listContainer = itemView.findViewById(R.id.list_fl);
            roomLayout = itemView.findViewById(R.id.room_ll);
            progressLayout = itemView.findViewById(R.id.callback_progress_ll);
            followLayout = itemView.findViewById(R.id.follow_btn_ll);
            giftLayout = itemView.findViewById(R.id.room_gift_ll);
            giftImage = itemView.findViewById(R.id.gift_iv);
            giftText = itemView.findViewById(R.id.room_gift_tv);
            replyText = itemView.findViewById(R.id.room_reply_tv);
            replyLayout = itemView.findViewById(R.id.room_reply_ll);
        }
    }

    /**
     * Implemented by the owner, which is called after the server confirms that a room's chat was
     * deleted.
     */
    public interface RoomRemovedListener {
        void onRoomDeleted(UserProfile user);
    }
}

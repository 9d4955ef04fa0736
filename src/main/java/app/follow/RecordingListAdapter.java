/*
 * Shows a list of voice messages with native ad rows mixed in and one footer row after them, and
 * plays a recording when it is tapped. Each message's load state picks its row type.
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills it from the
 * message, the room's UserProfile and saved preferences. Tapping a recording shows the overlay and
 * runs DownloadTask, which copies the audio into the cache and then opens MediaPlayerActivity for
 * a result. The click handler and the task share the downloading flag and selectedPosition.
 */
package app.follow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.activity.MediaPlayerActivity;
import com.syrodex.voicepingpong2.activity.ProfileActivity;
import com.syrodex.voicepingpong2.activity.SettingsActivity;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import api.ServerApi;
import config.ApiConfig;
import org.apache.http.NameValuePair;
import app.model.UserProfile;
import app.model.VoiceMessage;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class RecordingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<VoiceMessage> recordings;
    private ArrayList<NameValuePair> params;
    private UserProfile roomData;
    private LocalizedStrings localizer;
    private LinearLayout overlayLayout;
    private ServerApi api;
    /**
     * getItemViewType compares the first two values with VoiceMessage.getLoadState(), and
     * footerType marks the extra last row. onCreateViewHolder gives any type other than adType or
     * footerType a recording row, so a load state such as 0 is also drawn as a recording.
     */
    private final int recordingType = 1;
    private final int adType = 2;
    private final int footerType = 3;
    /**
     * Lets only one download run at a time across all rows; updateRecording, or a failed download,
     * clears it again.
     */
    private boolean downloading = false;

    /**
     * Holds the bound position of the last recording whose tap started a download; DownloadTask
     * passes it to the player under "position".
     */
    private int selectedPosition;

    /**
     * context is cast to Activity when ProfileActivity or MediaPlayerActivity is started, so it
     * must be an Activity. overlayLayout is shown while a download runs and hidden when the
     * download ends.
     */
    public RecordingListAdapter(Context context, ArrayList<VoiceMessage> list, UserProfile roomData, LinearLayout overlayLayout) {
        this.context = context;
        recordings = list;
        this.roomData = roomData;
        localizer = new LocalizedStrings(context);
        this.overlayLayout = overlayLayout;
        // The returned instance is discarded; binding later reads settings through PrefsHelper's
        // static getters.
        PrefsHelper.getInstance(context);
        api = new ServerApi(context);
        params = new ArrayList<>();
    }

    /**
     * Replaces the message in place and rebinds every row through notifyDataSetChanged. position
     * must be between 0 and size minus one, or set throws IndexOutOfBoundsException.
     */
    public void updateRecording(VoiceMessage record, int position) {
        recordings.set(position, record);
        downloading = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer, so 3 messages give 4 rows and the footer sits at position
        // 3. A null list shows no rows, not even the footer.
        return recordings != null ? recordings.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to the list size is the footer, so the list is never indexed past its
        // end here.
        if(position == recordings.size())
            return footerType;
        return recordings.get(position).getLoadState();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The footer has no views to fill.
        if (holder instanceof FooterViewHolder)
            return;
        if (holder instanceof AdViewHolder) {
            // Any failure while filling the ad row is caught and leaves the row as it was, for
            // example a null ad at this position.
            try {
                // Each asset view is registered on the NativeAdView before setNativeAd is called,
                // so the ad is attached with its headline, body and icon already in place.
                NativeAd nativeAd = recordings.get(position).getNativeAd();
                ((AdViewHolder) holder).getHeadlineView().setText(nativeAd.getHeadline());
                ((AdViewHolder) holder).getAdView().setHeadlineView(((AdViewHolder) holder).getHeadlineView());
                ((AdViewHolder) holder).getBodyView().setText(nativeAd.getBody());
                ((AdViewHolder) holder).getAdView().setBodyView(((AdViewHolder) holder).getBodyView());
                // An ad may come without an icon.
                ((AdViewHolder) holder).getIconView().setImageDrawable(nativeAd.getIcon() != null ? nativeAd.getIcon().getDrawable() : null);
                ((AdViewHolder) holder).getAdView().setIconView(((AdViewHolder) holder).getIconView());
                ((AdViewHolder) holder).getAdView().setNativeAd(nativeAd);
            } catch (Exception e) {}
            return;
        }
        if (holder instanceof RecordingViewHolder) {
            // Messages from the signed-in user (user_id in preferences, default 0) align to the
            // end and hide the mail icon and the gift count. Messages from anyone else align to
            // the start.
            final VoiceMessage recording = recordings.get(position);
            //messageLayout
            if(recording.getUserId() == PrefsHelper.getInteger("user_id", 0)){
                ((RecordingViewHolder) holder).getMessageLayout().setGravity(Gravity.END);
                ((RecordingViewHolder) holder).getPopupIcon().setVisibility(View.GONE);
                ((RecordingViewHolder) holder).getGemView().setVisibility(View.GONE);
            }
            else {
                // The count comes from the room's profile, not from this message, so every row
                // from the other side shows the same number. An amount of 1 gives "1Gift" and 3
                // gives "3Gifts", with no space.
                if (roomData.getRecvGemAmount() > 0) {
                    ((RecordingViewHolder) holder).getGemView().setVisibility(View.VISIBLE);
                    if( roomData.getRecvGemAmount() == 1 )
                        ((RecordingViewHolder) holder).getGemView().setText(roomData.getRecvGemAmount() + "Gift");
                    else
                        ((RecordingViewHolder) holder).getGemView().setText(roomData.getRecvGemAmount() + "Gifts");
                }
                else{
                    ((RecordingViewHolder) holder).getGemView().setVisibility(View.GONE);
                }

                ((RecordingViewHolder) holder).getMessageLayout().setGravity(Gravity.START);
                ((RecordingViewHolder) holder).getPopupIcon().setVisibility(View.VISIBLE);
                // Read flag 0 shows a closed envelope tinted red; any other value shows an open
                // envelope tinted grey.
                if(recording.getReadFlag() == 0){
                    ((RecordingViewHolder) holder).getPopupIcon().setImageDrawable(context.getDrawable(R.drawable.ic_baseline_email_24));
                    ((RecordingViewHolder) holder).getPopupIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red)));
                }
                else {
                    ((RecordingViewHolder) holder).getPopupIcon().setImageDrawable(context.getDrawable(R.drawable.ic_open_mail_24));
                    ((RecordingViewHolder) holder).getPopupIcon().setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_60)));
                }
            }

            //title
            if(PrefsHelper.getBoolean("is_edited_username", false) ||
                recording.getUserId() != PrefsHelper.getInteger("user_id", 0)){
                ((RecordingViewHolder) holder).getTitleView().setText(recording.getNickname());
            }
            else {
                ((RecordingViewHolder) holder).getTitleView().setText(localizer.localize("Edit Profile"));
                ((RecordingViewHolder) holder).getTitleView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This handler is set only on the user's own row while is_edited_username
                        // is false, where the title reads Edit Profile.
                        Intent intent = new Intent(context, SettingsActivity.class);
                        context.startActivity(intent);
                    }
                });
            }

            //sex icon
            if(recording.getSex() == 1){
                ((RecordingViewHolder) holder).getSexIcon().setVisibility(View.VISIBLE);
                ((RecordingViewHolder) holder).getSexIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.m_500_1));
            }
            else if(recording.getSex() != 0){
                ((RecordingViewHolder) holder).getSexIcon().setVisibility(View.GONE);
            }
            else {
                ((RecordingViewHolder) holder).getSexIcon().setVisibility(View.VISIBLE);
                ((RecordingViewHolder) holder).getSexIcon().setImageDrawable(context.getResources().getDrawable(R.drawable.w_500_1));
            }

            //date
            if (!recording.getDate().equals("0")) {
                // When the date is not "0", update flag 0 puts the date into the localized dateAgo
                // pattern with String.format, and any other flag shows Updated.
                if(recording.getUpdateFlag() == 0)
                    ((RecordingViewHolder) holder).getDateView().setText(String.format(localizer.localize(recording.getDateAgo()), recording.getDate()));
                else
                    ((RecordingViewHolder) holder).getDateView().setText(localizer.localize("Updated"));
            } else {
                // When the date is "0", only flag 1 sets any text; otherwise the date view keeps
                // whatever it showed before.
                if(recording.getUpdateFlag() == 1)
                    ((RecordingViewHolder) holder).getDateView().setText(localizer.localize("Updated"));
            }

            // The string "null" means no profile picture: the image is cleared and a person icon
            // is set as the background. Any exception is swallowed, for example from a null value
            // failing equals.
            try {
                if (!recording.getProfileImage().equals("null")) {
                    Glide.with(context)
                            .load(ApiConfig.BASE_URL + "/profile/" + recording.getProfileImage())
                            .into(((RecordingViewHolder) holder).getProfileImage());
                } else {
                    ((RecordingViewHolder) holder).getProfileImage().setImageDrawable(null);
                    ((RecordingViewHolder) holder).getProfileImage().setBackground(context.getDrawable(R.drawable.ic_baseline_person_24));
                }
            } catch (Exception e){

            }

            try {
                // The image URL is the message's file host followed by its image path. With "null"
                // the view becomes INVISIBLE and still keeps its space in the layout.
                if (!recording.getRecordImagePath().equals("null")) {
                    ((RecordingViewHolder) holder).getRecordImage().setVisibility(View.VISIBLE);
                    Glide.with(context)
                            .load(recording.getFileHost() + recording.getRecordImagePath())
                            .into(((RecordingViewHolder) holder).getRecordImage());
                } else {
                    ((RecordingViewHolder) holder).getRecordImage().setVisibility(View.INVISIBLE);
                }
            } catch (Exception e){

            }

            ((RecordingViewHolder) holder).getRecordingLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check and the set both run on the main thread, so two quick taps cannot
                    // both start a download.
                    if(downloading == false) {
                        downloading = true;
                        // The overlay is tinted and shown before the task starts, and
                        // onPostExecute hides it again.
                        overlayLayout.setBackgroundColor(context.getResources().getColor(R.color.overlay_dark_20));
                        overlayLayout.setVisibility(View.VISIBLE);
                        DownloadTask downloadTask = new DownloadTask(recording);
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // This is assigned after the task starts but still in time: onPostExecute
                        // is posted to the main thread and cannot run until this handler returns.
                        selectedPosition = position;
                    }
                }
            });

            ((RecordingViewHolder) holder).getProfileCard().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result returns to the hosting activity with request code 9999.
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("roomData", roomData);
                    intent.putExtra("user_id", recording.getUserId());
                    ((Activity)context).startActivityForResult(intent, 9999);
                }
            });
        }
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        RecyclerView.ViewHolder holder;
        // The footer type is checked first, then the ad type, and every other value falls through
        // to a recording row.
        if (viewType == footerType) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            holder = new FooterViewHolder(itemView);
        }
        else if (viewType == adType){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_natice_ad_item, parent, false);
            holder = new AdViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_list_cell, parent, false);
            holder = new RecordingViewHolder(itemView);
        }
        return holder;
    }

    /**
     * The footer row binds nothing; onBindViewHolder returns at once for it.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        private TextView headlineView;
        private TextView bodyView;
        private ImageView iconView;
        private NativeAdView adView;
        private LinearLayout adLayout;

        /**
         * These ids must exist in inbox_natice_ad_item. If one is missing, findViewById gives null
         * and binding then fails inside the catch in onBindViewHolder.
         */
        AdViewHolder(View view){
            super(view);
            headlineView = view.findViewById(R.id.ad_headline);
            adView = view.findViewById(R.id.my_ad_layout);
            iconView = view.findViewById(R.id.ad_app_icon);
            bodyView = view.findViewById(R.id.ad_body_tv);
            adLayout = view.findViewById(R.id.ad_ll);
        }

        public TextView getHeadlineView() {
            return headlineView;
        }

        public TextView getBodyView() {
            return bodyView;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public NativeAdView getAdView() {
            return adView;
        }
    }

    public class RecordingViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView sexIcon;
        private LinearLayout messageLayout;
        private TextView dateView;
        private ImageView popupIcon;
        private CircleImageView profileImage;
        private LinearLayout recordingLayout;
        private CardView profileCard;
        private TextView gemView;
        private ImageView recordImage;

        /**
         * These ids must exist in recording_list_cell, and the getters below return them to
         * onBindViewHolder.
         */
        private RecordingViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.recordings_title_tv);
            sexIcon = view.findViewById(R.id.sex_iv);
            messageLayout = view.findViewById(R.id.message_ll);
            dateView = view.findViewById(R.id.recording_date_tv);
            popupIcon = view.findViewById(R.id.record_popup_iv);
            profileImage = view.findViewById(R.id.user_profile_iv);
            recordingLayout = view.findViewById(R.id.recording_ll);
            profileCard = view.findViewById(R.id.user_profile_cv);
            gemView = view.findViewById(R.id.gem_tv);
            recordImage = view.findViewById(R.id.record_img_iv);
        }

        public TextView getGemView() {
            return gemView;
        }

        public LinearLayout getMessageLayout() {
            return messageLayout;
        }

        public CardView getProfileCard() {
            return profileCard;
        }

        public ImageView getRecordImage() {
            return recordImage;
        }

        public TextView getDateView() {
            return dateView;
        }

        public CircleImageView getProfileImage() {
            return profileImage;
        }

        public LinearLayout getRecordingLayout() {
            return recordingLayout;
        }

        public ImageView getPopupIcon() {
            return popupIcon;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public ImageView getSexIcon() {
            return sexIcon;
        }
    }

    // Downloads the recording into the cache directory, then opens the player
    private class DownloadTask extends AsyncTask<String, Void, String> {
        /**
         * recording is the message captured when the row was tapped. filePath is set on the
         * background thread.
         */
        VoiceMessage recording;
        String filePath;

        public DownloadTask(VoiceMessage recording) {
            this.recording = recording;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Downloads go to a temp folder in the app cache, which is created on first use.
            filePath = context.getCacheDir().getAbsolutePath() + "/temp/";
            File directory = new File(filePath);
            if (!directory.exists())
                directory.mkdirs();
            // Slashes in the server file name become dashes so the file sits directly in the temp
            // folder. For example, "a/b" becomes "a-b.mp3".
            String fileName = filePath + "/" + recording.getFileName().replace("/", "-") + ".mp3";
            try {
                URL url = new URL(recording.getFileHost() + ApiConfig.DOWNLOAD_PATH + "file_name=" + recording.getFileName());
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                // The status code is not checked here. A 4xx or 5xx status makes getInputStream
                // throw, and the catch below turns that into a null result.
                huc.getResponseCode();

                File file = new File(fileName);
                try (InputStream is = huc.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((read = is.read(buffer)) > 0)
                        os.write(buffer, 0, read);
                } finally {
                    // try-with-resources closes both streams before this finally disconnects.
                    huc.disconnect();
                }
            } catch (Exception e) {
                // No file to play: onPostExecute gets null.
                return null;
            }
            // Only the bare name goes to onPostExecute, not the full path under filePath, so "a/b"
            // yields "a-b.mp3".
            return recording.getFileName().replace("/","-") + ".mp3";
        }

        @Override
        protected void onPostExecute(String fileName) {
            // This runs on the main thread, so the overlay is hidden and the player started here
            // rather than in doInBackground. A failed download starts no player and lets the next
            // tap try again.
            overlayLayout.setVisibility(View.GONE);
            if (fileName == null) {
                downloading = false;
                Toast.makeText(context, localizer.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                return;
            }
            // After a successful download the downloading flag stays true. The player gets the
            // room profile, the message, the cached file name and the tapped index, and its result
            // returns with request code 1010.
            Intent intent = new Intent(context, MediaPlayerActivity.class);
            intent.putExtra("room_data", roomData);
            intent.putExtra("record", recording);
            intent.putExtra("filename", fileName);
            intent.putExtra("position", selectedPosition);
            ((Activity) context).startActivityForResult(intent, 1010);
        }
    }

}

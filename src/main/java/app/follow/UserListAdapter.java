/*
 * Shows a scrolling list of user profile cards, with native ad cards mixed into the same list.
 * Each entry's getState() picks its row type: 2 inflates an ad cell bound from the entry's
 * NativeAd, and any other value inflates a user cell. A user cell fills in the name, bio, linked
 * accounts, sex icon, avatar, tier badge, locale flag and bio-voice button, and taps on its
 * avatar, name, bio or account row open the profile screen. Binding the row five from the end
 * calls the LoadMoreListener so the host can add more entries. Tapping a voice icon downloads the
 * clip and opens a player dialog, which release() can pause.
 */
package app.follow;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.activity.ProfileActivity;
import com.syrodex.voicepingpong2.activity.TierActivity;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import api.AdConfig;
import api.AdManager;
import api.AudioDownloadTask;
import api.ResultListener;
import api.ServerApi;
import app.bio.player.BioPlayerDialog;
import app.model.UserProfile2;
import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import app.util.PurchaseManager;
import config.ApiConfig;
import org.apache.http.NameValuePair;

public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the host to fetch more entries; onNearEnd gets the position whose binding
     * triggered it.
     */
    public interface LoadMoreListener {
        void onNearEnd(int position);
    }

    private final int userViewType = 1;
    /**
     * These values match UserProfile2.getState(). onCreateViewHolder compares only adViewType, so
     * any state other than 2 gives a user cell.
     */
    private final int adViewType = 2;

    /**
     * Shared singleton whose banner starts loading at construction and is handed to each bio
     * player dialog.
     */
    private AdManager adManager;
    /**
     * The player opened last, or null before any opens and after it is cancelled.
     */
    private BioPlayerDialog bioPlayer;
    private ArrayList<NativeAd> nativeAds;
    private LinearLayout container;

    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show after a notify
     * call.
     */
    private ArrayList<UserProfile2> users;
    private ArrayList<NameValuePair> params;

    private int mode;  // 1 のときはプロフィール画面へ一覧も渡す

    private ServerApi api;
    private PurchaseManager purchaseManager;
    private LocalizedStrings strings;
    private DialogHelper dialogs;

    private LoadMoreListener loadMoreListener;
    public void setLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * Sets up the adapter with an empty native ad list and starts loading the banner that bio
     * player dialogs reuse later.
     */
    public UserListAdapter(Context context, ArrayList<UserProfile2> users, int mode, LinearLayout container) {

        this.context = context;
        this.users = users;

        this.api = new ServerApi(context);
        this.params = new ArrayList<>();
        this.purchaseManager = new PurchaseManager(context);
        this.strings = new LocalizedStrings(context);
        this.dialogs = new DialogHelper(context);
        this.mode = mode;
        this.container = container;

        // Called only for its effect; the returned instance is not kept, and playBioVoice later
        // reads PrefsHelper through a static call.
        PrefsHelper.getInstance(context);

        this.adManager = AdManager.getInstance();
        this.adManager.loadBannerAd(context);

        this.nativeAds = new ArrayList<>();
    }

    /**
     * Same setup as the other constructor, but keeps the caller's native ad list instead of an
     * empty one.
     */
    public UserListAdapter(Context context, ArrayList<UserProfile2> users, int mode, LinearLayout container, ArrayList<NativeAd> nativeAds) {

        this.context = context;
        this.users = users;

        this.api = new ServerApi(context);
        this.params = new ArrayList<>();
        this.purchaseManager = new PurchaseManager(context);
        this.strings = new LocalizedStrings(context);
        this.dialogs = new DialogHelper(context);
        this.mode = mode;
        this.container = container;

        PrefsHelper.getInstance(context);

        this.adManager = AdManager.getInstance();
        this.adManager.loadBannerAd(context);

        this.nativeAds = nativeAds;
    }

    /**
     * Pauses the player if one is referenced; nothing happens when no dialog has opened or the
     * last one was cancelled.
     */
    public void release() {
        if (bioPlayer != null) {
            bioPlayer.pauseIfPlaying();
        }
    }

    /**
     * Redraws the list after an ad row was inserted into it.
     */
    public void refresh() {
        // Rebinds every visible row against the current list and reads the row types again, so an
        // entry whose state changed gets the matching cell.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Counts ad rows too, since ads are entries in the same users list.
        return users.size();
    }

    /**
     * The entry's state is its row type, so an entry with state 2 is bound from the NativeAd it
     * carries.
     */
    @Override
    public int getItemViewType(int position) {
            return users.get(position).getState();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof AdViewHolder) {
            // Any exception, such as a null ad, ends binding at that step and is not rethrown. An ad
            // may come without an icon.
            try {
                NativeAd unifiedNativeAd;
                unifiedNativeAd = users.get(position).getNativeAd();

                AdViewHolder adViewHolder = (AdViewHolder) holder;
                adViewHolder.headlineView.setText(unifiedNativeAd.getHeadline());
                adViewHolder.adView.setHeadlineView(adViewHolder.headlineView);

                adViewHolder.bodyView.setText(unifiedNativeAd.getBody());
                adViewHolder.adView.setBodyView(adViewHolder.bodyView);

                // An ad without an icon clears the image, so a recycled cell does not keep another
                // ad's icon.
                adViewHolder.iconView.setImageDrawable(unifiedNativeAd.getIcon() != null ? unifiedNativeAd.getIcon().getDrawable() : null);
                adViewHolder.adView.setIconView(adViewHolder.iconView);

                // Called after the asset views are registered, so the ad SDK sees the headline,
                // body and icon views it tracks.
                adViewHolder.adView.setNativeAd(unifiedNativeAd);
            } catch (Exception e) {
            }
        }
        else if (holder instanceof UserViewHolder) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;

            // The click lambdas below capture this user and position, so a tap acts on the entry
            // bound at this time.
            final UserProfile2 user = users.get(position);

            userViewHolder.usernameText.setText(user.getNickname());

            // getBio() must not be null. An empty bio hides the bio line, and line breaks become
            // spaces so the text fits the one or two lines allowed below.
            if (!user.getBio().equals("")) {
                userViewHolder.bioText.setText(user.getBio().replace("\n", " "));
                userViewHolder.bioLayout.setVisibility(View.VISIBLE);
            }
            else
                userViewHolder.bioLayout.setVisibility(View.GONE);

            // The account row shows only if at least one of these four IDs is set; a PayPal ID
            // alone leaves it hidden.
            if (user.getInstagramId().equals("") && user.getTwitterId().equals("") && user.getFacebookId().equals("") && user.getTiktokId().equals("")) {
                userViewHolder.instagramText.setVisibility(View.GONE);
                userViewHolder.snsLayout.setVisibility(View.GONE);
            }
            else {
                userViewHolder.snsLayout.setVisibility(View.VISIBLE);
                userViewHolder.instagramText.setVisibility(View.GONE);

                // Builds a comma list of linked services. For example, Instagram and TikTok give
                // "Instagram, TikTok, ", and the last ", " is cut off below.
                StringBuilder snsNames = new StringBuilder();
                if (!user.getInstagramId().equals("")) {
                    snsNames.append("Instagram, ");
                    userViewHolder.instagramIcon.setVisibility(View.VISIBLE);
                }
                else {
                    userViewHolder.instagramIcon.setVisibility(View.GONE);
                }
                if (!user.getTwitterId().equals("")) {
                    snsNames.append("Twitter, ");
                    userViewHolder.twitterIcon.setVisibility(View.VISIBLE);
                }
                else {
                    userViewHolder.twitterIcon.setVisibility(View.GONE);
                }
                if (!user.getFacebookId().equals("")) {
                    snsNames.append("Facebook, ");
                    userViewHolder.facebookIcon.setVisibility(View.VISIBLE);
                }
                else {
                    userViewHolder.facebookIcon.setVisibility(View.GONE);
                }
                if (!user.getTiktokId().equals("")) {
                    snsNames.append("TikTok, ");
                    userViewHolder.tiktokIcon.setVisibility(View.VISIBLE);
                }
                else {
                    userViewHolder.tiktokIcon.setVisibility(View.GONE);
                }
                // PayPal is named in the list, but its icon stays hidden.
                if (!user.getPaypalId().equals("")) {
                    snsNames.append("PayPal, ");
                }
                userViewHolder.paypalIcon.setVisibility(View.GONE);    // 非表示にする

                // In this branch at least one of the four IDs is set, so the builder holds at
                // least one "Name, ". Cutting the last two characters leaves, for example,
                // "Instagram, TikTok".
                userViewHolder.instagramText.setText(snsNames.substring(0, snsNames.length()-2));
            }

            // With neither part shown, the whole block collapses. A bio shown alone gets two
            // lines, and a bio next to the account row gets one.
            if (userViewHolder.bioLayout.getVisibility() == View.GONE && userViewHolder.snsLayout.getVisibility() == View.GONE) {
                userViewHolder.bioContainer.setVisibility(View.GONE);
            }
            else {
                if (userViewHolder.bioLayout.getVisibility() == View.VISIBLE && userViewHolder.snsLayout.getVisibility() == View.GONE) {
                    userViewHolder.bioText.setMaxLines(2);
                }
                else {
                    userViewHolder.bioText.setMaxLines(1);
                }
                userViewHolder.bioContainer.setVisibility(View.VISIBLE);
            }

            try {
                // The values 1 and 0 each pick their own drawable, and any other value hides the
                // icon. Errors here are swallowed so the rest of the cell still binds.
                if (user.getSex() == 1) {
                    userViewHolder.sexIcon.setVisibility(View.VISIBLE);
                    userViewHolder.sexIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.m_500_1));
                } else if (user.getSex() == 0) {
                    userViewHolder.sexIcon.setVisibility(View.VISIBLE);
                    userViewHolder.sexIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.w_500_1));
                } else {
                    userViewHolder.sexIcon.setVisibility(View.GONE);
                }
            }
            catch (Exception e) {

            }

            // アバター表示
            if (!user.getProfileImg().equals("")) {
                // Loaded by file name from the server's profile path. The avatar is enabled so a
                // tap on it opens the profile.
                Glide.with(context).load(ApiConfig.baseUrl+"/profile/"+user.getProfileImg()).into(userViewHolder.avatar);
                userViewHolder.avatar.setEnabled(true);
            }
            else {
                // The image is cleared first, so a recycled cell does not keep another user's one.
                userViewHolder.avatar.setImageDrawable(null);
                userViewHolder.avatar.setBackground(context.getDrawable(R.drawable.ic_baseline_person_24));
                // Disabled so a tap on the placeholder does not open the profile.
                userViewHolder.avatar.setEnabled(false);
            }

            // The avatar, name, bio and account row each open the same profile screen for this
            // user. With mode 1, the whole list goes through the Serializable overload of
            // putExtra, so its entries must serialize too.
            userViewHolder.avatar.setOnClickListener(view -> {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("user", true);
                intent.putExtra("user_id", user.getUserId());
                if (mode == 1) {
                    intent.putExtra("user_datas", users);
                    intent.putExtra("position", position);
                }
                context.startActivity(intent);
            });

            userViewHolder.usernameText.setOnClickListener(view -> {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("user", true);
                intent.putExtra("user_id", user.getUserId());
                if (mode == 1) {
                    intent.putExtra("user_datas", users);
                    intent.putExtra("position", position);
                }
                context.startActivity(intent);
            });

            userViewHolder.bioText.setOnClickListener(view -> {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("user", true);
                intent.putExtra("user_id", user.getUserId());
                if (mode == 1) {
                    intent.putExtra("user_datas", users);
                    intent.putExtra("position", position);
                }
                context.startActivity(intent);
            });

            userViewHolder.snsLayout.setOnClickListener(view -> {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("user", true);
                intent.putExtra("user_id", user.getUserId());
                if (mode == 1) {
                    intent.putExtra("user_datas", users);
                    intent.putExtra("position", position);
                }
                context.startActivity(intent);
            });

            // The literal "null" counts as no tier. The badge shows the first character of the
            // name. Both colors must be strings that Color.parseColor accepts, such as "#RRGGBB",
            // or it throws, and nothing here catches that.
            if (!user.getTierName().equals("") && !user.getTierName().equals("null")) {
                userViewHolder.tierCard.setVisibility(View.VISIBLE);
                userViewHolder.tierText.setText(user.getTierName().substring(0, 1));
                userViewHolder.tierText.setTextColor(Color.parseColor(user.getTierTextColor()));
                userViewHolder.tierCard.setCardBackgroundColor(Color.parseColor(user.getTierBgColor()));

                userViewHolder.tierCard.setOnClickListener(view -> {
                    Intent intent = new Intent(context, TierActivity.class);
                    context.startActivity(intent);
                });
            }
            else
                userViewHolder.tierCard.setVisibility(View.GONE);

            try {
                // The locale becomes a drawable name; for example, "pt-BR" gives "ptbr". "do" is a
                // Java keyword and cannot be a resource name, so that flag is looked up as "dod".
                String locale = user.getLocale().toLowerCase().replaceAll("-", "");
                if (locale.equals("do"))
                    locale = "dod";
                // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws. The
                // catch below skips the flag for such locales.
                int flagId = context.getResources().getIdentifier(locale, "drawable", context.getPackageName());
                userViewHolder.localeIcon.setImageDrawable(context.getResources().getDrawable(flagId));
            }
            catch (Exception ex) {

            }

            try {
                // When the icon is tapped, the voice key is passed to playBioVoice together with
                // the user ID.
                if (!user.getBioVoice().equals("")) {
                    userViewHolder.bioVoiceIcon.setVisibility(View.VISIBLE);
                    userViewHolder.bioVoiceIcon.setOnClickListener(v -> {
                        playBioVoice(user.getBioVoice(), user.getUserId());
                    });
                }
                else
                    userViewHolder.bioVoiceIcon.setVisibility(View.GONE);
            }
            catch (Exception e) {

            }

            // 無限ロード
            if (position == getItemCount() - 5) {
                // Fires only when the row exactly five from the end is bound; for example,
                // position 35 of 40 items. Lists of fewer than five rows never fire it, and
                // binding that row again by scrolling back to it fires it again.
                if (loadMoreListener != null) {
                    loadMoreListener.onNearEnd(position);
                }
            }
        }
    }

    /**
     * Only type 2 gives an ad cell; every other value, including 1, gives a user cell.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == adViewType) {
            holder = new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ad_item, parent, false));
        } else {
            holder = new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_cell, parent, false));
        }
        return holder;
    }

    /**
     * Holds the ad cell's views; they are registered with adView on each bind, not here.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        private TextView headlineView;
        private TextView bodyView;
        private ImageView iconView;
        private NativeAdView adView;

        AdViewHolder(View view) {
            super(view);
            headlineView = view.findViewById(R.id.ad_headline);
            adView = view.findViewById(R.id.my_ad_layout);
            iconView = view.findViewById(R.id.ad_app_icon);
            bodyView  = view.findViewById(R.id.ad_body_tv);
        }
    }

    /**
     * Holds the user cell's views, looked up once per inflated cell and reused as the cell is
     * recycled.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView avatar;
        private TextView usernameText;
        private TextView bioText;
        private ImageView localeIcon;
        private LinearLayout bioLayout;
        private LinearLayout snsLayout;
        private LinearLayout bioContainer;
        private CardView tierCard;
        private TextView tierText;
        private TextView instagramText;
        private ImageView sexIcon;
        private ImageView instagramIcon;
        private ImageView twitterIcon;
        private ImageView facebookIcon;
        private ImageView tiktokIcon;
        private ImageView paypalIcon;
        private ImageView bioVoiceIcon;

        private UserViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.user_profile_iv);
            tierCard = view.findViewById(R.id.user_tier_cv);
            tierText = view.findViewById(R.id.user_tier_tv);
            localeIcon = view.findViewById(R.id.user_locale_iv);
            usernameText = view.findViewById(R.id.user_username_tv);
            bioText = view.findViewById(R.id.user_bio_tv);
            bioLayout = view.findViewById(R.id.user_bio_ll);
            bioVoiceIcon = view.findViewById(R.id.user_bio_voice_iv);
            bioContainer = view.findViewById(R.id.bio_ll);
            instagramText = view.findViewById(R.id.user_instagram_tv);
            sexIcon = view.findViewById(R.id.user_sex_iv);
            snsLayout = view.findViewById(R.id.sns_ll);
            instagramIcon = view.findViewById(R.id.instagram_iv);
            twitterIcon = view.findViewById(R.id.twitter_iv);
            facebookIcon = view.findViewById(R.id.facebook_iv);
            tiktokIcon = view.findViewById(R.id.tiktok_iv);
            paypalIcon = view.findViewById(R.id.paypal_iv);
        }
    }

    /**
     * Downloads the bio audio, then opens a player dialog with the preloaded banner. The dialog is
     * kept in bioPlayer so release() can pause it, and is dropped when cancelled.
     */
    private void playBioVoice(String key, int userId) {
        // Runs on the thread pool executor, so several downloads can run side by side instead of
        // waiting in AsyncTask's default serial queue.
        new AudioDownloadTask(context, userId, new ResultListener() {
            @Override
            public void onResult(String key, int statusCode) {
                // The dialog gets the key passed to this callback, not the method's own key
                // argument.
                bioPlayer = new BioPlayerDialog(context, key, userId, adManager.getBannerView(), new AdConfig() {});
                PrefsHelper.getInteger("device_width", 0).intValue();
                // Cancelling clears the reference, so release() does not try to pause a dialog
                // that is already gone.
                bioPlayer.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        bioPlayer = null;
                    }
                });
                bioPlayer.show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

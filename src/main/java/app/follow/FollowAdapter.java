/*
 * Backs a RecyclerView list of followed users mixed with native ad rows. It binds each FollowItem
 * into a cell and wires the cell's clicks to server calls and other screens. followMode switches
 * between two cell behaviours. In mode 1 each row offers unfollow and a one-time star review, and
 * the adapter listens for local "changeData" broadcasts that mark a user as reviewed. In any other
 * mode the row shows a country flag and a gift pill that opens the withdrawal dialog. All requests
 * share one ServerApi and one params list, success is a proc value of 0 in the JSON reply, and the
 * caller's list is edited in place before notifyDataSetChanged.
 */
package app.follow;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.activity.ProfileActivity;
import com.syrodex.voicepingpong2.activity.TierActivity;
import com.syrodex.voicepingpong2.activity.WithdrawalActivity;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.crash.FirebaseCrash;

import de.hdodenhof.circleimageview.CircleImageView;

import api.ApiCallback;
import api.ResultCallback;
import api.ServerApi;
import config.ApiConfig;
import app.model.EarningsInfo;
import app.model.FollowItem;
import app.model.UserProfile;
import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import app.util.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Rows come from the follows list only. Each item's cell type picks an ad cell or a follow cell,
 * and the footer type is kept for a position equal to the list size. Binding and click handling
 * both read the list live, so any change the host makes to it must be followed by a notify call.
 */
public class FollowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used both as a Context and, by cast, as an Activity for inflating dialogs and calling
     * startActivityForResult, so it must be an Activity instance.
     */
    private Context context;
    /**
     * Held by reference, not copied: removals after an unfollow and review updates are visible to
     * whoever passed the list in.
     */
    private ArrayList<FollowItem> follows;
    private ServerApi api;
    /**
     * Shared request body for the point-info, unfollow and review calls. Each caller clears it and
     * then adds its own pairs just before sending.
     */
    private ArrayList<NameValuePair> params;
    private PurchaseManager store;
    private LocalizedStrings translator;
    private DialogHelper dialogs;
    /**
     * 1 selects the following-list behaviour (unfollow, reviews, broadcast receiver). Every other
     * value selects the flag and gift-pill behaviour.
     */
    private int followMode;
    /**
     * Owned by the host screen. It is made visible when an unfollow request starts and hidden when
     * its response arrives.
     */
    private LinearLayout progressLayout;
    /**
     * Set only when followMode is 1, which is also the only case unregister acts on.
     */
    private BroadcastReceiver receiver;
    // A follow item view type.
    private final int TYPE_FOLLOW = 1;
    // The unified native ad view type.
    private final int TYPE_AD = 2;
    /**
     * Optional. When it is null, binding never asks for more rows.
     */
    private LoadMoreListener listener;
    /**
     * Reserved for a row at the index just past the last item; getItemViewType returns it only for
     * that position.
     */
    private final int TYPE_FOOTER = 3;

    /**
     * Records which receivers this adapter registered. It starts empty for every new adapter.
     */
    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    /**
     * Builds the helper objects once per adapter. In mode 1 it also registers a receiver for the
     * "changeData" action with the app-local broadcast manager, so such broadcasts reach only this
     * process.
     */
    public FollowAdapter(Context context, ArrayList<FollowItem> follows, int followMode, LinearLayout progressLayout) {
        this.context = context;
        this.follows = follows;
        api = new ServerApi(context);
        params = new ArrayList<NameValuePair>();
        store = new PurchaseManager(context);
        translator = new LocalizedStrings(context);
        dialogs = new DialogHelper(context);
        this.followMode = followMode;
        this.progressLayout = progressLayout;
        // The returned instance is not kept. The call is made before any of the static
        // PrefsHelper.getInteger reads used by the request handlers.
        PrefsHelper.getInstance(context);

        if (followMode == 1) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only broadcasts whose act extra equals "reviews" are handled. The extra is
                    // read without a null check, so every sender on this action is expected to set
                    // it.
                    if (intent.getStringExtra("act").equals("reviews") == true) {
                        int user_id = intent.getExtras().getInt("user_id");
                        int reviews = intent.getExtras().getInt("reviews");

                        // Linear scan for the first row with a matching user id. For example,
                        // user_id 42 with reviews 4 marks that row reviewed with rating 4 and
                        // stops, so a duplicate id later in the list is left unchanged.
                        for (int i = 0; i < follows.size(); i++) {
                            if (follows.get(i).getUserId() == user_id) {
                                FollowItem updated_item = follows.get(i);
                                updated_item.setReviewed(1);
                                updated_item.setRating(reviews);
                                follows.set(i, updated_item);
                                // Redraws every row, which re-runs onBindViewHolder and so shows
                                // the disabled review control for the updated user.
                                notifyDataSetChanged();

                                break;
                            }
                        }
                    }
                }
            };

            // Guards against adding the same receiver twice; the list then lets the adapter tell
            // that registration has happened.
            if (!receivers.contains(receiver)) {
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("changeData"));
                receivers.add(receiver);
            }
        }
    }

    /**
     * Must be called by the owner when the list goes away in mode 1; otherwise the local broadcast
     * manager keeps a reference to this receiver and to the adapter. In other modes it does
     * nothing.
     */
    public void unregister() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /**
     * Shows a full-screen dialog with the user's earnings and an optional withdrawal action.
     * reward_str must parse as a float and is multiplied by the server's gem unit price. The
     * dialog is shown at once with its progress row visible, and the rest is filled in when
     * getPointInfo answers.
     */
    public void showWithdrawalDialog(final String reward_str) {
        // A Dialog with the app's black no-action-bar theme and no title bar. The content view is
        // set only after all listeners are attached further below.
        final Dialog dialog = new Dialog(context, R.style.AppThemeNoActionBarBlack);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated without a parent because the view becomes the dialog's content view later in
        // this method.
        View view = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_point, null);
        TextView pay_bt = view.findViewById(R.id.pay_bt);
        final LinearLayout progress_ll = view.findViewById(R.id.progress_ll);
        final LinearLayout pay_ll = view.findViewById(R.id.pay_ll);
        pay_bt.setText(translator.localize("Withdrawal"));
        progress_ll.setVisibility(View.VISIBLE);
        final TextView your_earned_tv = view.findViewById(R.id.your_earned_tv);
        ImageView close_iv = view.findViewById(R.id.dialog_close_iv);

        // Clear first so that pairs left over from an earlier unfollow or review request are not
        // sent with this one.
        params.clear();
        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        // Response handling runs in the callback. Any parse error is swallowed, which leaves the
        // progress row showing and the pay row with no click action.
        api.getPointInfo(params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json_result = new JSONObject(response);

                    // proc 0 is the only success value. On any other proc the progress row stays
                    // visible and nothing else is filled in.
                    if (json_result.getInt("proc") == 0) {
                        progress_ll.setVisibility(View.GONE);
                        EarningsInfo info = new EarningsInfo();
                        info.parse(json_result);
                        // Defaults to 1 when the response has no gem_unit_price, so the displayed
                        // earnings then equal the reward count itself.
                        float gem_unit_price = 1;

                        if (json_result.has("gem_unit_price")) {
                            gem_unit_price = Float.valueOf(json_result.getString("gem_unit_price"));
                        }

                        // Worked example: gem_unit_price "0.5" and reward_str "20" give 0.5 × 20 =
                        // 10.0, so the text reads "Your earnings $10.0" using float-to-string
                        // formatting. A reward_str that is not a number throws here and is caught
                        // below.
                        your_earned_tv.setText(translator.localize("Your earnings") + " $" + gem_unit_price * (Float.valueOf(reward_str)));

                        // The pay row becomes clickable only when money remains (remaining_amount
                        // above 0) or a withdrawal is already in progress. Otherwise it stays
                        // inert.
                        if (json_result.getDouble("remaining_amount") > 0 || json_result.getBoolean("is_withdrawing") == true) {
                            pay_ll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The parsed EarningsInfo travels as the "amount" extra, which
                                    // requires it to be Parcelable or Serializable. Result code
                                    // 8888 lets the host activity recognise the reply in
                                    // onActivityResult.
                                    Intent intent = new Intent(context, WithdrawalActivity.class);
                                    intent.putExtra("amount", info);
                                    ((Activity) context).startActivityForResult(intent, 8888);
                                    // The dialog is closed once the withdrawal screen has been
                                    // started, so returning from that screen does not show stale
                                    // earnings.
                                    dialog.cancel();
                                }
                            });
                        }
                    }
                } catch (Exception e) {

                }
            }
        });

        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });
        // Needed because setCancelable(false) below stops the back key from closing the dialog.
        // This listener dismisses on back instead.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    arg0.dismiss();
                }
                // Returning false leaves the key event unconsumed, so other handlers still see it.
                return false;
            }
        });

        dialog.setContentView(view);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Replaces the theme's window background with a semi-transparent overlay colour, so the
        // screen behind shows dimmed.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.overlay_dark_60)));
        // Blocks both outside-touch and back-key cancel. The close icon and the key listener are
        // the ways out.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Holds the views of a native ad row. The headline, body and icon views are registered with
     * the NativeAdView during binding so the ad SDK can track them.
     */
    static class NativeAdHolder  extends RecyclerView.ViewHolder {
        private TextView headlineView;
        private NativeAdView adView;
        private ImageView iconView;
        private TextView bodyView;

        NativeAdHolder(View view) {
            super(view);
            headlineView = view.findViewById(R.id.ad_headline);
            adView = view.findViewById(R.id.my_ad_layout);
            iconView = view.findViewById(R.id.ad_app_icon);
            bodyView = view.findViewById(R.id.ad_body_tv);
        }
    }

    /**
     * Holds the footer row, which has no per-item content.
     */
    static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View view) {
            super(view);
        }
    }

    /**
     * Caches every view of a follow cell. All binding in onBindViewHolder sets visibility
     * explicitly on both branches, because recycled holders keep whatever state the previous row
     * left.
     */
    public class FollowHolder extends RecyclerView.ViewHolder {
        private TextView idView;
        private CircleImageView profileImage;
        private ImageView localeIcon;
        private TextView priceView;
        private TextView bioView;
        private LinearLayout reviewsLayout;
        private LinearLayout reviewsDateLayout;
        private LinearLayout gemCountLayout;
        private LinearLayout followingLayout;
        private LinearLayout bioLayout;
        private ImageView gemIcon;
        private RatingBar ratingBar;
        private TextView deleteView;
        private LinearLayout bioContainer;
        private FrameLayout profileFrame;
        private LinearLayout usernameLayout;
        private ImageView sexIcon;
        private CardView tierCard;
        private TextView tierText;
        private TextView snsText;
        private LinearLayout snsLayout;
        private ImageView instagramIcon;
        private ImageView twitterIcon;
        private ImageView facebookIcon;
        private ImageView tiktokIcon;
        private ImageView paypalIcon;

        private FollowHolder(View view) {
            super(view);

            idView = view.findViewById(R.id.follow_id_tv);
            profileImage = view.findViewById(R.id.follow_profile_iv);
            profileFrame = view.findViewById(R.id.follow_profile_ll);
            localeIcon = view.findViewById(R.id.follow_locale_iv);
            followingLayout = view.findViewById(R.id.following_ll);
            priceView = view.findViewById(R.id.follow_price_tv);
            ratingBar = view.findViewById(R.id.reviews_rb);
            bioView = view.findViewById(R.id.follow_bio_tv);
            reviewsLayout = view.findViewById(R.id.reviews_ll);
            gemCountLayout = view.findViewById(R.id.gem_count_ll);
            gemIcon = view.findViewById(R.id.gem_iv);
            reviewsDateLayout = view.findViewById(R.id.reviews_and_date_ll);
            bioLayout = view.findViewById(R.id.bio_ll);
            deleteView = view.findViewById(R.id.follow_delete_tv);
            bioContainer = view.findViewById(R.id.follow_bio_ll);
            usernameLayout = view.findViewById(R.id.follow_username_ll);
            sexIcon = view.findViewById(R.id.follow_sex_iv);
            tierCard = view.findViewById(R.id.tier_cv);
            tierText = view.findViewById(R.id.tier_tv);
            snsText = view.findViewById(R.id.follow_instagram_tv);
            snsLayout = view.findViewById(R.id.sns_ll);
            instagramIcon = view.findViewById(R.id.instagram_iv);
            twitterIcon = view.findViewById(R.id.twitter_iv);
            facebookIcon = view.findViewById(R.id.facebook_iv);
            tiktokIcon = view.findViewById(R.id.tiktok_iv);
            paypalIcon = view.findViewById(R.id.paypal_iv);
        }
    }

    /**
     * Must be set before rows near the end are bound, or load-more requests are not issued for
     * them.
     */
    public void setLoadMoreListener(LoadMoreListener listener) {
        this.listener = listener;
    }

    /**
     * Counts list items only, ads included. The footer position (equal to size) is not part of
     * this count.
     */
    @Override
    public int getItemCount() {
        return follows.size();
    }

    /**
     * Maps a position to the view type used by onCreateViewHolder. Items report their own cell
     * type, expected to match TYPE_FOLLOW (1) or TYPE_AD (2).
     */
    @Override
    public int getItemViewType(int position) {
        if (position == follows.size()) {
            return TYPE_FOOTER;
        }

        // Any cell type other than the footer or ad values is inflated as a follow cell by
        // onCreateViewHolder.
        return follows.get(position).getCellType();
    }

    /**
     * Dispatches on the holder's class rather than the view type. Every bound field is set on
     * every path so recycled cells do not keep the last row's state. The outer try swallows all
     * exceptions, so a failure partway leaves the row only partly bound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            // Bind the view using the correct data.
            if (holder instanceof NativeAdHolder) {
                // getIcon is dereferenced directly, so an ad without an icon throws and the row is
                // left unbound by the outer catch.
                NativeAd nativeAd = follows.get(position).getNativeAd();
                NativeAdHolder adHolder = (NativeAdHolder) holder;
                adHolder.headlineView.setText(nativeAd.getHeadline());
                adHolder.adView.setHeadlineView(adHolder.headlineView);
                adHolder.bodyView.setText(nativeAd.getBody());
                adHolder.adView.setBodyView(adHolder.bodyView);
                adHolder.iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                adHolder.adView.setIconView(adHolder.iconView);
                // Attaching the ad comes after the asset views are registered, so the ad view
                // knows which children are its headline, body and icon when the ad is set.
                adHolder.adView.setNativeAd(nativeAd);
            } else if (holder instanceof FollowHolder) {
                FollowHolder follow_holder = (FollowHolder) holder;
                FollowItem follow = follows.get(position);
                follow_holder.idView.setText(follow.getNickname());

                try {
                    // The gift count is a string parsed as a float. Examples: "1" shows "1Gift",
                    // "3" shows "3Gifts", "0" hides the pill. A non-numeric count throws and
                    // leaves the pill as the recycled cell had it.
                    if (Float.valueOf(follows.get(position).getGiftCount()) > 0) {
                        follow_holder.gemCountLayout.setVisibility(View.VISIBLE);

                        if (Float.valueOf(follows.get(position).getGiftCount()) == 1) {
                            follow_holder.priceView.setText(follows.get(position).getGiftCount() + "Gift");
                        } else {
                            follow_holder.priceView.setText(follows.get(position).getGiftCount() + "Gifts");
                        }
                    } else {
                        follow_holder.gemCountLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }

                // The literal string "null" marks a user with no profile picture. Any other value
                // is appended to the image base URL under /profile/.
                if (follow.getProfileImage().equals("null") == false) {
                    Glide.with(context).load(ApiConfig.imageBaseUrl + "/profile/" + follow.getProfileImage()).into(follow_holder.profileImage);
                } else {
                    // Clearing the drawable first stops Glide's image from a recycled row showing
                    // over the placeholder background.
                    follow_holder.profileImage.setImageDrawable(null);
                    follow_holder.profileImage.setBackground(context.getDrawable(R.drawable.ic_baseline_person_24));
                }

                try {
                    // Newlines become spaces so the bio fits the one- or two-line limit set later.
                    // A null bio throws here and the text is left unchanged.
                    follow_holder.bioView.setText(follow.getBio().replace("\n", " "));
                } catch (Exception e) {}

                try {
                    // The sns row is hidden only when all four social ids are empty. A PayPal id
                    // alone does not make the row visible.
                    if (follow.getInstagramId().equals("") == true && follow.getTwitterId().equals("") == true && follow.getFacebookId().equals("") == true && follow.getTiktokId().equals("") == true) {
                        follow_holder.snsText.setVisibility(View.GONE);
                        follow_holder.snsLayout.setVisibility(View.GONE);
                    } else {
                        follow_holder.snsLayout.setVisibility(View.VISIBLE);
                        // The joined service names are built but the text view stays hidden; only
                        // the icons are shown.
                        follow_holder.snsText.setVisibility(View.GONE);

                        // Each present service appends "Name, " and shows its icon, while a
                        // missing one hides the icon. This keeps recycled icons in step with the
                        // current user.
                        StringBuilder sb = new StringBuilder();

                        if (follow.getInstagramId().equals("") == false) {
                            sb.append("Instagram, ");
                            follow_holder.instagramIcon.setVisibility(View.VISIBLE);
                        } else {
                            follow_holder.instagramIcon.setVisibility(View.GONE);
                        }

                        if (follow.getTwitterId().equals("") == false) {
                            sb.append("Twitter, ");
                            follow_holder.twitterIcon.setVisibility(View.VISIBLE);
                        } else {
                            follow_holder.twitterIcon.setVisibility(View.GONE);
                        }

                        if (follow.getFacebookId().equals("") == false) {
                            sb.append("Facebook, ");
                            follow_holder.facebookIcon.setVisibility(View.VISIBLE);
                        } else {
                            follow_holder.facebookIcon.setVisibility(View.GONE);
                        }

                        if (follow.getTiktokId().equals("") == false) {
                            sb.append("TikTok, ");
                            follow_holder.tiktokIcon.setVisibility(View.VISIBLE);
                        } else {
                            follow_holder.tiktokIcon.setVisibility(View.GONE);
                        }

                        if (follow.getPaypalId().equals("") == false) {
                            sb.append("PayPal, ");
                        }

                        // The PayPal icon is hidden in every case, even when a PayPal id is
                        // present and named in the text.
                        follow_holder.paypalIcon.setVisibility(View.GONE);

                        // Drops the trailing ", ". For example, "Instagram, TikTok, " becomes
                        // "Instagram, TikTok". At least one name is always present here, because
                        // this branch needs one of the four ids to be non-empty.
                        follow_holder.snsText.setText(sb.substring(0, sb.length() - 2));
                    }
                } catch (Exception e) {
                }

                try {
                    // 1 and 0 select two different icon drawables. Any other value hides the icon.
                    if (follow.getSex() == 1) {
                        follow_holder.sexIcon.setVisibility(View.VISIBLE);
                        follow_holder.sexIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.m_500_1));
                    } else if (follow.getSex() == 0) {
                        follow_holder.sexIcon.setVisibility(View.VISIBLE);
                        follow_holder.sexIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.w_500_1));
                    } else {
                        follow_holder.sexIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }

                try {
                    // Both the empty string and the literal "null" count as no tier, and the badge
                    // is hidden.
                    if (follow.getTierName().equals("") == false && follow.getTierName().equals("null") == false) {
                        follow_holder.tierCard.setVisibility(View.VISIBLE);
                        // The badge shows only the first character of the tier name.
                        follow_holder.tierText.setText(follow.getTierName().substring(0, 1));

                        // Colours come from the server as strings for Color.parseColor, such as
                        // "#FF8800". A malformed value throws IllegalArgumentException, which is
                        // caught, and the badge keeps whatever colours were applied before the
                        // failure.
                        follow_holder.tierText.setTextColor(Color.parseColor(follow.getTierTextColor()));
                        follow_holder.tierCard.setCardBackgroundColor(Color.parseColor(follow.getTierBgColor()));

                        follow_holder.tierCard.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent tier = new Intent(context, TierActivity.class);
                                context.startActivity(tier);
                            }
                        });
                    } else {
                        follow_holder.tierCard.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }

                // Mode 1 turns the pill into a plain coloured gift count, adds the Following
                // button that unfollows, and offers a review the first time.
                if (followMode == 1) {
                    if (follow.getBio().equals("") == true) {
                        follow_holder.bioContainer.setVisibility(View.GONE);
                    } else {
                        follow_holder.bioContainer.setVisibility(View.VISIBLE);
                    }

                    follow_holder.gemCountLayout.setBackground(null);
                    follow_holder.priceView.setTextColor(context.getResources().getColor(R.color.app_color));

                    follow_holder.deleteView.setVisibility(View.VISIBLE);
                    follow_holder.deleteView.setText(translator.localize("Following"));
                    follow_holder.deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The nickname is substituted with String.format, so the localized
                            // text must contain a format specifier such as %s for the name to
                            // appear.
                            dialogs.showConfirmWithTitle("", String.format(translator.localize("Unfollow {@}?"), follow.getNickname()), translator.localize("Cancel"), translator.localize("Ok"), new ResultCallback() {
                                @Override
                                public void onResult(int code, int value) {
                                    // A code of 1 means the user confirmed. Any other value leaves the
                                    // follow in place.
                                    if (code == 1) {
                                        progressLayout.setVisibility(View.VISIBLE);

                                        // Request body is the current user's id from preferences
                                        // (0 if unset) and the id of the followed user to remove.
                                        params.clear();
                                        params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                                        params.add(new BasicNameValuePair("follow_user_id", String.valueOf(follow.getUserId())));
                                        api.deleteFollowing(params, new ApiCallback() {
                                            @Override
                                            public void onResponse(String response) {
                                                progressLayout.setVisibility(View.GONE);

                                                try {
                                                    JSONObject json_response = new JSONObject(response);

                                                    if (json_response.getInt("proc") == 0) {
                                                        // Removes by object identity or equality, not by
                                                        // position, so the correct row goes even if the list
                                                        // has shifted since the click.
                                                        follows.remove(follow);
                                                        notifyDataSetChanged();
                                                    }
                                                } catch (Exception e) {
                                                    FirebaseCrash.report(e);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });

                    // The country flag is used only outside mode 1.
                    follow_holder.localeIcon.setVisibility(View.GONE);

                    // A non-zero reviewed flag disables the review control. The bio area then gets
                    // weight 1 without a bio or 2 with one.
                    if (follow.getReviewed() != 0) {
                        follow_holder.reviewsLayout.setEnabled(false);

                        if (follow.getBio().equals("") == true) {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            layoutParams.weight = 1;
                            follow_holder.bioLayout.setLayoutParams(layoutParams);
                            follow_holder.bioView.setMaxLines(1);
                            follow_holder.bioContainer.setVisibility(View.GONE);
                        } else {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            layoutParams.weight = 2;
                            follow_holder.bioLayout.setLayoutParams(layoutParams);

                            // Reads the bio container visibility set a few lines above. Two lines
                            // are allowed only when the sns row is hidden and there is room.
                            if (follow_holder.bioContainer.getVisibility() == View.VISIBLE && follow_holder.snsLayout.getVisibility() == View.GONE) {
                                follow_holder.bioView.setMaxLines(2);
                            } else {
                                follow_holder.bioView.setMaxLines(1);
                            }

                            // Set after the max-lines check so the check sees the visibility
                            // decided earlier in this bind.
                            follow_holder.bioContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (follow.getBio().equals("") == true) {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            layoutParams.weight = 1;
                            follow_holder.bioLayout.setLayoutParams(layoutParams);
                            follow_holder.bioView.setMaxLines(1);
                        } else {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            layoutParams.weight = 2;
                            follow_holder.bioLayout.setLayoutParams(layoutParams);
                            follow_holder.bioView.setMaxLines(1);
                        }

                        follow_holder.bioLayout.setVisibility(View.VISIBLE);

                        // An unreviewed row gets a fresh click handler and an empty rating, which
                        // clears any stars left by a recycled reviewed row.
                        follow_holder.reviewsLayout.setEnabled(true);
                        follow_holder.ratingBar.setVisibility(View.VISIBLE);
                        follow_holder.ratingBar.setRating(0);

                        follow_holder.reviewsLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogs.showReviewDialog(new ResultCallback() {
                                    @Override
                                    public void onResult(int code, final int score) {
                                        if (code == 1) {
                                            // Request body is the current user's id, the reviewed
                                            // user's id and the chosen score.
                                            params.clear();
                                            params.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
                                            params.add(new BasicNameValuePair("receipt_user_id", String.valueOf(follow.getUserId())));
                                            // score is the star score picked in the review dialog,
                                            // sent as review_score.
                                            params.add(new BasicNameValuePair("review_score", String.valueOf(score)));
                                            api.reviewScore(params, new ApiCallback() {
                                                @Override
                                                public void onResponse(String response) {
                                                    // Only proc 0 means the server took the review.
                                                    try {
                                                        if (new JSONObject(response).getInt("proc") != 0) return;
                                                    } catch (Exception e) {
                                                        return;
                                                    }
                                                    // Looks the item up again instead of trusting the
                                                    // bind-time position, because rows may have moved
                                                    // since the dialog opened.
                                                    int changed_position = follows.indexOf(follow);
                                                    // The row may have been unfollowed meanwhile.
                                                    if (changed_position < 0) return;

                                                    // Updates the captured holder at once for instant
                                                    // feedback. The notify call that follows rebinds
                                                    // from the updated item anyway.
                                                    follow_holder.reviewsLayout.setEnabled(false);
                                                    follow_holder.ratingBar.setVisibility(View.VISIBLE);
                                                    follow_holder.ratingBar.setRating(score);
                                                    follow.setReviewed(1);
                                                    follow.setRating(score);
                                                    follows.set(changed_position, follow);
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else {
                    // Outside mode 1 there is no unfollow button, and the reviews/date row is
                    // always hidden.
                    follow_holder.deleteView.setVisibility(View.GONE);

                    if (follow.getBio().equals("") == true) {
                        follow_holder.bioContainer.setVisibility(View.GONE);
                    } else {
                        follow_holder.bioContainer.setVisibility(View.VISIBLE);
                    }

                    // Allows a two-line bio only when the bio is shown and the sns row is hidden.
                    // Otherwise it is one line.
                    if (follow_holder.bioContainer.getVisibility() == View.VISIBLE && follow_holder.snsLayout.getVisibility() == View.GONE) {
                        follow_holder.bioView.setMaxLines(2);
                    } else {
                        follow_holder.bioView.setMaxLines(1);
                    }
                    follow_holder.reviewsDateLayout.setVisibility(View.GONE);

                    try {
                        // Builds a drawable name from the country code. For example, "US" gives
                        // "us", and hyphens are stripped, so "PT-BR" gives "ptbr".
                        String flag_icon_str = follow.getCountryCode().toLowerCase().replaceAll("-", "");

                        // "do" is a reserved Java keyword and cannot be an Android resource name,
                        // so that flag uses the name "dod" instead.
                        if (flag_icon_str.equals("do") == true) {
                            flag_icon_str = "dod";
                        }

                        // getIdentifier returns 0 when no drawable has that name. getDrawable(0)
                        // then throws, which is caught, and the icon keeps its previous image.
                        int flagIconID = context.getResources().getIdentifier(flag_icon_str, "drawable", context.getPackageName());
                        follow_holder.localeIcon.setImageDrawable(context.getResources().getDrawable(flagIconID));
                    } catch (Exception e) {
                    }
                    follow_holder.localeIcon.setVisibility(View.VISIBLE);

                    follow_holder.reviewsLayout.setEnabled(false);

                    // A value of 1 for following gives the gift pill the filled app-colour
                    // background with white text. Otherwise it is plain with app-colour text.
                    if (follow.getFollowing() == 1) {
                        follow_holder.gemCountLayout.setBackground(context.getResources().getDrawable(R.drawable.button_style_appcolor));
                        follow_holder.priceView.setTextColor(context.getResources().getColor(R.color.white));
                    } else {
                        follow_holder.gemCountLayout.setBackground(null);
                        follow_holder.priceView.setTextColor(context.getResources().getColor(R.color.app_color));
                    }

                    follow_holder.gemCountLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the position captured at bind time and passes that row's gift
                            // count string to the withdrawal dialog as the reward.
                            showWithdrawalDialog(follows.get(position).getGiftCount());
                        }
                    });
                }

                // The whole bio area collapses only when the bio, sns and reviews/date rows are
                // all hidden. Otherwise it stays visible for whichever is shown.
                if (follow_holder.bioContainer.getVisibility() == View.GONE && follow_holder.snsLayout.getVisibility() == View.GONE && follow_holder.reviewsDateLayout.getVisibility() == View.GONE) {
                    follow_holder.bioLayout.setVisibility(View.GONE);
                } else {
                    follow_holder.bioLayout.setVisibility(View.VISIBLE);
                }

                // The avatar, nickname, bio and sns row all open the same profile screen with the
                // same extras, with result code 9999 for the host.
                follow_holder.profileFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfile userInfo = new UserProfile();
                        Intent intent = new Intent(context, ProfileActivity.class);

                        // In mode 1 the target is the followed user's id and the extra "follow" is
                        // true. Otherwise the room owner's id from getRoomUserId is used and
                        // "follow" is not set.
                        if (followMode == 1) {
                            intent.putExtra("user_id", follow.getUserId());
                            userInfo.setBasicInfo(follow.getRoomId(), follow.getUserId(), follow.getNickname(), true, follow.getGiftCount(), follow.getCountryCode(), follow.getSex());
                            intent.putExtra("roomData", userInfo);
                            intent.putExtra("follow", true);
                        } else {
                            intent.putExtra("user_id", follow.getRoomUserId());
                            userInfo.setBasicInfo(follow.getRoomId(), follow.getRoomUserId(), follow.getNickname(), true, follow.getGiftCount(), follow.getCountryCode(), follow.getSex());
                            intent.putExtra("roomData", userInfo);
                        }

                        ((Activity) context).startActivityForResult(intent, 9999);
                    }
                });

                // Same profile launch as the avatar, so taps on the nickname behave identically.
                follow_holder.idView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfile userInfo = new UserProfile();
                        Intent intent = new Intent(context, ProfileActivity.class);

                        if (followMode == 1) {
                            intent.putExtra("user_id", follow.getUserId());
                            userInfo.setBasicInfo(follow.getRoomId(), follow.getUserId(), follow.getNickname(), true, follow.getGiftCount(), follow.getCountryCode(), follow.getSex());
                            intent.putExtra("roomData", userInfo);
                            intent.putExtra("follow", true);
                        } else {
                            intent.putExtra("user_id", follow.getRoomUserId());
                            userInfo.setBasicInfo(follow.getRoomId(), follow.getRoomUserId(), follow.getNickname(), true, follow.getGiftCount(), follow.getCountryCode(), follow.getSex());
                            intent.putExtra("roomData", userInfo);
                        }

                        ((Activity) context).startActivityForResult(intent, 9999);
                    }
                });

                // Same profile launch, so tapping the bio text also opens the profile.
                follow_holder.bioView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfile userInfo = new UserProfile();
                        Intent intent = new Intent(context, ProfileActivity.class);

                        if (followMode == 1) {
                            intent.putExtra("user_id", follow.getUserId());
                            userInfo.setBasicInfo(follow.getRoomId(), follow.getUserId(), follow.getNickname(), true, follow.getGiftCount(), follow.getCountryCode(), follow.getSex());
                            intent.putExtra("roomData", userInfo);
                            intent.putExtra("follow", true);
                        } else {
                            intent.putExtra("user_id", follow.getRoomUserId());
                            userInfo.setBasicInfo(follow.getRoomId(), follow.getRoomUserId(), follow.getNickname(), true, follow.getGiftCount(), follow.getCountryCode(), follow.getSex());
                            intent.putExtra("roomData", userInfo);
                        }

                        ((Activity) context).startActivityForResult(intent, 9999);
                    }
                });

                // Same profile launch, so tapping the sns icons opens the profile rather than any
                // external service.
                follow_holder.snsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserProfile userInfo = new UserProfile();
                        Intent intent = new Intent(context, ProfileActivity.class);

                        if (followMode == 1) {
                            intent.putExtra("user_id", follow.getUserId());
                            userInfo.setBasicInfo(follow.getRoomId(), follow.getUserId(), follow.getNickname(), true, follow.getGiftCount(), follow.getCountryCode(), follow.getSex());
                            intent.putExtra("roomData", userInfo);
                            intent.putExtra("follow", true);
                        } else {
                            intent.putExtra("user_id", follow.getRoomUserId());
                            userInfo.setBasicInfo(follow.getRoomId(), follow.getRoomUserId(), follow.getNickname(), true, follow.getGiftCount(), follow.getCountryCode(), follow.getSex());
                            intent.putExtra("roomData", userInfo);
                        }

                        ((Activity) context).startActivityForResult(intent, 9999);
                    }
                });

                // Ask for more items once the bound row nears the end of the list.
                int pos = position - 1;

                // Example with 20 items: 20 − 5 = 15, so binding position 16 gives pos 15 and
                // calls onLoadMore(15). Any later position also fires, so the listener may be
                // called several times for one page.
                if (pos >= getItemCount() - 5 && listener != null) {
                    listener.onLoadMore(pos);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the layout from the view type. Inflation uses the parent without attaching, so
     * RecyclerView can size and add the view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_view, parent, false);
            return new FooterHolder(itemView);
        } else if (viewType == TYPE_AD) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.native_ad_item, parent, false);
            return new NativeAdHolder(itemView);
        } else {
            // Follow cells and any unknown view type both use the follow cell layout.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.follow_list_cell, parent, false);
            return new FollowHolder(itemView);
        }
    }

    /**
     * Callback for paging. The host fetches the next page and appends it to the shared list.
     */
    public interface LoadMoreListener {
        /**
         * skip is the index computed during binding, one less than the bound position.
         */
        void onLoadMore(int skip);
    }
}

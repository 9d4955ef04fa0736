/*
 * Builds and shows the app's dialogs: the show methods inflate a layout through the Activity in
 * context, fill labels through LocalizedStrings, wire click, key and dismiss listeners, then call
 * show(). Results go back through the caller's callback, either as an int pair whose meaning each
 * method sets or as text for the bio and VIP dialogs. Five methods resize the window after show()
 * to a fraction of the "deviced_width" value from PrefsHelper. Two fields carry state between
 * listeners: rating, set by the Star1 to Star5 click listeners and read by the appraisal and
 * review close paths, and updateResult, set by the update dialog's buttons and reported on close.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import api.ResultCallback;
import api.TextCallback;
import api.TextResultListener;
import app.follow.GenderAdapter;
import com.syrodex.voicepingpong2.R;
import com.syrodex.voicepingpong2.util.LinearLayoutManagerWrapper;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class DialogHelper {
    /**
     * Must be an Activity, because every show method casts it to Activity to get a LayoutInflater;
     * any other Context fails with ClassCastException at the first dialog shown.
     */
    private Context context;
    /**
     * Star count from 1 to 5 last chosen in an appraisal dialog, and 0 until a star is tapped. It
     * is not reset when a new appraisal dialog opens, so a second dialog from the same helper
     * starts with the earlier value.
     */
    private int rating = 0;
    /**
     * Value the update dialog reports when it closes. showUpdateDialog resets it to 0 at the start
     * of each call, and only its Update button sets it to 1.
     */
    private int updateResult = 0;
    private LocalizedStrings translator;

    /**
     * Creates the LocalizedStrings used for every label. The PrefsHelper instance returned here is
     * not kept, and the later width lookups go through the static PrefsHelper.getInteger.
     */
    public DialogHelper(Context context) {
        this.context = context;
        translator = new LocalizedStrings(context);
        PrefsHelper.getInstance(context);
    }

    // Used by the star click listeners and their delayed tasks
    static int getRating(DialogHelper helper) {
        return helper.rating;
    }

    /**
     * Each StarN click listener writes its star count here. Its delayed task reads the count back
     * through getRating only when it fires, so the value reported is the one current at that
     * moment and not the one set by that tap.
     */
    static void setRating(DialogHelper helper, int rating) {
        helper.rating = rating;
    }

    /**
     * Notice with two buttons: the one labelled Copy Link reports onResult(0, 0) and the one
     * labelled Visit reports onResult(1, 0), each after closing. A tap on the content area closes
     * without calling the callback, and so does back, because the builder is left cancelable.
     */
    public void showShareDialog(String title, ResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_toast_to_dialog, null);
        LinearLayout content_ll = (LinearLayout) view.findViewById(R.id.custom_dialog_ll);
        TextView title_tv = (TextView) view.findViewById(R.id.noti_title_tv);
        title_tv.setText(translator.localize("Notice"));
        TextView custom_content_tv = (TextView) view.findViewById(R.id.dialog_content_tv);
        Button okBt = (Button) view.findViewById(R.id.dialog_ok_btn);
        Button cancelBt = (Button) view.findViewById(R.id.dialog_cancel_btn);
        cancelBt.setText(translator.localize("Visit"));
        okBt.setText(translator.localize("Copy Link"));
        custom_content_tv.setText(title);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        final Handler handler  = new Handler();
        // A content tap only closes the dialog; the caller hears nothing, unlike with the two
        // buttons.
        content_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                callback.onResult(0, 0);
            }
        });
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                callback.onResult(1, 0);
            }
        });
        alertDialog.show();
    }

    /**
     * Bio editor prefilled with content. Ok hides the soft keyboard, passes the field's current
     * text to onText and closes. Cancel, back and every other close path pass nothing, so the
     * caller must treat silence as "unchanged".
     */
    public void showBioDialog(String content, TextCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.bio_dialog, null);
        TextView title_tv = (TextView) view.findViewById(R.id.bio_dialog_title_tv);
        title_tv.setText(translator.localize("Bio"));
        final Button okButton = (Button) view.findViewById(R.id.custom_dialog_ok_btn);
        Button cancelButton = (Button) view.findViewById(R.id.custom_dialog_cancel_btn);
        cancelButton.setText(translator.localize("Cancel"));
        okButton.setText(translator.localize("Ok"));
        LinearLayout content_ll = (LinearLayout) view.findViewById(R.id.bio_ll);
        final EditText bio_et = (EditText) view.findViewById(R.id.bio_et);
        bio_et.setText(content);
        bio_et.setHint(translator.localize("Bio"));
        // Puts the cursor after the prefilled text, so typing appends instead of inserting at the
        // start.
        bio_et.setSelection(bio_et.getText().length());
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before cancel, while the field's window token still belongs to a showing
                // window.
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(bio_et.getWindowToken(), 0);
                callback.onText(bio_et.getText().toString());
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * One-button notice: the cancel button is hidden, and Ok or a tap on the content area just
     * closes it. No result is reported.
     */
    public void showNotice(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_toast_to_dialog, null);
        TextView title_tv = (TextView) view.findViewById(R.id.noti_title_tv);
        title_tv.setText(translator.localize("Notice"));
        LinearLayout content_ll = (LinearLayout) view.findViewById(R.id.custom_dialog_ll);
        TextView custom_content_tv = (TextView) view.findViewById(R.id.dialog_content_tv);
        Button okBt = (Button) view.findViewById(R.id.dialog_ok_btn);
        Button cancelBt = (Button) view.findViewById(R.id.dialog_cancel_btn);
        cancelBt.setVisibility(View.GONE);
        okBt.setText(translator.localize("Ok"));
        custom_content_tv.setText(message);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        content_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Same notice as showNotice, but the caller learns when it closes.
     */
    public void showNoticeWithDismiss(String message, ResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_toast_to_dialog, null);
        TextView title_tv = (TextView) view.findViewById(R.id.noti_title_tv);
        title_tv.setText(translator.localize("Notice"));
        LinearLayout content_ll = (LinearLayout) view.findViewById(R.id.custom_dialog_ll);
        TextView custom_content_tv = (TextView) view.findViewById(R.id.dialog_content_tv);
        Button okBt = (Button) view.findViewById(R.id.dialog_ok_btn);
        Button cancelBt = (Button) view.findViewById(R.id.dialog_cancel_btn);
        cancelBt.setVisibility(View.GONE);
        okBt.setText(translator.localize("Ok"));
        custom_content_tv.setText(message);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        content_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        // Every close path reaches this listener, whether Ok, a content tap or back, so the caller
        // gets exactly this onResult(2, 0) and no other code.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onResult(2, 0);
            }
        });
        alertDialog.show();
    }

    /**
     * Confirm dialog titled with the localized "Notice", with both buttons in the active colour;
     * showCustomDialog defines the result codes.
     */
    public void showConfirm(String message, String cancelTitle, String okTitle, ResultCallback callback) {
        showCustomDialog(translator.localize("Notice"), message, cancelTitle, true, okTitle, true, callback);
    }

    /**
     * Same as showConfirm with a title supplied by the caller; an empty title hides the title
     * view.
     */
    public void showConfirmWithTitle(String title, String message, String cancelTitle, String okTitle, ResultCallback callback) {
        showCustomDialog(title, message, cancelTitle, true, okTitle, true, callback);
    }

    /**
     * General dialog. Ok reports onResult(1, 0) and cancel reports onResult(0, 0), the reverse of
     * the share dialog's numbering. The dismiss listener also reports onResult(2, 0) on every
     * close, so a button tap gives the caller two calls. title, cancelTitle and message must not
     * be null, because equals is called on each; okTitle is only set as text.
     */
    public void showCustomDialog(String title, String message, String cancelTitle, boolean cancel_active, String okTitle, boolean ok_active, ResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.toast_to_dialog, null);
        LinearLayout content_ll = (LinearLayout) view.findViewById(R.id.custom_dialog_ll);
        TextView custom_content_tv = (TextView) view.findViewById(R.id.custom_content_tv);
        // Lets the message scroll inside its own view when it is longer than the space the layout
        // gives it.
        custom_content_tv.setMovementMethod(new ScrollingMovementMethod());
        Button okBt = (Button) view.findViewById(R.id.custom_dialog_ok_btn);
        Button cancelBt = (Button) view.findViewById(R.id.custom_dialog_cancel_btn);
        TextView custom_title_tv = (TextView) view.findViewById(R.id.custom_title_tv);
        if(title.equals("")) {
            custom_title_tv.setText(title);
            custom_title_tv.setVisibility(View.GONE);
        } else {
            custom_title_tv.setVisibility(View.VISIBLE);
            custom_title_tv.setText(title);
        }
        // An empty cancelTitle hides the cancel button, which leaves a one-button dialog whose
        // only reports are 1 and 2.
        if(cancelTitle.equals("")) cancelBt.setVisibility(View.GONE); else cancelBt.setText(cancelTitle);
        // The active flags change only the text colour, app_color for true and grey_60 for false.
        // An inactive button can still be tapped and still reports its code.
        if(cancel_active) cancelBt.setTextColor(context.getResources().getColor(R.color.app_color)); else cancelBt.setTextColor(context.getResources().getColor(R.color.grey_60));
        if(ok_active) okBt.setTextColor(context.getResources().getColor(R.color.app_color)); else okBt.setTextColor(context.getResources().getColor(R.color.grey_60));
        if(message.equals("")) custom_content_tv.setVisibility(View.GONE); else custom_content_tv.setVisibility(View.VISIBLE);
        okBt.setText(okTitle);
        custom_content_tv.setText(message);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // The content area takes taps without closing the dialog or reporting anything.
        content_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                callback.onResult(1, 0);
            }
        });
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                callback.onResult(0, 0);
            }
        });
        // Back also ends here. In that case code 2 is the only report the caller receives.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onResult(2, 0);
            }
        });
        // The dialog is shown first. Its current window attributes are then copied and only the
        // width replaced, so gravity and the other attributes stay as they were.
        alertDialog.show();
        // 80 percent of the stored width, truncated to an int: a stored 1080 gives 864, and a
        // stored 1079 gives (int) 863.2 = 863.
        int width = (int)(PrefsHelper.getInteger("deviced_width", 0) * 0.8f);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = width;
        alertDialog.getWindow().setAttributes(layoutParams);
        // A transparent window background removes the default dialog frame, so only the inflated
        // layout is visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Language picker in a vertical RecyclerView with dividers. languages, keyCodes and index go
     * straight to GenderAdapter. A tap on a row reports onResult(0, index) and closes the dialog;
     * back closes it with no report.
     */
    public void showLanguageDialog(ArrayList<String> languages, ArrayList<Integer> keyCodes, int index, ResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.language_dialog, null);
        RecyclerView language_rv = view.findViewById(R.id.language_rv);
        language_rv.setLayoutManager(new LinearLayoutManagerWrapper(context));
        language_rv.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        language_rv.setHasFixedSize(true);
        // The index given here is only passed to the adapter. The value reported back comes from
        // the click below.
        GenderAdapter adapter = new GenderAdapter(languages, keyCodes, index);
        language_rv.setAdapter(adapter);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // The listener's own index parameter hides the method's index, so the reported value is
        // the one the adapter supplies for the tapped row.
        adapter.setListener(new GenderAdapter.OnGenderClickListener() {
            @Override
            public void onGenderClick(String title, int index) {
                callback.onResult(0, index);
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }


    /**
     * VIP prompt on a plain Dialog with no title bar. The pay row reports onTextReceived("ok",
     * "ok") and the close icon reports ("back", "back"), each after dismissing. title goes through
     * translator.localize, like the fixed labels.
     */
    public void showVipDialog(String title, TextResultListener textResultListener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.get_vip_dialog, null);
        TextView pay_bt = (TextView) view.findViewById(R.id.pay_bt);
        LinearLayout pay_ll = (LinearLayout) view.findViewById(R.id.pay_ll);
        ImageView gift_iv = (ImageView) view.findViewById(R.id.gift_iv);
        ScrollView capture_scroll = (ScrollView) view.findViewById(R.id.capture_scroll);
        LinearLayout progress_ll = (LinearLayout) view.findViewById(R.id.progress_ll);
        gift_iv.setVisibility(View.GONE);
        pay_ll.setEnabled(true);
        pay_ll.setBackground(context.getDrawable(R.drawable.button_style_touch_default));
        pay_bt.setText(translator.localize("Get VIP now"));
        ImageView iv = (ImageView) view.findViewById(R.id.dialog_close_iv);
        TextView pay_title_tv = (TextView) view.findViewById(R.id.pay_title_tv);
        TextView pay_content_1_tv = (TextView) view.findViewById(R.id.pay_content_1_tv);
        TextView pay_content_2_tv = (TextView) view.findViewById(R.id.pay_content_2_tv);
        TextView pay_content_3_tv = (TextView) view.findViewById(R.id.pay_content_3_tv);

        pay_title_tv.setText(translator.localize("Notice"));
        pay_content_1_tv.setText(translator.localize(title));
        pay_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                textResultListener.onTextReceived("ok", "ok");
            }
        });
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                textResultListener.onTextReceived("back", "back");
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // setCancelable(false) below stops back from closing the dialog on its own, so this
        // listener handles back itself: it dismisses and reports ("back", "back"). Returning false
        // leaves the key event unconsumed.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss(); // dismiss the dialog
                    textResultListener.onTextReceived("back", "back");
                }
                return false;
            }
        });
        dialog.setContentView(view);
        // Keeps the soft keyboard hidden when the dialog opens and lets the window resize if the
        // keyboard appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With this set, only the pay row, the close icon and the key listener above can close the
        // dialog. The dismiss listener is empty, so those three are the only paths that report.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows the image at address on a black full-theme dialog in a zoomable PhotoView loaded by
     * Glide, with mAdView placed in the ad container. Tapping the background or the close icon, or
     * pressing back, cancels the dialog.
     */
    public void showImageDialog(String address, AdView mAdView) {
        final Dialog dialog = new Dialog(context, R.style.AppThemeNoActionBarBlack);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.detail_img_dialog, null);
        ImageView profile_img_close_iv = (ImageView) view.findViewById(R.id.profile_img_close_iv);
        LinearLayout profile_img_ll = (LinearLayout) view.findViewById(R.id.profile_dialog_ll);
        profile_img_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        profile_img_close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        PhotoView img = (PhotoView) view.findViewById(R.id.profile_img_iv);
        Glide.with(context).load(address).into(img);
        // Mobile Ads initialization is started with an empty completion listener. The dialog goes
        // on building without waiting for it.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initStatus) {
            }
        });
        LinearLayout profile_img_dialog_ad_view_ll = (LinearLayout) view.findViewById(R.id.profile_ad_view_ll);
        // A View can have only one parent, so addView throws IllegalStateException if mAdView is
        // still attached elsewhere. The cancel listener below detaches it again, so the same
        // AdView can go into the next image dialog.
        profile_img_dialog_ad_view_ll.addView(mAdView);
        // Both click handlers call cancel, and the dialog is cancelable, so back cancels too. That
        // makes this listener the single point where the ad view is detached; closing with dismiss
        // would skip it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                profile_img_dialog_ad_view_ll.removeAllViews();
            }
        });
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.BLACK));
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Same flow and ad handling as showImageDialog, but with the profile layout and a plain
     * ImageView, so there is no PhotoView zooming.
     */
    public void showProfileImageDialog(String address, AdView mAdView) {
        Dialog dialog = new Dialog(context, R.style.AppThemeNoActionBarBlack);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.detail_profile_img_dialog, null);
        ImageView profile_img_close_iv = (ImageView) view.findViewById(R.id.profile_img_close_iv);
        LinearLayout profile_img_ll = (LinearLayout) view.findViewById(R.id.profile_dialog_ll);
        profile_img_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        profile_img_close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        ImageView img = (ImageView) view.findViewById(R.id.profile_img_iv);
        Glide.with(context).load(address).into(img);
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initStatus) {
            }
        });
        LinearLayout profile_img_dialog_ad_view_ll = (LinearLayout) view.findViewById(R.id.profile_ad_view_ll);
        profile_img_dialog_ad_view_ll.addView(mAdView);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                profile_img_dialog_ad_view_ll.removeAllViews();
            }
        });
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.BLACK));
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Block-or-report menu. Tapping the blocking text reports onResult(0, 0). The five report
     * items report onResult(1, n), with n from 1 to 5 for report_1_tv to report_5_tv; for example,
     * the spam item reports (1, 2). Here the callback runs before cancel. A content tap or back
     * closes with no report.
     */
    public void showReportDialog(String title, ResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.report_dialog, null);
        LinearLayout content_ll = (LinearLayout) view.findViewById(R.id.custom_dialog_ll);
        TextView custom_content_tv = (TextView) view.findViewById(R.id.custom_content_tv);
        TextView custom_title_tv = (TextView) view.findViewById(R.id.custom_title_tv);
        custom_title_tv.setText(translator.localize("Block or report"));
        custom_content_tv.setText(translator.localize("Blocking user"));
        TextView report_1_tv = (TextView) view.findViewById(R.id.report_1_tv);
        report_1_tv.setText(translator.localize("Report as sale or promotion of firearms?"));
        TextView report_2_tv = (TextView) view.findViewById(R.id.report_2_tv);
        report_2_tv.setText(translator.localize("Report as spam?"));
        TextView report_3_tv = (TextView) view.findViewById(R.id.report_3_tv);
        report_3_tv.setText(translator.localize("Report as hate speech or symbols?"));
        TextView report_4_tv = (TextView) view.findViewById(R.id.report_4_tv);
        report_4_tv.setText(translator.localize("Report as nudity or pornography?"));
        TextView report_5_tv = (TextView) view.findViewById(R.id.report_5_tv);
        report_5_tv.setText(translator.localize("Report as sale or promotion of drugs?"));
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        custom_content_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onResult(0, 0);
                alertDialog.cancel();
            }
        });
        // The second value identifies the reason, so keep these numbers in step with whatever the
        // caller maps them to.
        report_1_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onResult(1, 1);
                alertDialog.cancel();
            }
        });
        report_2_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onResult(1, 2);
                alertDialog.cancel();
            }
        });
        report_3_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onResult(1, 3);
                alertDialog.cancel();
            }
        });
        report_4_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onResult(1, 4);
                alertDialog.cancel();
            }
        });
        report_5_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onResult(1, 5);
                alertDialog.cancel();
            }
        });
        // Cancelable, so back cancels the dialog without calling the callback.
        alertDialog.setCancelable(true);
        // A tap on the content background closes without a report. The blocking text and report
        // items keep their own handlers above.
        content_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
        // Same 80 percent width as showCustomDialog; a stored 1080 gives 864.
        int width = (int)(PrefsHelper.getInteger("deviced_width", 0) * 0.8f);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = width;
        alertDialog.getWindow().setAttributes(layoutParams);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Five-star rating prompt. A star tap records 1 to 5 in rating, fills that many stars, and 500
     * ms later closes the dialog and reports onResult(1, rating). Ok reports (1, rating), while
     * Cancel, the close icon and back report (0, rating). If no star was tapped, rating holds
     * whatever this helper last had, 0 on a new helper.
     */
    public void showAppraisalDialog(ResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.appraisal_dialog, null);
        ImageView close_iv = (ImageView) view.findViewById(R.id.close_iv);
        final Button star1 = (Button) view.findViewById(R.id.star1);
        final Button star2 = (Button) view.findViewById(R.id.star2);
        final Button star3 = (Button) view.findViewById(R.id.star3);
        final Button star4 = (Button) view.findViewById(R.id.star4);
        final Button star5 = (Button) view.findViewById(R.id.star5);
        Button cancelBt = (Button) view.findViewById(R.id.appraisal_cancel_bt);
        Button okBt = (Button) view.findViewById(R.id.appraisal_ok_bt);
        final TextView app_rating_tv = (TextView) view.findViewById(R.id.app_rating_tv);
        TextView ratings_title_tv = (TextView)view.findViewById(R.id.ratings_title_tv);
        String content = String.format(translator.localize("Would you mind rating {@}?"), "VoicePenPal");
        ratings_title_tv.setText(content);
        // Not cancelable, so back and outside taps do not close the dialog by themselves; the key
        // listener below turns back into a (0, rating) report.
        builder.setCancelable(false);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // Returns true for back so the event is consumed once the dialog is cancelled. Other keys
        // return false and pass on.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    callback.onResult(0, rating);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Each star gets its own listener holding all five buttons, the dialog and the callback,
        // so it can repaint the whole row and close the dialog later. Example: tap star 3, then
        // star 5 within 500 ms. The first delayed task fires, reads rating 5 and reports (1, 5);
        // the second finds the dialog no longer showing and returns.
        star1.setOnClickListener(new Star1ClickListener(this, star1, star2, star3, star4, star5, alertDialog, callback));
        star2.setOnClickListener(new Star2ClickListener(this, star1, star2, star3, star4, star5, alertDialog, callback));
        star3.setOnClickListener(new Star3ClickListener(this, star1, star2, star3, star4, star5, alertDialog, callback));
        star4.setOnClickListener(new Star4ClickListener(this, star1, star2, star3, star4, star5, alertDialog, callback));
        star5.setOnClickListener(new Star5ClickListener(this, star1, star2, star3, star4, star5, alertDialog, callback));
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                callback.onResult(0, rating);
            }
        });
        // If Ok is tapped while a star's 500 ms delay is pending, this is the only report, because
        // the star's task later finds the dialog closed.
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                callback.onResult(1, rating);
            }
        });
        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                callback.onResult(0, rating);
            }
        });

        alertDialog.show();
        // 85 percent of the stored width, wider than the 80 percent dialogs: a stored 1080 gives
        // 918.
        int width = (int)(PrefsHelper.getInteger("deviced_width", 0) * 0.85f);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = width;
        alertDialog.getWindow().setAttributes(layoutParams);
        // Centres the resized window vertically on the screen.
        alertDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Update prompt whose single result comes from the dismiss listener as onResult(updateResult,
     * 0): 1 after Update, and 0 after Cancel, back or an allowed outside tap. Any type other than
     * 1 or 2 keeps the defaults from the builder and the layout.
     */
    public void showUpdateDialog(int type, ResultCallback callback) {
        // Reset first, because the field lives on the helper and would otherwise keep a 1 from an
        // earlier update dialog.
        updateResult = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View view = inflater.inflate(R.layout.update_dialog, null);
        LinearLayout content_ll = view.findViewById(R.id.custom_dialog_ll);
        TextView custom_content_tv = view.findViewById(R.id.custom_content_tv);
        custom_content_tv.setMovementMethod(new ScrollingMovementMethod());
        Button okBt = view.findViewById(R.id.custom_dialog_ok_btn);
        Button cancelBt = view.findViewById(R.id.custom_dialog_cancel_btn);
        TextView custom_title_tv = view.findViewById(R.id.custom_title_tv);
        custom_title_tv.setText(translator.localize("Notice"));
        okBt.setText(translator.localize("Update"));
        cancelBt.setText(translator.localize("Cancel"));
        custom_content_tv.setText(translator.localize("New update"));
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // Type 1 shows Cancel and lets back and outside taps close the dialog.
        switch (type) {
            case 1:
                alertDialog.setCancelable(true);
                cancelBt.setVisibility(View.VISIBLE);
                alertDialog.setCanceledOnTouchOutside(true);
                break;
            // Type 2 hides Cancel and ignores outside taps, which leaves Update and back as the
            // ways out.
            case 2:
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                cancelBt.setVisibility(View.GONE);
                break;
        }
        content_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Dialog delivers onDismiss through a posted message, so the dismiss listener reads
        // updateResult after this handler returns. Setting it after cancel therefore still reports
        // 1.
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                updateResult = 1;
            }
        });
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                updateResult = 0;
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onResult(updateResult, 0);
            }
        });
        alertDialog.show();
        int width = (int)(PrefsHelper.getInteger("deviced_width", 0) * 0.8f);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = width;
        alertDialog.getWindow().setAttributes(layoutParams);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Review prompt built on a RatingBar; the first rating change closes it and reports (1,
     * stars). The close icon and back report (0, rating) using the helper's rating field. This
     * RatingBar never writes that field, so it holds what the star listeners last set, 0 on a new
     * helper.
     */
    public void showReviewDialog(ResultCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.review_dialog, null);
        ImageView close_iv = (ImageView) view.findViewById(R.id.close_iv);
        RatingBar reviews_rb = (RatingBar) view.findViewById(R.id.reviews_rb);
        // Not cancelable, so back closes the dialog only through the key listener below.
        builder.setCancelable(false);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        reviews_rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                alertDialog.cancel();
                // The cast drops the fraction: 3.5 stars reports 3.
                callback.onResult(1, (int)rating);
            }
        });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // As in the appraisal dialog, back is consumed after cancelling, and other keys
                // pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    callback.onResult(0, rating);
                    return true;
                } else {
                    return false;
                }
            }
        });
        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                callback.onResult(0, rating);
            }
        });

        alertDialog.show();
        // Same 85 percent width as the appraisal dialog; a stored 1080 gives 918.
        int width = (int)(PrefsHelper.getInteger("deviced_width", 0) * 0.85f);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = width;
        alertDialog.getWindow().setAttributes(layoutParams);
        alertDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


}

/*
 * Opens each dialog the app builds over MainActivity in turn and measures it with check. check
 * draws the screen with the dialog's window centred over a dark dim and compares colours pixel by
 * pixel: the texts against what lies under them, and the close icons against the picture without
 * them. Shortfalls are gathered in faults, so one run reports every dialog.
 */
package com.syrodex.voicepingpong2.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.voicepingpong2.AppTestBase;
import com.syrodex.voicepingpong2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.follow.FollowAdapter;
import app.util.DialogHelper;
import app.util.PrefsHelper;
import app.util.PurchaseManager;
import app.util.VipManager;

/** Each dialog, drawn as the code sets its window over its screen dimmed 60 %, can be read. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogContrastTest extends AppTestBase {
    /**
     * Filled by check and asserted empty only after the last dialog, so one failure does not hide
     * the next.
     */
    private final List<String> faults = new ArrayList<>();
    private Activity host;

    @Test
    public void everyDialogsTextsAndCloseIconStandOutFromWhatLiesUnder() {
        PrefsHelper.putInteger("user_id", server.store.addUser(DEVICE_ID).i("id"));
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrefsHelper.putInteger("deviced_width", host.getWindow().getDecorView().getWidth());
        DialogHelper dialogs = new DialogHelper(host);
        dialogs.showConfirmWithTitle("", "Unfollow Ann?", "Cancel", "Ok", (a, b) -> { });
        // check's first argument only labels the fault messages; 0 means the dialog has no close
        // icon to test.
        check("toast_to_dialog", 0);
        dialogs.showUpdateDialog(1, (a, b) -> { });
        check("update_dialog", 0);
        dialogs.showReportDialog("", (a, b) -> { });
        check("report_dialog", 0);
        dialogs.showReviewDialog((a, b) -> { });
        check("review_dialog", R.id.close_iv);
        dialogs.showVipDialog("Get VIP", (a, b) -> { });
        check("get_vip_dialog", R.id.dialog_close_iv);
        new PurchaseManager(host).showGiftDialog("Ann", 2, (a, b) -> { });
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.capture_scroll).isShown());
        check("pay_dialog", R.id.dialog_close_iv);
        List<Boolean> checked = new ArrayList<>();
        VipManager vip = new VipManager(host, checked::add);
        // The subscribe dialog is opened only after VipManager has reported its first result.
        waitFor(() -> !checked.isEmpty());
        vip.showSubscribeDialog((a, b) -> { });
        check("subs_dialog", R.id.dialog_close_iv);
        new FollowAdapter(host, new ArrayList<>(), 0, null).showWithdrawalDialog("12");
        // Checked only once progress_ll has gone, so what shows after loading is what gets
        // measured.
        waitFor(() -> !ShadowDialog.getLatestDialog().findViewById(R.id.progress_ll).isShown());
        check("dialog_point", R.id.dialog_close_iv);
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /** Notes each text under 4.5:1 against what lies under it, and a close icon under 2.5:1. */
    private void check(String layout, int closeId) {
        // A condition that already holds makes waitFor run the main looper once, letting the work
        // the dialog posted run before measuring.
        waitFor(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        List<TextView> texts = new ArrayList<>();
        collect(decor, texts);
        List<Integer> colors = new ArrayList<>();
        for (TextView text : texts) {
            colors.add(text.getCurrentTextColor());
            // With every text transparent, the drawing below shows only what lies under the texts.
            text.setTextColor(Color.TRANSPARENT);
        }
        Bitmap under = draw(decor);
        for (int i = 0; i < texts.size(); i++) {
            TextView text = texts.get(i);
            // The text's area is its content box: as wide as the first line, at most the layout
            // width, and as tall as the whole layout.
            Rect area = onScreen(text, decor, new Rect(text.getTotalPaddingLeft(), text.getTotalPaddingTop(),
                    text.getTotalPaddingLeft() + (int) Math.min(text.getLayout().getLineWidth(0), text.getLayout().getWidth()),
                    text.getTotalPaddingTop() + text.getLayout().getHeight()));
            // 21 is the highest possible ratio, (1 + 0.05) / (0 + 0.05), so any pixel can only
            // lower it; an area with no shown pixels keeps 21 and is never a fault.
            double worst = 21;
            for (int x = area.left; x < area.right; x++) {
                for (int y = area.top; y < area.bottom; y++) {
                    int bg = under.getPixel(x, y);
                    // Each pixel pairs the text colour blended over it with the pixel itself, and
                    // the lowest ratio is kept.
                    worst = Math.min(worst, contrast(over(colors.get(i), bg), bg));
                }
            }
            if (worst < 4.5) faults.add(layout + " \"" + text.getText() + "\": " + worst);
            text.setTextColor(colors.get(i));
        }
        if (closeId != 0) {
            View close = decor.findViewById(closeId);
            Bitmap with = draw(decor);
            // INVISIBLE keeps the icon's space, so nothing else moves between the two drawings and
            // only the icon's pixels differ.
            close.setVisibility(View.INVISIBLE);
            Bitmap without = draw(decor);
            Rect area = onScreen(close, decor, new Rect(0, 0, close.getWidth(), close.getHeight()));
            // 1 is the ratio of equal colours; the best pixel counts, since an icon needs only its
            // drawn strokes to stand out.
            double best = 1;
            for (int x = area.left; x < area.right; x++) {
                for (int y = area.top; y < area.bottom; y++) {
                    best = Math.max(best, contrast(with.getPixel(x, y), without.getPixel(x, y)));
                }
            }
            if (best < 2.5) faults.add(layout + " close icon: " + best);
        }
        dialog.dismiss();
    }

    private static void collect(View view, List<TextView> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The part of area, in the view's own coordinates, that shows, in the screen's picture. */
    private Rect onScreen(View view, View decor, Rect area) {
        Rect shown = new Rect();
        // A view with nothing shown, or an area outside what shows, gives an empty Rect, and the
        // loops over it then do nothing.
        if (!view.getLocalVisibleRect(shown) || !area.intersect(shown)) return new Rect();
        View screen = host.getWindow().getDecorView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Adds half the size difference because draw centres the dialog; a 1080-wide screen with a
        // 900-wide dialog adds 90.
        area.offset(at[0] + (screen.getWidth() - decor.getWidth()) / 2, at[1] + (screen.getHeight() - decor.getHeight()) / 2);
        return area;
    }

    /** The screen, dimmed 60 % black, with the dialog's window drawn over it. */
    private Bitmap draw(View decor) {
        View screen = host.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Alpha 0x99 is 153 of 255, a 60 % black layer over the screen.
        canvas.drawColor(0x99000000);
        canvas.translate((screen.getWidth() - decor.getWidth()) / 2f, (screen.getHeight() - decor.getHeight()) / 2f);
        decor.draw(canvas);
        return bitmap;
    }

    private static int over(int top, int bottom) {
        // Blends a possibly translucent colour over another into an opaque one.
        float a = Color.alpha(top) / 255f;
        return Color.rgb(Math.round(Color.red(top) * a + Color.red(bottom) * (1 - a)),
                Math.round(Color.green(top) * a + Color.green(bottom) * (1 - a)),
                Math.round(Color.blue(top) * a + Color.blue(bottom) * (1 - a)));
    }

    private static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        // The 0.05 added to both luminances keeps black from dividing by zero; black on white
        // gives 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(int color) {
        return 0.2126 * linear(Color.red(color)) + 0.7152 * linear(Color.green(color)) + 0.0722 * linear(Color.blue(color));
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}

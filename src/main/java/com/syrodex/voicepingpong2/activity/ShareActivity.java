/*
 * Shows the user's share link, stored in preferences under "link_addr", and offers three ways to
 * pass it on: a system share chooser, a copy-to-clipboard button, and a dialog opened from the
 * link text that either copies the link or opens it. The isSharing flag keeps repeated taps from
 * stacking choosers; it is set before the chooser starts and cleared when an activity result comes
 * back. The heading and intro text depend on the "where" extra of the launching intent.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import api.ResultCallback;

import app.util.DialogHelper;
import app.util.LocalizedStrings;
import app.util.PendingData;
import app.util.PrefsHelper;

import com.syrodex.voicepingpong2.R;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView bodyText;
    private PendingData pendingData;
    private DialogHelper dialogHelper;
    private Button copyButton;
    private TextView footerText;
    /**
     * Guards the share button; false from construction until a chooser is started.
     */
    private boolean isSharing;
    private TextView linkView;
    private TextView contentText;
    private TextView titleText;
    private LocalizedStrings translator;
    private ImageView shareButton;

    public ShareActivity() {    isSharing = false; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Cleared for any request code and result, not only for the chooser's 1234.
            isSharing = false;
        } catch (Exception e) {
            isSharing = false;
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == shareButton) {
            // A second tap while the chooser is still open is ignored, because the flag stays true
            // until onActivityResult runs.
            if (!isSharing) {
                isSharing = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Sends an empty text when no link is stored.
                intent.putExtra(Intent.EXTRA_TEXT, PrefsHelper.getString("link_addr", ""));
                startActivityForResult(Intent.createChooser(intent, translator.localize("Share")), 1234);
            }
        } else if (view == copyButton) {
            // The toast is shown before the clipboard is written; both use the same stored link.
            Toast.makeText(this, translator.localize("Copied"), Toast.LENGTH_SHORT).show();
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("url", PrefsHelper.getString("link_addr", "")));
        } else if (view == linkView)
            dialogHelper.showShareDialog(translator.localize("Share on your Instagram profile or website."), new ResultCallback() {
                @Override
                public void onResult(int result, int id) {
                    // Result 0 copies the link, as the copy button does; result 1 opens it.
                    if (result == 0) {
                        onClick(copyButton);
                    } else if (result == 1) {
                        Intent intent =new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(PrefsHelper.getString("link_addr", "")));
                        startActivity(intent);
                    }
                }
            });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        translator = new LocalizedStrings(this);
        pendingData = new PendingData(this);
        dialogHelper = new DialogHelper(this);
        // Prepares the preferences before the share link is read
        PrefsHelper.getInstance(getApplicationContext());
        contentText = (TextView) findViewById(R.id.share_content_tv);
        titleText = (TextView) findViewById(R.id.share_title_tv);
        bodyText = (TextView) findViewById(R.id.content_tv);
        footerText = (TextView) findViewById(R.id.content_2_tv);
        copyButton = (Button) findViewById(R.id.main_point_copy_bt);
        copyButton.setOnClickListener(this);
        copyButton.setText(translator.localize("Copy"));
        linkView = (TextView) findViewById(R.id.main_point_url_tv);
        linkView.setOnClickListener(this);
        // The link is read once here, so a link stored later shows only after the activity is
        // recreated.
        linkView.setText(PrefsHelper.getString("link_addr", ""));
        shareButton = (ImageView) findViewById(R.id.share_iv);
        shareButton.setOnClickListener(this);

        setupToolbar();
        updateTexts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void updateTexts() {
        final Intent intent = getIntent();
        // hasExtra is checked first so getString is not called for a missing key; only the value
        // "like" selects the invite-reward wording.
        if (intent.hasExtra("where") && intent.getExtras().getString("where").equals("like")) {
            titleText.setText(translator.localize("Share link"));
            // Replaces the GGG token in the translated text, so "...100GGG." becomes "...100GEM.".
            contentText.setText(translator.localize("For each friend you invite, you get 100GGG.").replace("GGG", "GEM"));
        } else {
            // Any other launch leaves the title blank.
            titleText.setText("");
            contentText.setText(translator.localize("Share your link, earn rewards"));
        }
        bodyText.setText(translator.localize("Share your link, earn rewards"));
        footerText.setText(translator.localize("Share on your Instagram profile or website."));
    }
}

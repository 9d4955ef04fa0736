/*
 * Collects a URL, a title, an optional photo and an optional sale price, and posts them to the
 * server as one multipart form. onCreate finds the views, loads the currency list from a bundled
 * JSON asset and wires a radio group that switches between plain-link and for-sale mode; for-sale
 * mode needs a stored PayPal email, and the PayPal dialog is shown when there is none. A photo is
 * chosen through showPhotoSourceDialog, then startImageSource checks permissions and opens the
 * camera or the gallery, and onActivityResult decodes the image into imageBitmap and imageBytes
 * for addLink to send. A reply with proc 0 ends the screen with RESULT_OK.
 */
package com.syrodex.voicepingpong2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.syrodex.voicepingpong2.R;

import app.model.CurrencyItem;

import app.util.FileStorage;
import app.util.ImageProcessor;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import api.ApiCallback;
import api.ServerApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddLinkActivity extends AppCompatActivity implements View.OnClickListener {

    private Button addLinkButton;

    private ImageView snsImageView;

    private LinearLayout forSaleLayout;

    private TextView addLinkTitleText;

    private EditText titleEditText;

    private EditText urlEditText;

    private TextView addPhotoText;

    private TextView urlTitleText;

    private TextView titleText;

    private RadioButton linkRadioButton;

    private RadioButton forSaleRadioButton;

    private CheckBox linkCheckBox;

    private CheckBox forSaleCheckBox;

    private RadioGroup addRadioGroup;

    private LinearLayout progressLayout;

    private TextView priceTitleText;

    private EditText priceEditText;

    private LocalizedStrings localizedStrings;

    /**
     * JPEG bytes of imageBitmap at quality 100, rebuilt in onActivityResult each time a photo is
     * picked; reset to null first, so it stays null when decoding gives no bitmap.
     */
    private byte[] imageBytes;

    private ImageProcessor imageProcessor;

    private Bitmap imageBitmap;

    /**
     * currencies and currencyLabels are parallel lists filled in the same loop, so one index picks
     * the same currency in both; a label reads as name followed by the code in brackets.
     */
    private ArrayList<CurrencyItem> currencies;
    /**
     * Code of the chosen currency, appended to the price in addLink; it starts as the last
     * currency in the asset list.
     */
    private String currencyCode;
    private ArrayList<String> currencyLabels;
    private TextView currencyText;
    private TextView paypalEmailText;
    private ImageView editPaypalEmailButton;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the permission codes
     * below are passed to startImageSource to pick the source and to requestPermissions.
     */
    private final int takePhotoRequest = 1;

    private final int pickImageRequest = 2;
    private String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * Replaced in onCreate on API 33 and later, so it must not be read before onCreate has run.
     */
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private int cameraPermissionRequest = 2;
    private int galleryPermissionRequest = 3;
    private String imageFileName;
    private String imagePath;
    /**
     * Set by takePhoto just before the camera starts, because the camera writes to the file given
     * in EXTRA_OUTPUT and onActivityResult reads the image back from this path.
     */
    private String cameraPhotoPath;
    /**
     * When true, both back and the toolbar home button close the screen with RESULT_OK.
     */
    private boolean changed = false;

    // Posts the link as a multipart form, with the price and image when present.
    private void addLink(String title, String url) {
        try {
            // The button stays disabled until a response arrives, which blocks
            // a second submit while one is in flight.
            this.progressLayout.setVisibility(View.VISIBLE);
            this.addLinkButton.setEnabled(false);
            ServerApi serverApi = new ServerApi(this);
            MultipartEntity multipartRequest = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Falls back to 0 when no user_id is stored, and to ANDROID_ID, the OS release and the
            // device model for the device fields below.
            multipartRequest.addPart("user_id", new StringBody(PrefsHelper.getInteger("user_id", 0) + ""));
            multipartRequest.addPart("device_id", new StringBody(PrefsHelper.getString("device_id", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID))));
            multipartRequest.addPart("app_version", new StringBody(PrefsHelper.getString("app_version", "")));
            multipartRequest.addPart("os_version", new StringBody(PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
            multipartRequest.addPart("device_model", new StringBody(PrefsHelper.getString("device_model", Build.MODEL)));
            multipartRequest.addPart("url", new StringBody("https://" + url, Charset.forName("UTF-8")));
            multipartRequest.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
            if (this.forSaleRadioButton.isChecked()) {
                // The price text and the currency code are joined with no separator, so a price of
                // 10 with code EUR is sent as "10EUR".
                multipartRequest.addPart("price", new StringBody(this.priceEditText.getText().toString() + this.currencyCode, Charset.forName("UTF-8")));
            }
            // Checks the bitmap but sends imageBytes; onActivityResult sets both together, and
            // imageBytes is non-null whenever the bitmap is.
            if (this.imageBitmap != null) {
                multipartRequest.addPart("SNSImage", new ByteArrayBody(this.imageBytes, "image/jpeg", this.imageFileName));
            }
            serverApi.addWebsite(multipartRequest, new ApiCallback() {

                @Override
                public void onResponse(String response) {
                    try {
                        // The progress view is hidden and the button re-enabled
                        // before parsing, so a non-JSON response still unlocks the form.
                        AddLinkActivity.this.progressLayout.setVisibility(View.GONE);
                        AddLinkActivity.this.addLinkButton.setEnabled(true);
                        // Any other proc value leaves the screen open, with the form enabled
                        // again, so the user can retry.
                        if (new JSONObject(response).getInt("proc") == 0) {
                            AddLinkActivity.this.setResult(RESULT_OK, new Intent());
                            AddLinkActivity.this.finish();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the visible labels through LocalizedStrings with English keys; the URL label is the
     * same in every language. It runs last in onCreate, after every view it touches has been
     * found.
     */
    private void applyLocalizedTexts() {
        this.addLinkButton.setText(this.localizedStrings.localize("Ok"));
        this.addLinkTitleText.setText(this.localizedStrings.localize("Add link"));
        this.addPhotoText.setText(this.localizedStrings.localize("Add photo"));
        this.urlTitleText.setText("URL");
        this.titleText.setText(this.localizedStrings.localize("Title"));
        this.linkRadioButton.setText(this.localizedStrings.localize("Links"));
        this.forSaleRadioButton.setText(this.localizedStrings.localize("For sale"));
        this.priceTitleText.setText(this.localizedStrings.localize("Price"));
    }

    // Reads the file path from the content provider's _data column.
    private static String getRealPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Only the _data column is asked for. If the provider has no such column,
            // getColumnIndexOrThrow throws. onActivityResult uses JoinActivity.getFilePathFromUri
            // instead, which falls back to copying the photo.
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            return cursor.getString(columnIndexOrThrow);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The bar's title is cleared, and the up arrow is handled by onOptionsItemSelected under
     * android.R.id.home.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Edits the stored PayPal email. The field starts with currentEmail and the cursor at its end.
     * OK does nothing if the text is unchanged, shows a toast for an invalid address, and
     * otherwise sends updateInfo; the dialog closes only on a proc 0 reply or on cancel.
     */
    private void showPaypalDialog(final String currentEmail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        View dialogView = getLayoutInflater().inflate(R.layout.paypal_dialog, null);
        Button okButton = dialogView.findViewById(R.id.custom_dialog_ok_btn);
        Button cancelButton = dialogView.findViewById(R.id.custom_dialog_cancel_btn);
        final EditText emailEdit = dialogView.findViewById(R.id.nickname_et);
        ((TextView) dialogView.findViewById(R.id.paypal_hint_tv)).setText(this.localizedStrings.localize("Email") + "(" + this.localizedStrings.localize("Paypal Account") + ")");
        emailEdit.setText(currentEmail);
        emailEdit.setSelection(emailEdit.getText().length());
        ((TextView) dialogView.findViewById(R.id.custom_title_tv)).setText(this.localizedStrings.localize("Add PayPal"));
        okButton.setText(this.localizedStrings.localize("Ok"));
        cancelButton.setText(this.localizedStrings.localize("Cancel"));
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An unchanged address returns without closing, so when the dialog opens with ""
                // and the field is still empty, OK does nothing.
                if (emailEdit.getText().toString().equals(currentEmail)) {
                    return;
                }
                if (!Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText().toString()).matches()) {
                    Toast.makeText(AddLinkActivity.this, AddLinkActivity.this.localizedStrings.localize("Email is invalid"), Toast.LENGTH_SHORT).show();
                    return;
                }
                ServerApi serverApi = new ServerApi(AddLinkActivity.this);
                ArrayList<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("app_version", PrefsHelper.getString("app_version", "")));
                params.add(new BasicNameValuePair("device", "android"));
                params.add(new BasicNameValuePair("os_version", PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
                params.add(new BasicNameValuePair("device_id", PrefsHelper.getString("device_id", Settings.Secure.getString(AddLinkActivity.this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID))));
                params.add(new BasicNameValuePair("device_model", PrefsHelper.getString("device_model", Build.MODEL)));
                // Only the email and device fields are sent here; there is no user_id part as in
                // addLink.
                params.add(new BasicNameValuePair("paypal_email", emailEdit.getText().toString() + ""));
                serverApi.updateInfo(params, new ApiCallback() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            if (new JSONObject(response).getInt("proc") == 0) {
                                ((InputMethodManager) AddLinkActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
                                // The email is stored before the for-sale radio is checked, so
                                // that onCheckedChanged finds it and shows the price layout
                                // instead of reopening this dialog.
                                PrefsHelper.putString("paypal_email", emailEdit.getText().toString());
                                AddLinkActivity.this.forSaleRadioButton.setChecked(true);
                                AddLinkActivity.this.paypalEmailText.setText(emailEdit.getText().toString());
                                dialog.cancel();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Saves the capture to a file in the external cache named by the current time in milliseconds.
     * The URI is made through FileProvider with the authority string given here, which must match
     * a provider declared for the app or getUriForFile throws.
     */
    private void takePhoto() {
        File file = new File(getExternalCacheDir(), "/" + System.currentTimeMillis() + ".jpg");
        this.cameraPhotoPath = file.getAbsolutePath();
        Uri photoUri = FileProvider.getUriForFile(this, "com.syrodex.voicepingpong2.fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, this.takePhotoRequest);
    }

    /**
     * requestCode is one of the permission request codes and selects the source:
     * cameraPermissionRequest leads to takePhoto, galleryPermissionRequest to the ACTION_PICK
     * gallery chooser, and any other value does nothing.
     */
    public void startImageSource(int requestCode) {
        if (requestCode == this.cameraPermissionRequest) {
            for (String permission : this.cameraPermissions) {
                // If any one permission is missing, the whole set is
                // requested and no picker opens in this call.
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, this.cameraPermissions, this.cameraPermissionRequest);
                    return;
                }
            }
            takePhoto();
        } else if (requestCode == this.galleryPermissionRequest) {
            for (String permission : this.storagePermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, this.storagePermissions, this.galleryPermissionRequest);
                    return;
                }
            }
            // Picks from images only; onActivityResult reads the chosen item from the result's
            // data URI.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, this.pickImageRequest);
        }
    }

    /**
     * The choice is mapped by comparing the tapped label with the localized gallery label, not by
     * its index: that label opens the gallery and any other item opens the camera.
     */
    public void showPhotoSourceDialog() {
        Toast.makeText(this, this.localizedStrings.localize("Add photo"), Toast.LENGTH_SHORT).show();
        final CharSequence[] items = {this.localizedStrings.localize("Camera"), this.localizedStrings.localize("Choose From Gallery")};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AddLinkActivity.this.startImageSource(items[which].equals(AddLinkActivity.this.localizedStrings.localize("Choose From Gallery")) ? AddLinkActivity.this.galleryPermissionRequest : AddLinkActivity.this.cameraPermissionRequest);
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled pick or capture leaves the previous image in place.
        if (resultCode == RESULT_OK && (requestCode == this.takePhotoRequest || requestCode == this.pickImageRequest)) {
            try {
                // Gallery picks are turned into a file path by JoinActivity.getFilePathFromUri,
                // and camera shots use the path saved by takePhoto; a null path skips the image
                // update.
                this.imagePath = requestCode == this.pickImageRequest ? JoinActivity.getFilePathFromUri(this, intent.getData()) : requestCode == this.takePhotoRequest ? this.cameraPhotoPath : null;
                if (this.imagePath != null) {
                    Bitmap bitmap = this.imageProcessor.decodeSampledBitmap(this.imagePath);
                    // The bitmap is decoded at a reduced sample size and then rotated by the
                    // file's EXIF orientation, so a photo taken sideways is shown and uploaded
                    // upright.
                    this.imageBitmap = this.imageProcessor.makeProfileBitmap(bitmap, this.imageProcessor.getExifRotation(this.imagePath));
                    // File name is user_id, a dash, a 14-digit local timestamp and ".jpg"; for
                    // user 42 it is "42-" followed by yyyyMMddHHmmss.
                    this.imageFileName = PrefsHelper.getInteger("user_id", 0) + "-" + new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(System.currentTimeMillis())) + ".jpg";
                    // Cleared before compressing so that a failed decode cannot leave the bytes of
                    // an earlier photo to be sent.
                    this.imageBytes = null;
                    if (this.imageBitmap != null) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        this.imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        this.imageBytes = byteArrayOutputStream.toByteArray();
                    }
                    this.snsImageView.setImageBitmap(this.imageBitmap);
                    this.snsImageView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ignored) {
            }
        }
        // super is called for every result, including codes this activity does not handle.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * With changed set, back finishes with RESULT_OK; otherwise the default back handling runs and
     * no result is set here.
     */
    @Override
    public void onBackPressed() {
        if (this.changed) {
            setResult(RESULT_OK, new Intent());
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Dispatches on which view was tapped, by comparing it with the stored fields.
     */
    @Override
    public void onClick(View view) {
        if (view == this.addLinkButton) {
            // An empty URL is ignored silently, with no toast, unlike a URL that fails to match.
            if (this.urlEditText.getText().toString().isEmpty()) {
                return;
            }
            if (!Patterns.WEB_URL.matcher(this.urlEditText.getText().toString()).matches()) {
                Toast.makeText(this, this.localizedStrings.localize("URL is invalid"), Toast.LENGTH_SHORT).show();
            } else if (!this.titleEditText.getText().toString().isEmpty() && !(this.forSaleRadioButton.isChecked() && this.priceEditText.getText().toString().isEmpty())) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.titleEditText.getWindowToken(), 0);
                addLink(this.titleEditText.getText().toString(), this.urlEditText.getText().toString().replaceFirst("^https?://", ""));
            }
        } else if (view == this.snsImageView || view == this.addPhotoText) {
            showPhotoSourceDialog();
        } else if (view == this.currencyText) {
            // The dialog lists currencyLabels, and the tapped index also picks from currencies,
            // which relies on the two lists being parallel.
            ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.spinner_item, this.currencyLabels);
            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
            dialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    AddLinkActivity.this.currencyText.setText(AddLinkActivity.this.currencyLabels.get(which));
                    AddLinkActivity.this.currencyCode = AddLinkActivity.this.currencies.get(which).getCode();
                    dialogInterface.cancel();
                }
            });
            dialogBuilder.show();
        } else if (view == this.editPaypalEmailButton) {
            // Opens the PayPal dialog with the stored address, or "" when none is stored.
            showPaypalDialog(PrefsHelper.getString("paypal_email", ""));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_link);
        // From API 33 the image read permission replaces the storage pair. Every permission in the
        // set must be granted before the gallery opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // READ_MEDIA_IMAGES is used alone, so on API 33 and later storage write access is not
            // requested.
            this.storagePermissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        this.localizedStrings = new LocalizedStrings(this);
        this.imageProcessor = new ImageProcessor(this);
        this.addLinkButton = findViewById(R.id.add_link_bt);
        this.addLinkButton.setOnClickListener(this);
        this.snsImageView = findViewById(R.id.sns_img_iv);
        this.snsImageView.setOnClickListener(this);
        this.progressLayout = findViewById(R.id.progress_ll);
        this.titleEditText = findViewById(R.id.sns_title_et);
        this.urlEditText = findViewById(R.id.sns_url_et);
        this.addLinkTitleText = findViewById(R.id.add_link_title_tv);
        this.addPhotoText = findViewById(R.id.add_photo_tv);
        this.addPhotoText.setOnClickListener(this);
        this.urlTitleText = findViewById(R.id.sns_url_title_tv);
        this.titleText = findViewById(R.id.sns_title_tv);
        this.linkRadioButton = findViewById(R.id.add_link_rb);
        this.forSaleRadioButton = findViewById(R.id.add_for_sale_rb);
        this.linkCheckBox = findViewById(R.id.add_link_cb);
        // The link checkbox starts checked to match the radio group's plain-link default.
        this.linkCheckBox.setChecked(true);
        this.forSaleCheckBox = findViewById(R.id.add_for_sale_cb);
        // The two checkboxes mirror the radio group. Tapping one checks its radio, whose listener
        // then sets both boxes; if the other box is unchecked, the tapped one is checked again
        // first, so the pair is never left with neither checked.
        findViewById(R.id.add_link_cb).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!AddLinkActivity.this.forSaleCheckBox.isChecked()) {
                    AddLinkActivity.this.linkCheckBox.setChecked(true);
                }
                AddLinkActivity.this.linkRadioButton.setChecked(true);
            }
        });
        findViewById(R.id.add_for_sale_cb).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!AddLinkActivity.this.linkCheckBox.isChecked()) {
                    AddLinkActivity.this.forSaleCheckBox.setChecked(true);
                }
                AddLinkActivity.this.forSaleRadioButton.setChecked(true);
            }
        });
        this.forSaleLayout = findViewById(R.id.for_sale_ll);
        this.addRadioGroup = findViewById(R.id.add_rg);
        // Switches the price layout and the checkbox pair to follow the selected radio button.
        this.addRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.add_link_rb) {
                    AddLinkActivity.this.forSaleLayout.setVisibility(View.GONE);
                    AddLinkActivity.this.linkCheckBox.setChecked(true);
                    AddLinkActivity.this.forSaleCheckBox.setChecked(false);
                } else if (checkedId == R.id.add_for_sale_rb) {
                    // Selling needs a PayPal address; ask for one first.
                    if (PrefsHelper.getString("paypal_email", "").equals("")) {
                        // Checking the link radio again runs this listener once more with
                        // add_link_rb, which hides the price layout before the dialog opens.
                        AddLinkActivity.this.linkRadioButton.setChecked(true);
                        AddLinkActivity.this.showPaypalDialog("");
                        return;
                    }
                    AddLinkActivity.this.forSaleLayout.setVisibility(View.VISIBLE);
                    AddLinkActivity.this.linkCheckBox.setChecked(false);
                    AddLinkActivity.this.forSaleCheckBox.setChecked(true);
                }
            }
        });
        this.priceEditText = findViewById(R.id.for_sale_et);
        this.currencyText = findViewById(R.id.for_sale_tv);
        this.currencyText.setOnClickListener(this);
        this.priceTitleText = findViewById(R.id.for_sale_title_tv);
        try {
            this.currencies = new ArrayList<>();
            this.currencyLabels = new ArrayList<>();
            // The asset's "currency" member is read as a string and parsed again as a JSON array,
            // so it must hold the array as JSON text.
            JSONObject currencyAsset = new JSONObject(FileStorage.readAssetJson(this, "currency"));
            JSONArray currencyList = new JSONArray(currencyAsset.getString("currency"));
            for (int i = 0; i < currencyList.length(); i++) {
                JSONObject currencyJson = currencyList.getJSONObject(i);
                CurrencyItem currencyItem = new CurrencyItem();
                currencyItem.fromJson(currencyJson);
                this.currencies.add(currencyItem);
                this.currencyLabels.add(currencyItem.getName() + "(" + currencyItem.getCode() + ")");
            }
            // The last currency in the asset is the default label and code; if the asset fails to
            // load, both stay unset and the exception is ignored.
            this.currencyText.setText(this.currencyLabels.get(this.currencyLabels.size() - 1));
            this.currencyCode = this.currencies.get(this.currencies.size() - 1).getCode();
        } catch (Exception ignored) {
        }
        this.paypalEmailText = findViewById(R.id.paypal_email_tv);
        // Shows the stored email, or an empty label when none is stored yet.
        this.paypalEmailText.setText(PrefsHelper.getString("paypal_email", ""));
        this.editPaypalEmailButton = findViewById(R.id.edit_paypal_email_iv);
        this.editPaypalEmailButton.setOnClickListener(this);
        setupToolbar();
        applyLocalizedTexts();
    }

    /**
     * Home finishes the screen, with RESULT_OK only when changed is set; other items go straight
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            if (this.changed) {
                setResult(RESULT_OK, new Intent());
            }
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}

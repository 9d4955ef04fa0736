/*
 * Runs the sign-up screen, where the user picks a profile photo from the camera or gallery, a
 * gender and a username, and then registers. Photo selection goes from showImageSourceDialog to
 * requestImageAccess, or to onRequestPermissionsResult once the user answers a permission prompt,
 * and ends in onActivityResult. That method decodes the picture, shows it, and builds the
 * multipart upload in uploadRequest. onClick validates profileBitmap, the spinner and the
 * username, then calls uploadProfileImg and, from its callback, signUp with the fields gathered in
 * userData. A successful sign-up stores the name and gender through PrefsHelper and opens
 * GoogleAuthActivity.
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
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.syrodex.voicepingpong2.R;

import api.ApiCallback;
import api.ServerApi;

import app.util.DialogHelper;
import app.util.ImageProcessor;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import org.apache.http.NameValuePair;

import org.apache.http.message.BasicNameValuePair;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Serves as the click listener for the start button, the three photo views and the two legal
 * links; the login button gets its own listener in onCreate.
 */
public class JoinActivity extends AppCompatActivity implements android.view.View.OnClickListener {
    private DialogHelper dialogHelper;
    protected InputFilter usernameFilter;

    {
        // Only letters, digits, '-', '_' and '.' may be typed into the username
        usernameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The pattern must match the whole inserted text, so a paste such as "ab c"
                // inserts nothing rather than "abc". A deletion passes an empty source, which
                // fails the "+" and returns "", the same text, so deleting still works.
                Pattern p = Pattern.compile("^[-_.a-zA-Z0-9]+$");
                return p.matcher(source).matches() ? source : "";
            }
        };
    }


    private ServerApi apiClient;
    /**
     * Replaced each time a photo is processed in onActivityResult and sent unchanged by onClick,
     * so only the latest picked photo is uploaded.
     */
    private MultipartEntity uploadRequest;
    private EditText usernameEdit;
    private ImageView profileImageView;
    /**
     * Cleared on every start press and filled only inside the upload callback, so it holds just
     * the current attempt's fields.
     */
    private ArrayList<NameValuePair> userData;
    private LocalizedStrings translator;
    private TextView profileTitleView;
    private TextView helpTextView;
    private Button startButton;
    private Spinner genderSpinner;
    private LinearLayout progressLayout;
    private String[] cameraPermissions = { Manifest.permission.CAMERA };
    /**
     * Left empty here; onCreate fills it according to the API level before any gallery request can
     * happen.
     */
    private String[] galleryPermissions = {};
    /**
     * These codes also carry the dialog choice into requestImageAccess, and
     * onRequestPermissionsResult matches them as the literals 1 and 2, so a change here needs the
     * same change there.
     */
    private int cameraPermissionRequest = 1;
    private int galleryPermissionRequest = 2;
    private ImageProcessor imageProcessor;
    private String selectedImagePath;
    private CardView profileImageCard;
    private TextView privacyPolicyView;
    private TextView termsView;
    /**
     * Same numbers as the permission codes but a separate space: these tag the
     * startActivityForResult calls read back in onActivityResult.
     */
    private final int cameraResultCode = 1;
    private final int galleryResultCode = 2;
    /**
     * Set in launchCamera before the camera starts, and read back in onActivityResult, because the
     * photo is written to this file rather than returned in the result intent. It is kept in the
     * saved state, as the screen may be recreated while the camera is in front.
     */
    private String photoPath;
    /**
     * The processed photo shown on screen; onClick treats null as "no photo chosen yet".
     */
    private Bitmap profileBitmap;

    /**
     * Names the output file after the current milliseconds in the external cache dir, so every
     * shot gets a new file and an earlier photo is never overwritten.
     */
    private void launchCamera() {
        File photoFile = new File(getExternalCacheDir(), "/" + System.currentTimeMillis() + ".jpg");
        photoPath = photoFile.getAbsolutePath();
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for a FileProvider with this authority, so the string must match that
        // provider.
        Uri photoUri = FileProvider.getUriForFile(this, "com.syrodex.voicepingpong2.fileprovider", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, cameraResultCode);
    }

    /**
     * Resolves a content Uri to a file path through the DATA column. Where the provider has no
     * such column or its path can't be read (scoped storage), the photo is copied from the Uri
     * into the cache and the copy's path is returned. The cursor is closed in finally.
     */
    static String getFilePathFromUri(Context context, Uri fileUri) throws IOException {
        Cursor cursor = null;
        try {
            String[] projection = { MediaStore.Images.Media.DATA };
            // If query returns null, the next line throws NullPointerException; a missing DATA
            // column throws IllegalArgumentException. Both are RuntimeExceptions, caught below,
            // and lead to the copy.
            cursor = context.getContentResolver().query(fileUri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // On an empty cursor moveToFirst returns false and getString then throws, which also
            // falls through to the copy.
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            // A path the app can't read is treated like no path at all.
            if (path != null && new File(path).canRead()) {
                return path;
            }
        } catch (RuntimeException ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The copy goes to the internal cache under a timestamp name, so repeated picks don't
        // overwrite each other.
        File copy = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg");
        // A missing source throws FileNotFoundException, which propagates to the caller as an
        // IOException; onActivityResult catches it.
        try (InputStream in = context.getContentResolver().openInputStream(fileUri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
        return copy.getAbsolutePath();
    }

    /**
     * Checks each permission for the chosen source and stops at the first one not granted. If all
     * are granted, the camera or picker starts at once; otherwise the system prompt appears and
     * the flow resumes in onRequestPermissionsResult. An empty permission array counts as granted,
     * and any other request code does nothing.
     */
    public void requestImageAccess(int requestCode) {
        boolean allPermissionsGranted = true;

        if (requestCode == cameraPermissionRequest) {
            for (String permission : cameraPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                } else {
                    allPermissionsGranted = true;
                }
            }

            if (allPermissionsGranted) {
                launchCamera();
            } else {
                ActivityCompat.requestPermissions(this, cameraPermissions, cameraPermissionRequest);
            }
        } else if (requestCode == galleryPermissionRequest) {
            for (String permission : galleryPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                } else {
                    allPermissionsGranted = true;
                }
            }

            if (allPermissionsGranted) {
                // The picked image's Uri comes back in the result intent's data, which
                // onActivityResult reads for galleryResultCode.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, galleryResultCode);
            } else {
                ActivityCompat.requestPermissions(this, galleryPermissions, galleryPermissionRequest);
            }
        }
    }

    /**
     * Item 0 is the camera and item 1 the gallery.
     */
    public void showImageSourceDialog() {
        String cameraOption = translator.localize("Camera");
        String galleryOption = translator.localize("Choose From Gallery");
        final CharSequence[] options = {cameraOption, galleryOption};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                int requestCode;
                // The tapped label is compared to a fresh localize call for the same key, so the
                // gallery is chosen only when localize returns an equal string; anything else
                // opens the camera.
                if (options[item].equals(translator.localize("Choose From Gallery"))) {
                    requestCode = galleryPermissionRequest;
                } else {
                    requestCode = cameraPermissionRequest;
                }
                requestImageAccess(requestCode);
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled results and foreign request codes skip straight to super.
        if (resultCode == RESULT_OK && (requestCode == galleryResultCode || requestCode == cameraResultCode)) {
            // Any exception in this block is swallowed, and fields assigned before the failing
            // step keep their new values.
            try {
                if (requestCode == galleryResultCode) {
                    Uri imageUri = data.getData();
                    // Gallery picks go through getFilePathFromUri, so the image processor always
                    // gets a readable file path, either the original or a cache copy.
                    selectedImagePath = getFilePathFromUri(this, imageUri);
                } else if (requestCode == cameraResultCode) {
                    // The camera returns nothing in the intent. The file named in launchCamera,
                    // possibly restored from saved state in onCreate, is the photo.
                    selectedImagePath = photoPath;
                }

                // A null path, for example a camera result with photoPath unset, leaves the
                // previous photo and upload in place.
                if (selectedImagePath != null) {
                    Bitmap sampledBitmap = imageProcessor.decodeSampledBitmap(selectedImagePath);
                    // The EXIF rotation of the same file is passed to makeProfileBitmap along with
                    // the sampled bitmap.
                    int rotationDegrees = imageProcessor.getExifRotation(selectedImagePath);
                    profileBitmap = imageProcessor.makeProfileBitmap(sampledBitmap, rotationDegrees);

                    String fileName = System.currentTimeMillis() + ".jpg";
                    byte[] imageBytes = null;
                    if (profileBitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encodes the processed bitmap as JPEG at quality 100; these in-memory
                        // bytes, not the file on disk, are what get uploaded.
                        profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        imageBytes = baos.toByteArray();
                    }

                    profileImageView.setImageBitmap(profileBitmap);
                    uploadRequest = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // The device id comes from prefs and falls back to Settings.Secure.ANDROID_ID
                    // when none is stored; signUp sends the same value, so both requests name the
                    // same device.
                    uploadRequest.addPart("device_id", new StringBody(
                            PrefsHelper.getString("device_id", Settings.Secure.getString(this.getApplicationContext()
                                    .getContentResolver(), Settings.Secure.ANDROID_ID)),
                            Charset.forName("UTF-8")));
                    // The part's file name is the fresh timestamp from above, not the name of the
                    // source file.
                    uploadRequest.addPart("profile_img", new ByteArrayBody(imageBytes, "image/jpeg", fileName));
                }
            } catch (Exception ignored) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** A failed upload or sign-up hides the progress and lets the user try again. */
    private void showSignUpFailed() {
        progressLayout.setVisibility(View.GONE);
        startButton.setEnabled(true);
        Toast.makeText(this, translator.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View sourceView) {
        if (sourceView == startButton) {
            String message = "";
            // Clearing first means a retry after a failure doesn't append a second set of fields.
            userData.clear();
            if (profileBitmap == null) {
                message = translator.localize("Add a profile photo");
            } else if (genderSpinner.getSelectedItemPosition() <= 0) {
                message = translator.localize("Enter your information");
            } else if (usernameEdit.getText().toString().isEmpty()
                    || usernameEdit.getText().toString().length() > 12
                    || usernameEdit.getText().toString().length() < 2) {
                // The length is checked on the filtered text: "a" and a 13-character name are
                // rejected, while "ab" and any name of 12 characters pass.
                message = translator.localize("Your username must be between 2 and 12 characters long.");
            } else {
                // The progress overlay is shown only once validation passes; a failed check just
                // shows its toast.
                progressLayout.setVisibility(View.VISIBLE);
                // Stays disabled until the sign-up reply is parsed or a step fails.
                startButton.setEnabled(false);
                if (profileBitmap != null) {
                    // Upload the photo first, then register the profile with the returned image
                    apiClient.uploadProfileImg(uploadRequest, new ApiCallback() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject apiResponse = new JSONObject(response);
                                // A proc of 0 means the upload succeeded; any other value goes to
                                // showSignUpFailed.
                                int proc = apiResponse.getInt("proc");
                                if (proc == 0) {
                                    // The image name or URL the server returns is kept in prefs
                                    // under profile_img; the sign-up request itself doesn't send
                                    // it.
                                    PrefsHelper.putString("profile_img", apiResponse.getString("profile_img"));
                                    userData.add(new BasicNameValuePair("nickname", usernameEdit.getText().toString()));
                                    userData.add(new BasicNameValuePair("sex", String.valueOf(genderSpinner.getSelectedItemPosition() - 1)));
                                    userData.add(new BasicNameValuePair("app_version", PrefsHelper.getString("app_version", "")));
                                    userData.add(new BasicNameValuePair("device", "android"));
                                    userData.add(new BasicNameValuePair("os_version", PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
                                    userData.add(new BasicNameValuePair("device_id", PrefsHelper.getString("device_id",
                                            Settings.Secure.getString(JoinActivity.this.getApplicationContext()
                                                    .getContentResolver(), Settings.Secure.ANDROID_ID))));
                                    userData.add(new BasicNameValuePair("device_model", PrefsHelper.getString("device_model", Build.MODEL)));
                                    apiClient.signUp(userData, new ApiCallback() {
                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                JSONObject jsonResponse = new JSONObject(response);
                                                int procCode = jsonResponse.getInt("proc");
                                                // Re-enabled as soon as the reply parses, whatever
                                                // proc says, so the user can retry after a taken
                                                // name.
                                                startButton.setEnabled(true);
                                                // On success the typed name and gender are saved to
                                                // prefs before leaving; the two flags mark the
                                                // profile as edited.
                                                if (procCode == 0) {
                                                    if (!usernameEdit.getText().toString().isEmpty()) {
                                                        PrefsHelper.putString("nickname", usernameEdit.getText().toString());
                                                        PrefsHelper.putBoolean("is_edited_username", true);
                                                        PrefsHelper.putBoolean("is_edited", true);
                                                    }
                                                    if (genderSpinner.getSelectedItemPosition() > 0) {
                                                        PrefsHelper.putInteger("sex", genderSpinner.getSelectedItemPosition() - 1);
                                                    }
                                                    Intent authIntent = new Intent(JoinActivity.this, GoogleAuthActivity.class);
                                                    startActivity(authIntent);
                                                    // finish removes this screen, so back from the next
                                                    // screen doesn't return to sign-up.
                                                    finish();
                                                } else if (procCode == -2) {
                                                    Toast.makeText(JoinActivity.this, translator
                                                            .localize("That username is taken. Try another."), Toast.LENGTH_SHORT).show();
                                                    progressLayout.setVisibility(View.GONE);
                                                }
                                            } catch (Exception e) {
                                                // A reply that isn't valid JSON or lacks proc ends
                                                // up here.
                                                showSignUpFailed();
                                            }
                                        }
                                    });
                                } else {
                                    showSignUpFailed();
                                }
                                progressLayout.setVisibility(View.GONE);
                            } catch (Exception e) {
                                showSignUpFailed();
                            }
                        }
                    });
                }
                // Returning skips the validation toast below, which is shown only when a check
                // failed.
                return;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (sourceView == profileImageView || sourceView == profileTitleView || sourceView == profileImageCard) {
            showImageSourceDialog();
        } else if (sourceView == privacyPolicyView) {
            // Both links open PdfViewActivity and pass only the link's localized text as the title
            // extra.
            Intent pdfIntent = new Intent(this, PdfViewActivity.class);
            pdfIntent.putExtra("title", privacyPolicyView.getText().toString());
            startActivity(pdfIntent);
        } else if (sourceView == termsView) {
            Intent pdfIntent = new Intent(this, PdfViewActivity.class);
            pdfIntent.putExtra("title", termsView.getText().toString());
            startActivity(pdfIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);
        // Resizes the layout when the keyboard opens, so the username field and start button stay
        // reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // API 33 and up ask for the image read permission; older releases ask for the storage
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            galleryPermissions = new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            galleryPermissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        if (savedInstanceState != null) {
            // Restores the camera's output path when the screen is recreated while the camera is
            // in front; onActivityResult reads it.
            photoPath = savedInstanceState.getString("photo_path");
        }
        // Called before anything on this screen reads or writes PrefsHelper through its static
        // methods.
        PrefsHelper.getInstance(this.getApplicationContext());
        translator = new LocalizedStrings(this);
        imageProcessor = new ImageProcessor(this);
        apiClient = new ServerApi(this);
        userData = new ArrayList<>();
        dialogHelper = new DialogHelper(this);
        progressLayout = findViewById(R.id.progress_ll);
        genderSpinner = findViewById(R.id.gender_sp);
        // The order of these three entries fixes the positions that onClick relies on: 0 is the
        // prompt, 1 is female and 2 is male.
        ArrayList<String> genders = new ArrayList<>();
        genders.add(translator.localize("Add your gender"));
        genders.add(translator.localize("I am female"));
        genders.add(translator.localize("I am male"));
        Button loginButton = findViewById(R.id.login_bt);
        loginButton.setText(translator.localize("Log into an Existing Account"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginIntent = new Intent(JoinActivity.this, LoginActivity.class);
                startActivity(loginIntent);
            }
        });
        privacyPolicyView = findViewById(R.id.privacy_policy_tv);
        privacyPolicyView.setOnClickListener(this);
        termsView = findViewById(R.id.terms_of_service_tv);
        termsView.setOnClickListener(this);
        privacyPolicyView.setText(translator.localize("Privacy Policy"));
        termsView.setText(translator.localize("Terms of Service"));
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, genders);
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((TextView) findViewById(R.id.join_title_tv)).setText(translator.localize("Set up profile"));
        startButton = findViewById(R.id.get_start_bt);
        startButton.setText(translator.localize("Get started"));
        startButton.setOnClickListener(this);
        helpTextView = findViewById(R.id.help_tv);
        helpTextView.setText(translator.localize("Pick a username for your account. You can always change it later."));
        usernameEdit = findViewById(R.id.join_username_et);
        // setFilters replaces any filters already on the field with this single one.
        usernameEdit.setFilters(new InputFilter[] {usernameFilter});
        usernameEdit.setHint(translator.localize("Username"));
        profileTitleView = findViewById(R.id.profile_title_tv);
        profileTitleView.setText(translator.localize("Add Profile Photo"));
        profileImageView = findViewById(R.id.profile_img_iv);
        profileImageView.setOnClickListener(this);
        profileTitleView.setOnClickListener(this);
        profileImageCard = findViewById(R.id.profile_img_cv);
        profileImageCard.setOnClickListener(this);
        // The default person icon is set as the background, so it stays behind the profile bitmap
        // that onActivityResult sets as the image.
        profileImageView.setBackground(getDrawable(R.drawable.ic_baseline_person_24));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera path so onCreate can restore it after recreation.
        outState.putString("photo_path", photoPath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allPermissionsGranted = false;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            // A single denial returns at once, which also skips the super call
                            // below.
                            return;
                        } else {
                            allPermissionsGranted = true;
                        }
                    }
                    if (allPermissionsGranted) {
                        launchCamera();
                    }
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            return;
                        } else {
                            allPermissionsGranted = true;
                        }
                    }
                    if (allPermissionsGranted) {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, galleryResultCode);
                    }
                }
                break;
            }
        }
        // Reached only when no permission was denied, including the empty-result case and unknown
        // request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

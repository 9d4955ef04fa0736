/*
 * Collects a contact message with name, phone, email, text and an optional photo, and posts it to
 * the server as a multipart form. Tapping the image view opens a camera or gallery choice.
 * openImageSource checks runtime permissions before launching either one, and onActivityResult
 * decodes, rotates and JPEG-encodes the returned photo into photoBitmap and imageBytes. onClick
 * validates the fields in order, then sends them with the image bytes through ServerApi.contactUs,
 * keeping the overlay up and the button disabled until the reply arrives. The screen closes on a
 * reply whose proc is 0, or on the toolbar's up arrow.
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
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.util.ImageProcessor;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;

import api.ApiCallback;
import api.ServerApi;

import com.syrodex.voicepingpong2.R;

import org.apache.http.NameValuePair;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONObject;

public class ContactUsActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView titleTv;
    private EditText nameEt, phoneEt, emailEt, contentsEt;
    private Button sendButton;
    private LocalizedStrings localizer;
    private LinearLayout progressOverlay;
    private ServerApi apiClient;

    /**
     * Path of the photo to upload. It comes from the gallery URI, or from photoPath when a capture
     * returns.
     */
    private String imagePath;
    /**
     * Target file handed to the camera in launchCamera. The capture result carries no path, so
     * onActivityResult reads it back from here.
     */
    private String photoPath;
    private ImageProcessor imageUtil;
    /**
     * Decoded and rotated photo. Whether it is non-null decides if onClick adds an image part.
     */
    private Bitmap photoBitmap;
    private String imageFileName;

    /**
     * JPEG bytes of photoBitmap at quality 100, rebuilt each time a photo is returned.
     */
    private byte[] imageBytes;

    private ArrayList<NameValuePair> formItems;

    /**
     * Permission sets checked by openImageSource. storagePermissions starts empty and is filled in
     * onCreate according to the API level.
     */
    private String[] cameraPermissions = { Manifest.permission.CAMERA }, storagePermissions = new String[0];
    /**
     * cameraRequestCode and galleryRequestCode pick the branch in openImageSource and also serve
     * as permission request codes. captureRequestCode and pickRequestCode tag the activity results
     * that onActivityResult accepts. cameraRequestCode and pickRequestCode share the value 2 but
     * arrive through different callbacks.
     */
    private int cameraRequestCode = 2;
    private int galleryRequestCode = 3;
    private final int captureRequestCode = 1;
    private final int pickRequestCode = 2;

    private ImageView contactImageView;

    // Resolves the file system path behind a content URI
    private static String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // Reads the DATA column of the first row. A null cursor or an absent column throws to
            // the caller, and a null value returns null. onActivityResult uses
            // JoinActivity.getFilePathFromUri instead, which falls back to copying the photo. The
            // finally block closes the cursor whenever one was opened.
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears the action bar title, leaving the localized heading to titleTv, and shows the up
     * arrow that onOptionsItemSelected turns into finish().
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void launchCamera() {
        // Names the file after the current time in milliseconds, for example 12345.jpg in the
        // external cache directory, so each capture gets a new file.
        File photoFile = new File(getExternalCacheDir(), "/" + System.currentTimeMillis() + ".jpg");
        photoPath = photoFile.getAbsolutePath();
        Uri photoUri = FileProvider.getUriForFile(this, "com.syrodex.voicepingpong2.fileprovider", photoFile);
        Intent getCameraImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        getCameraImage.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(getCameraImage, captureRequestCode);
    }

    /**
     * Shows a two-item dialog. The tapped label is compared with the localized gallery label, and
     * any other choice goes to the camera path.
     */
    public void showImagePicker() {

        Toast.makeText(ContactUsActivity.this, localizer.localize("Add photo"),
                Toast.LENGTH_SHORT).show();

        final CharSequence[] items = {localizer.localize("Camera"), localizer.localize("Choose From Gallery")};
        AlertDialog.Builder builder = new AlertDialog.Builder(ContactUsActivity.this);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(localizer.localize("Choose From Gallery"))) {
                    openImageSource(galleryRequestCode);
                } else {
                    openImageSource(cameraRequestCode);
                }
            }
        });

        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Only successful results for the capture (1) or pick (2) request are handled. All
            // others just reach super.
            if (resultCode == RESULT_OK &&
                    (requestCode == pickRequestCode || requestCode == captureRequestCode)) {
                if (requestCode == pickRequestCode) {
                    // A gallery pick carries its content URI in the result data, which
                    // JoinActivity.getFilePathFromUri turns into a path the decoder can read.
                    Uri uri = data.getData();
                    imagePath = JoinActivity.getFilePathFromUri(this, uri);
                } else if (requestCode == captureRequestCode) {
                    // successfully captured the image
                    imagePath = photoPath;
                }

                // A null path leaves the previous photo, bytes and preview untouched.
                if (imagePath != null) {
                    // Decodes a downsampled bitmap and then applies the file's EXIF rotation, so
                    // the preview and the upload both use the rotated image.
                    Bitmap decodedBitmap = imageUtil.decodeSampledBitmap(imagePath);
                    int imageRotation = imageUtil.getExifRotation(imagePath);
                    photoBitmap = imageUtil.rotateBitmap(decodedBitmap, imageRotation);
                    // Each photo gets a fresh upload name, such as 12345.jpg. imageBytes is
                    // cleared first so a failed decode can't leave the previous photo's bytes
                    // behind.
                    imageFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                    imageBytes = null;

                    if (photoBitmap != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // These bytes are what onClick sends as the contactUsImage part.
                        photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        imageBytes = bos.toByteArray();
                    }
                    // Runs even when photoBitmap is null, which empties the preview.
                    contactImageView.setImageBitmap(photoBitmap);
                }
            }
        } catch (Exception e) {
        }
        // Any exception during decoding is swallowed, so super is reached on every path.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The checks run in this order and stop at the first failure: empty name, empty phone, an
        // email that doesn't match Patterns.EMAIL_ADDRESS, then empty text. The last one returns
        // without a message.
        if(v == sendButton) {
            if(nameEt.getText().toString().isEmpty()) {
                Toast.makeText(ContactUsActivity.this, "Enter first and last name", Toast.LENGTH_SHORT).show();
                return;
            }
            if(phoneEt.getText().toString().isEmpty()) {
                Toast.makeText(ContactUsActivity.this, "Didn't enter the right phone number?", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(emailEt.getText().toString()).matches()) {
                Toast.makeText(ContactUsActivity.this, localizer.localize("Email is invalid"), Toast.LENGTH_SHORT).show();
                return;
            }
            if(contentsEt.getText().toString().isEmpty())
                return;

            // The overlay and the disabled button block a second send. Any response but a success
            // restores them.
            progressOverlay.setVisibility(View.VISIBLE);
            sendButton.setEnabled(false);

            try {
                MultipartEntity multipartRequest = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                // user_id comes from the stored preferences and is sent as 0 when none is saved.
                // The text parts use UTF-8 so non-ASCII input is kept.
                multipartRequest.addPart( "user_id", new StringBody( String.valueOf( PrefsHelper.getInteger( "user_id", 0 ))));
                multipartRequest.addPart("name", new StringBody(nameEt.getText().toString(), Charset.forName("UTF-8")));
                multipartRequest.addPart("tel", new StringBody(phoneEt.getText().toString(), Charset.forName("UTF-8")));
                multipartRequest.addPart("email", new StringBody(emailEt.getText().toString(), Charset.forName("UTF-8")));
                multipartRequest.addPart("contents", new StringBody(contentsEt.getText().toString(), Charset.forName("UTF-8")));
                // The image part is added only when a photo was decoded. imageBytes is set
                // together with photoBitmap in onActivityResult.
                if (photoBitmap != null) {
                    multipartRequest.addPart("contactUsImage", new ByteArrayBody(imageBytes, "image/jpeg", imageFileName));
                }
                apiClient.contactUs(multipartRequest, new ApiCallback() {
                    @Override
                    public void onResponse(String res) {
                        try {
                            JSONObject ob = new JSONObject(res);
                            // proc 0 closes the screen. The overlay and button are reset after
                            // every parsed reply, and also when the reply isn't valid JSON or has
                            // no proc.
                            if (ob.getInt("proc") == 0) {
                                finish();
                            }
                            progressOverlay.setVisibility(View.GONE);
                            sendButton.setEnabled(true);
                        } catch (Exception q) {
                            progressOverlay.setVisibility(View.GONE);
                            sendButton.setEnabled(true);
                        }
                    }
                });
            } catch (Exception e) {
            }
        } else if(v == contactImageView) {
            showImagePicker();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        // Called before any PrefsHelper.getInteger read in this activity. Its return value is not
        // kept.
        PrefsHelper.getInstance(getApplicationContext());

        apiClient = new ServerApi(this);
        formItems = new ArrayList<>();

        // API 33 and later use the image read permission, older levels the external storage
        // ones. The gallery opens only when every entry is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storagePermissions = new String[]{ Manifest.permission.READ_MEDIA_IMAGES };
        } else {
            storagePermissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
        }

        titleTv = findViewById( R.id.contact_title_tv );

        nameEt = findViewById(R.id.contact_username_et);
        phoneEt = findViewById(R.id.contact_phone_et);
        emailEt = findViewById(R.id.contact_email_et);
        contentsEt = findViewById(R.id.contact_us_et);
        sendButton = findViewById(R.id.contact_us_bt);
        sendButton.setOnClickListener(this);
        imageUtil = new ImageProcessor(this);
        localizer = new LocalizedStrings( ContactUsActivity.this );
        progressOverlay = findViewById(R.id.overlay_progress_ll);

        titleTv.setText( localizer.localize( "Contact Us" ) );
        nameEt.setHint(localizer.localize("Name"));
        emailEt.setHint(localizer.localize("Email"));
        phoneEt.setHint(localizer.localize("Phone Number"));
        sendButton.setText(localizer.localize("Send"));

        contactImageView = findViewById(R.id.contact_us_img_iv);
        // The image view also acts as the button that opens the photo picker, through onClick.
        contactImageView.setOnClickListener(this);

        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen, and the item is still passed on to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * requestCode must be cameraRequestCode or galleryRequestCode. Any other value does nothing.
     */
    public void openImageSource(int requestCode) {
        if (requestCode == cameraRequestCode) {
            boolean allGranted = true;
            // At the first missing permission the whole set is requested and nothing is launched
            // on this call. An empty set counts as fully granted.
            for (String permission : cameraPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // 권한이 없으므로 요청
                    ActivityCompat.requestPermissions(this, cameraPermissions, cameraRequestCode);
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                launchCamera();
            }
        } else if (requestCode == galleryRequestCode) {
            boolean allGranted = true;
            for (String permission : storagePermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    // 권한이 없으므로 요청
                    ActivityCompat.requestPermissions(this, storagePermissions, galleryRequestCode);
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                Intent pickImage = new Intent(Intent.ACTION_PICK);
                pickImage.setType("image/*");
                startActivityForResult(pickImage, pickRequestCode);
            }
        }
    }
}

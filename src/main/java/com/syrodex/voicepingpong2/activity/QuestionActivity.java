/*
 * Sends a free-text question together with device and app details to the server. onClick checks
 * the text length, then builds a fresh parameter list and request. When the server answers proc 0,
 * the callback shows a success toast and closes the screen.
 */
package com.syrodex.voicepingpong2.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syrodex.voicepingpong2.R;

import api.ApiCallback;
import api.ServerApi;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import app.util.AppUiHelper;
import app.util.PrefsHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class QuestionActivity extends AppCompatActivity implements View.OnClickListener {
    private Button sendButton;
    private EditText contentEt;
    private AppUiHelper appUiHelper;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        if(view == sendButton) {
            // At least six characters are needed: five characters shows the validation toast and
            // sends nothing, while six goes through.
            if(contentEt.getText().toString().length() < 6) {
                Toast.makeText(QuestionActivity.this, getResources().getString(R.string.validation_content), Toast.LENGTH_SHORT).show();
            } else {
                // A new client and parameter list are built per tap, so each accepted tap sends
                // its own request.
                ServerApi serverApi = new ServerApi(this);
                ArrayList<NameValuePair> paramList = new ArrayList<>();
                // Stored preference values win; the device's OS release and model are only
                // defaults when no value is stored, and app_version defaults to an empty string.
                paramList.add(new BasicNameValuePair("os_version", PrefsHelper.getString("os_version", Build.VERSION.RELEASE)));
                paramList.add(new BasicNameValuePair("device_model", PrefsHelper.getString("device_model", Build.MODEL)));
                paramList.add(new BasicNameValuePair("app_version", PrefsHelper.getString("app_version", "")));
                paramList.add(new BasicNameValuePair("content", contentEt.getText().toString()));

                serverApi.getQuestion(paramList, new ApiCallback() {
                    @Override
                    public void onResponse(String jsonResponse) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            // Any other proc, or an unparsable response, leaves the screen open
                            // with no message, since the catch is empty.
                            if(jsonObject.getInt("proc") == 0) {
                                Toast.makeText(QuestionActivity.this, getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception ex) {

                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        // Runs with the application context before onClick makes its static PrefsHelper reads.
        PrefsHelper.getInstance(getApplicationContext());

        appUiHelper = new AppUiHelper(this);

        contentEt = (EditText) findViewById(R.id.content_et);

        sendButton = (Button) findViewById(R.id.send_btn); sendButton.setOnClickListener(this);
    }
}

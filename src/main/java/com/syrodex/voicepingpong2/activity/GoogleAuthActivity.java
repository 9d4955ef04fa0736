/*
 * Links a Google sign-in to the profile made at sign-up. A tap on the Google row builds the
 * sign-in client and opens the account picker. onActivityResult turns the chosen account's ID
 * token into a Firebase credential. Once Firebase sign-in succeeds, linkAccount sends the Firebase
 * email and the stored user_id to the server. A proc 0 answer saves the email and moves on to the
 * next screen. auth and googleSignInClient are set only in startSignIn, so onActivityResult needs
 * a sign-in started from this same instance.
 */
package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiCallback;
import api.ServerApi;
import com.syrodex.voicepingpong2.R;
import app.util.LocalizedStrings;
import app.util.PrefsHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.json.JSONObject;

/**
 * First-run step after sign-up: links a Google account to the new profile, then goes on to the
 * voice bio (IntroduceActivity with where 0). Uses the login layout without the Apple row.
 */
public class GoogleAuthActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout googleButton, progressLayout;
    private FirebaseAuth auth;
    private GoogleSignInClient googleSignInClient;
    private LocalizedStrings strings;
    private ServerApi apiClient;
    /**
     * One list reused for every link request; linkAccount clears it first so repeated taps never
     * send duplicate pairs.
     */
    private ArrayList<NameValuePair> requestParams;

    private void startSignIn() {
        // requestIdToken makes Google return the ID token that GoogleAuthProvider.getCredential
        // needs in onActivityResult; requestEmail asks for the account's email as well.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        auth = FirebaseAuth.getInstance();
        // A session left from an earlier account is ended first, so the user can pick the account.
        if (auth.getCurrentUser() != null) {
            auth.signOut();
        }
        // 9001 is the request code that onActivityResult matches to pick up this sign-in result.
        startActivityForResult(googleSignInClient.getSignInIntent(), 9001);
    }

    private void linkAccount(String email) {
        progressLayout.setVisibility(View.VISIBLE);
        requestParams.clear();
        requestParams.add(new BasicNameValuePair("open_id", "google"));
        requestParams.add(new BasicNameValuePair("email", email));
        // The profile id saved at sign-up, or 0 if none is stored.
        requestParams.add(new BasicNameValuePair("user_id", String.valueOf(PrefsHelper.getInteger("user_id", 0))));
        apiClient.linkAccount(requestParams, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int proc = json.getInt("proc");
                    // Hidden for any answer that parses; if the JSON fails to parse, the progress
                    // view stays up.
                    progressLayout.setVisibility(View.GONE);
                    if (proc == 0) {
                        PrefsHelper.putString("link_account", email);
                        Intent intent = new Intent(GoogleAuthActivity.this, IntroduceActivity.class);
                        intent.putExtra("where", 0);
                        // finish() drops this screen, so going back from IntroduceActivity does
                        // not return to the link step.
                        startActivity(intent);
                        finish();
                    } else if (proc == -2) {
                        Toast.makeText(GoogleAuthActivity.this, strings.localize("That username is taken. Try another."), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            try {
                // getResult throws ApiException when the picker fails or is cancelled; the catch
                // below leaves the screen open for another tap.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                auth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // The email sent is the one on the Firebase user, read after a
                                    // successful credential sign-in.
                                    linkAccount(auth.getCurrentUser().getEmail());
                                }
                            }
                        });
            } catch (ApiException e) {
            }
        }
    }

    @Override
    public void onClick(View clicked) {
        if (clicked == googleButton) {
            startSignIn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        apiClient = new ServerApi(this);
        requestParams = new ArrayList<>();
        // Set up before linkAccount reads user_id from the prefs.
        PrefsHelper.getInstance(getApplicationContext());
        strings = new LocalizedStrings(this);

        progressLayout = findViewById(R.id.progress_ll);
        googleButton = findViewById(R.id.sign_google_ll);
        googleButton.setOnClickListener(this);
        findViewById(R.id.sign_apple_ll).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.login_title_tv)).setText(strings.localize("Link Account"));
        ((TextView) findViewById(R.id.google_title_tv)).setText(strings.localize("Log in with Google"));
    }
}

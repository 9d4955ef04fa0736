package com.syrodex.voicepingpong2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;

import java.util.ArrayList;

import http.NameValue;
import message.NameValuePair;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {


    private TextView titleView, googleTitle, appleTitle;
    private LinearLayout googleButton;
    private LinearLayout appleButton, progressLayout;
    private FirebaseAuth auth;
    private GoogleSignInClient googleSignInClient;

    // 1 when opened to link an existing account, 0 for a plain sign-in
    private int mode;
    private LocalizedStrings strings;
    private ServerApi apiClient;
    private ArrayList<NameValue> requestParams;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        h0().t(null);
        h0().r(true);
    }

    private void startAppleSignIn() {
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

        provider.setScopes(new ArrayList<String>(){{add("email");add("name");}});
        auth = FirebaseAuth.getInstance();
        Task<AuthResult> pending = auth.f();
        if (pending != null) {
            pending.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        }
        auth
                .startActivityForSignInWithProvider(this, provider.a())
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        FirebaseUser user = authResult.n();
                        linkAccount("apple", user.q());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    private void startSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.q)
                .d(getString(R.string.default_web_client_id))
                .b()
                .a();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        auth = FirebaseAuth.getInstance();
        try {
            if (auth.c() == null) {
                launchGoogleSignIn();
            } else {
                signOutGoogle();
            }
        } catch (Exception e) {
            launchGoogleSignIn();
        }
    }

    private void launchGoogleSignIn() {
       Intent sign_in = googleSignInClient.b();
       startActivityForResult(sign_in, 9001);
    }

    private void linkAccount(String openid, String email) {
        progressLayout.setVisibility(View.VISIBLE);
        requestParams.clear();
        requestParams.add(new NameValuePair("open_id", openid));
        requestParams.add(new NameValuePair("email", email));
        if (mode == 0) {
            apiClient.signIn(requestParams, new ApiCallback(){
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int proc = json.getInt("proc");
                        progressLayout.setVisibility(View.GONE);
                        if (proc == 0)
                        {
                            PrefsHelper.putString("link_account", email);
                            LoginActivity.this.finish();
                            Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        } else if (proc == -2) {
                            Toast.makeText(LoginActivity.this, strings.localize("That username is taken. Try another."), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (mode == 1) {
            requestParams.add(new NameValuePair("user_id",
                        String.valueOf(PrefsHelper.getInteger(
                            "user_id", 0))));
            apiClient.linkAccount(requestParams,
                    new ApiCallback() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                int proc = json.getInt("proc");
                                progressLayout.setVisibility(View.GONE);
                                if (proc == 0) {
                                    PrefsHelper.putString("link_account", email);
                                    LoginActivity.this.finish();
                                } else if (proc == -2) {
                                    Toast.makeText(LoginActivity.this,
                                            strings.localize("That username is taken. Try another."),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    private void signOutGoogle() {
        googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                FirebaseAuth.getInstance().k();
                launchGoogleSignIn();
            }
        });
    }

    private void signInWithGoogleToken(String token) {
        AuthCredential credential =
                GoogleAuthProvider.getCredential(token, null);
        auth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = LoginActivity.this.auth.c();
                    linkAccount("google", user.q());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                signInWithGoogleToken(account.v());
            } catch (ApiException e) {
            }
        }
    }

    @Override
    public void onClick(View clicked) {
        if (clicked == googleButton) {
            startSignIn();
        } else if (clicked == appleButton) {
            startAppleSignIn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        apiClient = new ServerApi(this);
        requestParams = new ArrayList<>();
        PrefsHelper.getInstance(getApplicationContext());
        mode = getIntent().hasExtra("kind") ? 1 : 0;

        progressLayout = findViewById(R.id.progress_ll);

        strings = new LocalizedStrings(this);
        googleButton = findViewById(R.id.sign_google_ll);
        appleButton = findViewById(R.id.sign_apple_ll);
        titleView = findViewById(R.id.login_title_tv);
        titleView.setText(strings.localize("Link Account"));
        googleTitle = findViewById(R.id.google_title_tv);
        googleTitle.setText(strings.localize("Log in with Google"));
        appleTitle = findViewById(R.id.apple_title_tv);
        appleTitle.setText(strings.localize("Log in with Google").replace("Google", "Apple"));
        appleButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

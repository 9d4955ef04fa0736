/*
 * Runs a sign-in screen with Google and Apple options, where either path first signs in with
 * Firebase and then sends the provider name and account email to the app server. The Google row
 * builds a sign-in client and clears any existing session. It then launches the Google picker, and
 * onActivityResult turns the returned ID token into a Firebase credential. The Apple row runs
 * Firebase's OAuth provider flow directly. Both paths end in linkAccount, which fills one shared
 * parameter list and, depending on the mode set in onCreate, calls either the server sign-in or
 * the account-link endpoint and then acts on the reply's proc code.
 */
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {


    private TextView titleView, googleTitle, appleTitle;
    private LinearLayout googleButton;
    private LinearLayout appleButton, progressLayout;
    /**
     * Assigned in startSignIn and startAppleSignIn; signInWithGoogleToken uses it and relies on
     * startSignIn having set it earlier in the same Google flow.
     */
    private FirebaseAuth auth;
    private GoogleSignInClient googleSignInClient;

    // 1 when opened to link an existing account, 0 for a plain sign-in
    private int mode;
    private LocalizedStrings strings;
    private ServerApi apiClient;
    /**
     * One list reused for every request; linkAccount clears it first so entries from an earlier
     * attempt are not sent again.
     */
    private ArrayList<NameValuePair> requestParams;

    /**
     * The title is cleared so only the layout's own title view shows; the up arrow enabled here is
     * handled in onOptionsItemSelected.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void startAppleSignIn() {
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

        // The email scope matters because the Firebase user's email is what linkAccount sends to
        // the server.
        provider.setScopes(new ArrayList<String>(){{add("email");add("name");}});
        auth = FirebaseAuth.getInstance();
        // Firebase returns a non-null task here only when a provider flow started earlier is still
        // resolving.
        Task<AuthResult> pending = auth.getPendingAuthResult();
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
        // Opens the provider's web sign-in; on success the Firebase user's email is passed on with
        // "apple" as the open_id value.
        auth
                .startActivityForSignInWithProvider(this, provider.build())
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        FirebaseUser user = authResult.getUser();
                        linkAccount("apple", user.getEmail());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    private void startSignIn() {
        // Requesting the ID token with the web client id is what gives the account a token that
        // GoogleAuthProvider accepts in signInWithGoogleToken.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        auth = FirebaseAuth.getInstance();
        try {
            // With a Firebase user already present, signOutGoogle clears both the Google and
            // Firebase sessions before relaunching, so the new sign-in starts from no session.
            if (auth.getCurrentUser() == null) {
                launchGoogleSignIn();
            } else {
                signOutGoogle();
            }
        } catch (Exception e) {
            // Any exception from the session check falls back to launching the picker directly.
            launchGoogleSignIn();
        }
    }

    private void launchGoogleSignIn() {
       Intent sign_in = googleSignInClient.getSignInIntent();
       // 9001 is the request code that onActivityResult matches to recognise this result.
       startActivityForResult(sign_in, 9001);
    }

    private void linkAccount(String openid, String email) {
        // Shown for the length of the server call; each reply handler hides it again.
        progressLayout.setVisibility(View.VISIBLE);
        requestParams.clear();
        requestParams.add(new BasicNameValuePair("open_id", openid));
        requestParams.add(new BasicNameValuePair("email", email));
        // Mode 0 signs in through the server; mode 1 links the provider to the user id saved in
        // preferences.
        if (mode == 0) {
            apiClient.signIn(requestParams, new ApiCallback(){
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        int proc = json.getInt("proc");
                        progressLayout.setVisibility(View.GONE);
                        // For example, a reply of {"proc":0} saves the email and opens
                        // IntroActivity, {"proc":-2} shows the taken-name message, and {"proc":-1}
                        // only hides the progress layout.
                        if (proc == 0)
                        {
                            PrefsHelper.putString("link_account", email);
                            LoginActivity.this.finish();
                            // Started from the application context rather than the activity, which
                            // is why FLAG_ACTIVITY_NEW_TASK is added; CLEAR_TOP removes
                            // IntroActivity's existing instances above it on the stack.
                            Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        } else if (proc == -2) {
                            Toast.makeText(LoginActivity.this, strings.localize("That username is taken. Try another."), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Reached when the reply is not JSON or lacks an integer proc field.
                        e.printStackTrace();
                        progressLayout.setVisibility(View.GONE);
                        // A null reply was already reported as a connection failure.
                        if (response != null) {
                            Toast.makeText(LoginActivity.this, strings.localize("Check your internet connection and try again."), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else if (mode == 1) {
            // The saved id falls back to 0 when none is stored, so the server then receives "0".
            requestParams.add(new BasicNameValuePair("user_id",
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
                                    // Unlike sign-in, a successful link only closes this screen
                                    // and returns to the screen that opened it.
                                    LoginActivity.this.finish();
                                } else if (proc == -2) {
                                    Toast.makeText(LoginActivity.this,
                                            strings.localize("That username is taken. Try another."),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                progressLayout.setVisibility(View.GONE);
                                if (response != null) {
                                    Toast.makeText(LoginActivity.this,
                                            strings.localize("Check your internet connection and try again."),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        }
    }

    private void signOutGoogle() {
        // onComplete runs whether or not the Google sign-out succeeded, so Firebase sign-out and
        // the relaunch happen in both cases.
        googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                FirebaseAuth.getInstance().signOut();
                launchGoogleSignIn();
            }
        });
    }

    private void signInWithGoogleToken(String token) {
        // Only the ID token is used; the access token argument is null.
        AuthCredential credential =
                GoogleAuthProvider.getCredential(token, null);
        auth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // A failed Firebase sign-in stops the flow here without a server call.
                if (task.isSuccessful()) {
                    FirebaseUser user = LoginActivity.this.auth.getCurrentUser();
                    linkAccount("google", user.getEmail());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            // getResult throws ApiException when the user cancels or Google sign-in fails, and
            // that case ends the flow with no further action.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                signInWithGoogleToken(account.getIdToken());
            } catch (ApiException e) {
            }
        }
    }

    @Override
    public void onClick(View clicked) {
        // Compares by identity against the two rows stored in onCreate; clicks from any other view
        // are ignored.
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
        // Called with the application context before linkAccount makes its static PrefsHelper
        // reads and writes.
        PrefsHelper.getInstance(getApplicationContext());
        // Only the presence of the "kind" extra matters, not its value.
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
        // The Apple label reuses the localized Google label with the word swapped, so a
        // translation that does not contain "Google" verbatim keeps the Google text.
        appleTitle.setText(strings.localize("Log in with Google").replace("Google", "Apple"));
        appleButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing here closes the screen; the super call still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

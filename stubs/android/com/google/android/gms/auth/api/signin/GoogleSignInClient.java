// Stand-in for Google Sign-In's client: its sign-in intent carries the configured account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT, System.getProperty("signin.account"));
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}

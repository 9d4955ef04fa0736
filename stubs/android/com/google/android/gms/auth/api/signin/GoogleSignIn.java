// Stand-in for Google Sign-In. The account that signs in is the setting "signin.account"
// (a system property holding an e-mail address); with no setting, sign-in fails.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    static final String EXTRA_ACCOUNT = "signin.account";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        return email == null ? Tasks.forException(new ApiException("Sign-in cancelled"))
                : Tasks.forResult(new GoogleSignInAccount(email));
    }
}

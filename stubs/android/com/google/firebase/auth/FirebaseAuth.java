// Stand-in for Firebase Auth: signs in the account of a Google ID token, or, for a provider such
// as "apple.com", the account named by the setting "signin.account" (a system property).
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(credential.idToken);
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return signIn(System.getProperty("signin.account"));
    }

    private Task<AuthResult> signIn(String email) {
        if (email == null) return Tasks.forException(new FirebaseAuthException("No account to sign in"));
        currentUser = new FirebaseUser(email);
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }
}

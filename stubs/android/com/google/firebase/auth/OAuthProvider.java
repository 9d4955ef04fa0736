// Stand-in for Firebase Auth's OAuthProvider: names the provider to sign in with.
package com.google.firebase.auth;

import java.util.List;

public class OAuthProvider {

    public static Builder newBuilder(String providerId) {
        return new Builder();
    }

    public static class Builder {

        public Builder setScopes(List<String> scopes) {
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider();
        }
    }
}

package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's account (Play services auth, an outside service): holds the ID
 * token the account was signed in with.
 */
public class GoogleSignInAccount {
    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}

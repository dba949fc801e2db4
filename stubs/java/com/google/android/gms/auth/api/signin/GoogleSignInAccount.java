package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for Google Sign-In's account (Play services auth, an outside service): holds the ID
 * token the account was signed in with and the account's id, e-mail, display name and photo.
 */
public class GoogleSignInAccount {
    private final String idToken;
    private final String id;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String idToken) {
        this(idToken, null, null, null, null);
    }

    /** For tests: an account with its id, e-mail, display name and photo (each may be null). */
    public GoogleSignInAccount(String idToken, String id, String email, String displayName, Uri photoUrl) {
        this.idToken = idToken;
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}

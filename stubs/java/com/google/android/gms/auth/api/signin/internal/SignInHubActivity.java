package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Google Sign-In's account picker activity (Play services auth, an outside service),
 * which GoogleSignInClient.getSignInIntent starts. It shows nothing: it finishes at once with the
 * account a test signed in (GoogleSignIn.signInForTest), or as cancelled when there is none.
 */
public class SignInHubActivity extends Activity {
    public static final String EXTRA_STATUS = "googleSignInStatus";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    public static final int SIGN_IN_CANCELLED = 12501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        Intent data = new Intent();
        if (account == null) {
            data.putExtra(EXTRA_STATUS, SIGN_IN_CANCELLED);
            setResult(RESULT_CANCELED, data);
        } else {
            data.putExtra(EXTRA_STATUS, 0);
            data.putExtra(GoogleSignIn.KEY_ID_TOKEN, account.getIdToken());
            data.putExtra(GoogleSignIn.KEY_ID, account.getId());
            data.putExtra(GoogleSignIn.KEY_EMAIL, account.getEmail());
            data.putExtra(GoogleSignIn.KEY_NAME, account.getDisplayName());
            data.putExtra(GoogleSignIn.KEY_PHOTO, account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}

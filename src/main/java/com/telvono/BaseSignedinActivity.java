package com.telvono;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.ServerSync;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

/**
 * An activity with a Google sign-in. The account's ID token goes to ServerSync, which trades it for
 * a server token, so the route and spreadsheet sync across the devices signed in with that account.
 * Subclasses show the account (or none, all nulls) in updateSignInUi.
 */
public abstract class BaseSignedinActivity extends AppCompatActivity {
    private static final int RC_SIGN_IN = 9001;
    GoogleSignInClient signInClient;

    abstract void updateSignInUi(String name, String email, String id, Uri image);

    /** Asks for the e-mail, profile and an ID token for the app's server. */
    void initSignInClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(getString(R.string.default_web_client_id))
                .build();
        signInClient = GoogleSignIn.getClient(this, gso);
    }

    /** Shows the account that is still signed in, without asking the user. */
    void checkSignedIn() {
        ServerSync.getInstance().startSignIn(this);
        signInClient.silentSignIn().addOnCompleteListener(this, this::onSignInResult);
    }

    void signIn() {
        startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /** Signs out of Google, then of the sync server; this device then holds neither token. */
    void signOut() {
        signInClient.signOut().addOnCompleteListener(this, task -> {
            updateSignInUi(null, null, null, null);
            new Thread(() -> {
                ServerSync sync = ServerSync.getInstance();
                sync.signOut();
                sync.setGoogleToken(null);
                sync.setServerToken(null);
            }).start();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            onSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    private void onSignInResult(Task<GoogleSignInAccount> task) {
        if (!task.isSuccessful()) {
            updateSignInUi(null, null, null, null);
            return;
        }
        GoogleSignInAccount account = task.getResult();
        ServerSync sync = ServerSync.getInstance();
        sync.setGoogleToken(account.getIdToken());
        sync.updateServerTokenAsync();
        updateSignInUi(account.getDisplayName(), account.getEmail(), account.getId(), account.getPhotoUrl());
    }
}

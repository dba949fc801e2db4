package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Sign-In (Play services auth, an outside service). No account is signed in
 * unless a test signs one in with signInForTest; the signed-in account is kept in this app
 * install's SharedPreferences, so it lasts until sign-out, revoke or a new install. The interactive
 * flow (GoogleSignInClient.getSignInIntent, run by SignInHubActivity) ends with that account, or as
 * cancelled when a test signed none in. Google's token check knows the accounts signed in: their ID
 * tokens go into a JVM-wide map (System properties, key GOOGLE_ACCOUNTS: ID token -> account id), which
 * the server stand-in's tokens.php reads.
 */
public final class GoogleSignIn {
    static final String PREFS = "com.google.android.gms.signin";
    /** Keys of the stored account; the sign-in flow's result carries the same keys as extras. */
    public static final String KEY_ID_TOKEN = "idToken";
    static final String KEY_SIGNED_IN = "signedIn";
    public static final String KEY_ID = "id";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_NAME = "displayName";
    public static final String KEY_PHOTO = "photoUrl";
    public static final String GOOGLE_ACCOUNTS = "standin.google.accounts";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    /** The signed-in account, or null when none is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(KEY_SIGNED_IN, false)) {
            return null;
        }
        String photo = prefs.getString(KEY_PHOTO, null);
        return new GoogleSignInAccount(prefs.getString(KEY_ID_TOKEN, null), prefs.getString(KEY_ID, null),
                prefs.getString(KEY_EMAIL, null), prefs.getString(KEY_NAME, null), photo == null ? null : Uri.parse(photo));
    }

    /** The account the sign-in flow's result carries, or a failed task with the flow's status. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        int status = data == null ? SignInHubActivity.SIGN_IN_CANCELLED
                : data.getIntExtra(SignInHubActivity.EXTRA_STATUS, SignInHubActivity.SIGN_IN_CANCELLED);
        if (status != 0) {
            return Tasks.forException(new ApiException(new Status(status)));
        }
        String photo = data.getStringExtra(KEY_PHOTO);
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(KEY_ID_TOKEN), data.getStringExtra(KEY_ID),
                data.getStringExtra(KEY_EMAIL), data.getStringExtra(KEY_NAME), photo == null ? null : Uri.parse(photo)));
    }

    /** For tests: signs this account in, as a user who completed the sign-in flow would be. */
    public static void signInForTest(Context context, GoogleSignInAccount account) {
        prefs(context).edit().putBoolean(KEY_SIGNED_IN, true).putString(KEY_ID_TOKEN, account.getIdToken())
                .putString(KEY_ID, account.getId()).putString(KEY_EMAIL, account.getEmail())
                .putString(KEY_NAME, account.getDisplayName())
                .putString(KEY_PHOTO, account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString()).commit();
        if (account.getIdToken() != null) {
            googleAccounts().put(account.getIdToken(), account.getId() != null ? account.getId() : account.getIdToken());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> googleAccounts() {
        return (Map<String, String>) System.getProperties().computeIfAbsent(GOOGLE_ACCOUNTS, k -> new ConcurrentHashMap<String, String>());
    }

    static void signOut(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Google Sign-In (Play services auth, an outside service). No account is signed in
 * unless a test signs one in with signInForTest; the signed-in account is kept in this app
 * install's SharedPreferences, so it lasts until sign-out, revoke or a new install.
 */
public final class GoogleSignIn {
    static final String PREFS = "com.google.android.gms.signin";
    static final String KEY_ID_TOKEN = "idToken";
    static final String KEY_SIGNED_IN = "signedIn";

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
        return new GoogleSignInAccount(prefs.getString(KEY_ID_TOKEN, null));
    }

    /** For tests: signs this account in, as a user who completed the sign-in flow would be. */
    public static void signInForTest(Context context, GoogleSignInAccount account) {
        prefs(context).edit().putBoolean(KEY_SIGNED_IN, true).putString(KEY_ID_TOKEN, account.getIdToken()).commit();
    }

    static void signOut(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

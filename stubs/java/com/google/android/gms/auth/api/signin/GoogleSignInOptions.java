/*
 * Records the requested email, profile and server client id, but no code here reads them back, so
 * they change no sign-in result.
 */
package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's options (Play services auth, an outside service): keeps what the
 * app requests (email, profile, an ID token for a server client id).
 */
public class GoogleSignInOptions {
    /**
     * Unlike the library's DEFAULT_SIGN_IN, which asks for the user ID and basic profile, this one
     * has profile switched off.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, false, null);

    private final boolean email;
    private final boolean profile;
    private final String serverClientId;

    private GoogleSignInOptions(boolean email, boolean profile, String serverClientId) {
        this.email = email;
        this.profile = profile;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean email;
        private boolean profile;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            this.email = options.email;
            this.profile = options.profile;
            this.serverClientId = options.serverClientId;
        }

        public Builder requestEmail() {
            this.email = true;
            return this;
        }

        public Builder requestProfile() {
            this.profile = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, profile, serverClientId);
        }
    }
}

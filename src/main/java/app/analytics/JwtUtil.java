package app.analytics;

import android.util.Base64;

import org.json.JSONObject;

public abstract class JwtUtil {
    /** Parse the "exp" claim from the JWT payload. Returns -1 if it cannot be read. */
    public static long parseExpiry(String jwt) {
        if (jwt == null) return -1L;
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) return -1L;
            String padded = parts[1];
            // The payload is the second dot-separated part and is decoded as URL-safe Base64.
            byte[] decoded = Base64.decode(padded, Base64.URL_SAFE);
            String json = new String(decoded, "UTF-8");
            JSONObject obj = new JSONObject(json);
            // A missing exp gives -1, the same result as a parse failure.
            return obj.optLong("exp", -1L);
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * True if the JWT exists and its exp is still in the future.
     * Returns false when the token is missing, expired, or cannot be parsed.
     */
    public static boolean isTokenValid(String jwt) {
        if (jwt == null) return false;
        long exp = parseExpiry(jwt);
        if (exp == -1L) return false;                       // unparseable / absent exp claim
        long nowSec = System.currentTimeMillis() / 1000L;
        // Both values are in seconds. The token counts as invalid from the exp second onward, with
        // no allowance for clock skew.
        return nowSec < exp;
    }
}

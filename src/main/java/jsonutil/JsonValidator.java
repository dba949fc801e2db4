/*
 * Checks through a static companion instance whether a string parses as a JSON object with
 * org.json, returning false for empty input or any parse exception.
 */
package jsonutil;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class JsonValidator {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final boolean isValidJson(String jsonString) {
            Intrinsics.checkNotNullParameter(jsonString, "jsonString");
            if (jsonString.length() == 0) {
                return false;
            }
            boolean valid = false;
            try {
                // JSONObject accepts only objects, so a well-formed array such as [1] is reported
                // false.
                new JSONObject(jsonString);
                valid = true;
            } catch (Exception e) {
            }
            return valid;
        }
    }
}

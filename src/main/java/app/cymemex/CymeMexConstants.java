/*
 * Holds one public, non-final static string with a page URL.
 */
package app.cymemex;

public abstract class CymeMexConstants {
    public static String url = "https://site.example/cymemex.html";
}

/*
 * Turns one sale record into the text and colours of a list row. bind takes the wrapped Note,
 * resolves the marker colour and builds the title and snippet, so an item must be bound before any
 * getter reads it. The constructor sets the number first because buildTitle prints it.
 * getDisplayColor and getTintedBackground store colours in fields, so an earlier call can change
 * what later calls return.
 */
package app.ui;

import app.analytics.MarkerColors;
import app.analytics.MicroGeoPoint;
import app.sales.CategoryFilter;

import android.graphics.Color;
import android.view.View;

import java.util.List;
import java.util.Locale;

public class ListingItem {
    private String title;
    private String snippet;
    private MicroGeoPoint position;
    private Note listing;
    private int number;
    public double distance;
    public static final int DEFAULT_COLOR = Color.rgb(136,136,136);
    public int defaultColor = DEFAULT_COLOR;

    private int iconVisibility = View.GONE;
    private int backgroundColor = Color.BLACK;
    private int color = DEFAULT_COLOR;

    // region Getters
    public int getDisplayColor(int currentColor) {
        // while still the default color, adopt the given one
        if (color == DEFAULT_COLOR) {
            // The default is recorded as well, so that getTintedBackground can later tell an
            // unresolved colour from a real category colour.
            color = currentColor;
            defaultColor = currentColor;
        }

        // Done listings keep their hue but drop to alpha 64 of 255, about a quarter of full
        // opacity.
        if (listing.markedDone) {
            return Color.argb(64, Color.red(color), Color.green(color), Color.blue(color));
        }

        return this.color;
    }

    public int getTintedBackground() {
        if (listing.promoted) {
            // A promoted item whose colour is still the default is tinted red, and the tint is
            // drawn at alpha 25. Otherwise the stored background comes back, which starts as
            // black.
            int color = this.color == defaultColor ? Color.RED : this.color;
            backgroundColor = Color.argb(25, Color.red(color), Color.green(color), Color.blue(color));
        }

        return backgroundColor;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getSnippetText() {
        return snippet;
    }

    public MicroGeoPoint getPosition() {
        return position;
    }

    public boolean isHighlighted() {
        return listing.promoted;
    }
    // endregion

    // region Setters
    public void setPosition(MicroGeoPoint position) {
        this.position = position;
    }

    public void setNumber(int number) {
        this.number = number;
        buildTitle();
    }
    // endregion

    public void bind(SaleListing listing, List<CategoryFilter> filters) {
        this.distance = listing.maxDistance;
        this.listing = listing.data;
        color = resolveColor(filters);

        buildTitle();
        buildSnippet();

        if (this.listing.listingError != null
                && !this.listing.listingError.equals("null")
                && !this.listing.listingError.equals("")) {
           iconVisibility = View.VISIBLE;
        }
    }

    public ListingItem(int number, SaleListing listing, List<CategoryFilter> colorFilters) {
        this.number = number;
        bind(listing, colorFilters);
    }

   private int resolveColor(List<CategoryFilter> filters) {
        int color = listing.color;

        // Only red markers are looked up in the category filters. A match swaps in the category
        // colour before the mapping below runs.
        if (color == Color.RED && filters != null) {
            CategoryFilter newFilter = MapState.findMatchingCategory(filters, listing);
            if (newFilter != null) {
                color = newFilter.color;
            }
        }

        // Maps raw marker colours to list text colours. Red with no category match, and white,
        // both fall to the default grey; blue becomes rgb(142,163,251), and transparent becomes
        // the default grey at alpha 128.
        if (color == Color.RED || color == Color.WHITE) {
            color = DEFAULT_COLOR;
        } else if (color == Color.BLUE) {
            color = Color.rgb(142, 163, 251);
        } else if (color == MarkerColors.ORANGE) {
            color = Color.rgb(255, 180, 34);
        } else if (color == Color.YELLOW) {
            color = MarkerColors.YELLOW;
        } else if (color == Color.GREEN) {
            color = Color.rgb(136, 209, 118);
        } else if (color == Color.TRANSPARENT) {
            color = Color.argb(128, Color.red(DEFAULT_COLOR), Color.green(DEFAULT_COLOR), Color.blue(DEFAULT_COLOR));
        }

        return color;
    }

    public String getLabel() {
        return listing.url;
    }

    public boolean matchesQuery(String queryLower) {
        // The caller must pass the query already lower-cased. The joined fields are lower-cased in
        // the English locale, so the result does not depend on the device language.
        return (listing.title + " " + listing.description + " " + listing.address + " " + listing.notes).toLowerCase(Locale.ENGLISH).contains(queryLower);
    }

    /**
     * Cuts a window of up to 120 characters that starts 12 characters before pos. For a
     * 300-character text and pos 50, start is 38 and end is 158, giving "... " plus 120 characters
     * plus " ...". The leading "... " is added even when start is 0; the trailing one is added
     * only when all 120 characters were taken.
     */
    public static String excerptAround(String text, int pos) {
        int start = Math.max(pos - 12, 0);
        int end = text.length() - start > 120 ? start + 120 : text.length();
        try {
            text = "... " + text.substring(start, end);
        } catch (Exception e) {
            // tried to do substring on invalid range
        }
        if (end - start >= 120) text += " ...";

        return text;
    }

    public void buildSnippet() {
        // The raw description is stored before the try, so if any step below throws, the snippet
        // stays that unformatted description.
        snippet = listing.description;
        try {
            String snippetText = snippet;
            if (listing.notes != null && listing.notes.length() > 0) snippetText = "✏️ " + listing.notes + "\n" + snippetText;
            snippetText = snippetText.replace("<br/>", "\n");
            // This filter match is case-sensitive, unlike matchesQuery. With no match, text longer
            // than 120 characters is cut at 120.
            if (MapState.getInstance().getFilterText() != null && snippetText.contains(MapState.getInstance().getFilterText())) {
                int pos = snippetText.indexOf(MapState.getInstance().getFilterText());
                snippetText = excerptAround(snippetText, pos);
            } else if (snippetText.length() > 120) {
                snippetText = snippetText.substring(0, 120) + " ...";
            }
            snippet = snippetText;
        } catch (Exception e) {
            e.toString();
        }
    }

    public void buildTitle() {
        title = listing.title;

        // Titles over 45 characters keep their first 45 plus " ..." and the prefix is added
        // afterwards, so the prefix does not count toward the 45.
        if (title.length() > 45) {
            title = title.substring(0, 45) + " ...";
        }

        String listingErrorMessage = listing.listingError;
        if (listing.markedDone) {
            title = "✓ " + title;
        } else if (listingErrorMessage != null && !listingErrorMessage.equals("null")) {
            title = "⚠ " + title;
        } else {
            title = number + ".  " + title;
        }
    }
}

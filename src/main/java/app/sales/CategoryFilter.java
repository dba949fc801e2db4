package app.sales;

import java.util.Locale;

/**
 * A keyword colour filter: sales whose text contains the keyword take the filter's colour, and the
 * keyword is highlighted in list rows. Stored in the "markers" table (filter_str, color, is_enabled)
 * by MarkerDatabase.
 */
public class CategoryFilter {
    public boolean enabled;
    public int color;
    /**
     * The text as given, which MarkerDatabase stores and reads back.
     */
    public String filterString;
    /**
     * Lowercased, to be matched against lowercased sale text (MapState.findMatchingCategory).
     */
    public String keyword;
    /**
     * The text as given; SearchHighlighter lowercases it itself.
     */
    public String name;

    public CategoryFilter(String text, int color, boolean enabled) {
        this.filterString = text;
        this.name = text;
        this.keyword = text.toLowerCase(Locale.US);
        this.color = color;
        this.enabled = enabled;
    }
}

package app.sales;

/**
 * A keyword colour filter: sales whose text contains the keyword take the filter's colour, and the
 * keyword is highlighted in list rows. Stored in the "markers" table (filter_str, color, is_enabled)
 * by MarkerDatabase.
 */
public class CategoryFilter {
    public boolean enabled;
    public int color;
    public String filterString;
    public String keyword;
    public String name;

    public CategoryFilter(String text, int color, boolean enabled) {
        this.filterString = text;
        this.keyword = text;
        this.name = text;
        this.color = color;
        this.enabled = enabled;
    }
}

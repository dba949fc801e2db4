package app.ui;

import app.analytics.MicroGeoPoint;

// stand-in list item for the marker with the given id

public class PlaceholderListing extends ListingItem {
    String markerId;

    public PlaceholderListing(Note note, String markerId) {
        // Number -1 and null filters, so the color comes from the note alone. The point is a
        // placeholder.
        super(-1, new SaleListing(note, new MicroGeoPoint(0, 0)), null);

        this.markerId = markerId;
    }

    @Override
    public String getSnippet() {
        return "";
    }
}

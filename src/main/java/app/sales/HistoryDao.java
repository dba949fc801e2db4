package app.sales;

public interface HistoryDao {
    void insert(SaleHistory history);

    void update(SaleHistory history);

    /**
     * Takes E4 coordinates, which callers get as getLatMicro()/100. Returns null when nothing is
     * stored there.
     */
    SaleHistory findByLatLng(int latE4, int lngE4);
}

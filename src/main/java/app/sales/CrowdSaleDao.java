/*
 * Declares storage operations for CrowdSale records: insert returns a long, and the queries return
 * raw Lists by area or timestamp.
 */
package app.sales;

import java.util.List;

public interface CrowdSaleDao {
    List getAll();

    void delete(CrowdSale crowdSale);

    long insert(CrowdSale crowdSale);

    List findInArea(double radius, int latE6, int lngE6, int flags, long timestamp);

    void update(CrowdSale crowdSale);

    List getSince(long timestamp);

    List getBefore(long timestamp);
}

/*
 * Declares the storage operations for SaleReport records: two filtered queries, a full listing,
 * insert and update.
 */
package app.sales;

import java.util.List;

public interface SaleReportDao {
    List<SaleReport> findById(int limit);

    List<SaleReport> findByAddress(String email, long otherThan);

    long insert(SaleReport report);

    void update(SaleReport report);

    List<SaleReport> getAll();
}

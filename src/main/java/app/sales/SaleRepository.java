/*
 * Storage contract for SaleRecord: insert, delete and update, plus lookups by address, by day and
 * start date, or since a date.
 */
package app.sales;

import java.util.List;

public interface SaleRepository {

    long insert(SaleRecord record);

    void delete(SaleRecord record);

    void update(SaleRecord record);

    List findByAddress(String address);

    List findForDay(int day, long startDate);

    SaleRecord findOne(int day, long startDate, long endDate);

    List findSince(long startDate);
}

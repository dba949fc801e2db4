package app.sales;

import java.util.List;

public interface SaleReportDao {
    List<SaleReport> findTop(int limit);

    List<SaleReport> findByEmailSince(String email, long otherThan);

    long insert(SaleReport report);

    void update(SaleReport report);

    List<SaleReport> getAll();
}

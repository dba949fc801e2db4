package com.telvono.data;

import androidx.room.RoomDatabase;

import app.sales.HistoryDao;
import app.sales.CrowdSaleDao;
import app.sales.SaleReportDao;
import app.sales.SaleRepository;

/**
 * Room database exposing one DAO per table: History, Spreadsheet, Posting and CymeMexSale.
 */
public abstract class AppDatabase extends RoomDatabase {
    abstract public CrowdSaleDao crowdSaleDao();
    abstract public HistoryDao getHistoryDao();
    abstract public SaleReportDao getPostingDao();
    abstract public SaleRepository getRepository();
}

package com.telvono.data;

import androidx.room.RoomDatabase;

import app.sales.HistoryDao;
import sales.PostingDao;
import app.sales.SaleRepository;
import sales.SpreadsheetDao;

/**
 * Room database exposing one DAO per table: History, Spreadsheet, Posting and CymeMexSale.
 */
public abstract class AppDatabase extends RoomDatabase {
    abstract public SaleRepository getCymeMexSaleDao();
    abstract public HistoryDao getHistoryDao();
    abstract public PostingDao getPostingDao();
    abstract public SpreadsheetDao getSpreadsheetDao();
}

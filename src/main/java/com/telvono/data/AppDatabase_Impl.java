/*
 * Room database implementation for the History, Spreadsheet, Posting and CymeMexSale tables.
 * createOpenHelper gives RoomOpenHelper a delegate at schema version 8 that creates, drops and
 * validates those four tables, and records an identity hash in room_master_table. The four DAO
 * getters each lazily build one implementation bound to this database, using double-checked
 * locking on volatile fields. clearAllTables empties all four tables in one transaction, then
 * checkpoints and vacuums. The InvalidationTracker watches the same four table names.
 */
package com.telvono.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

import app.sales.HistoryDao;
import app.sales.HistoryDaoImpl;
import app.sales.SaleReportDao;
import app.sales.PostingDaoImpl;
import app.sales.SaleRepository;
import app.sales.CrowdSaleDao;
import app.sales.CrowdSaleDaoImpl;
import app.sales.SpreadsheetDaoImpl;

/**
 * Each volatile DAO field is read without a lock on the fast path. Volatile ensures a thread that
 * sees a non-null value sees a fully built instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile HistoryDao _historyDao;

  // Holds a SpreadsheetDaoImpl for the Spreadsheet table, handed out as a SaleRepository by
  // getRepository.
  private volatile SaleRepository _spreadsheetDao;

  // Holds a PostingDaoImpl for the Posting table, returned by getPostingDao.
  private volatile SaleReportDao _postingDao;

  // Holds a CrowdSaleDaoImpl for the CymeMexSale table, returned by crowdSaleDao.
  private volatile CrowdSaleDao _cymeMexSaleDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version passed here, the DDL in createAllTables, the expectations in validateMigration
    // and the two hashes below must all change together when a table changes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // History stores coordinates as integers in lat1E4/lng1E4, and every column is NOT NULL.
        // uid is an autoincrement primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `History` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat1E4` INTEGER NOT NULL, `lng1E4` INTEGER NOT NULL, `timestamp_viewed` INTEGER NOT NULL, `timestamp_visited` INTEGER NOT NULL, `timestamp_hidden` INTEGER NOT NULL)");
        // In Spreadsheet, lat1E6/lng1E6 are NOT NULL, while every TEXT column may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Spreadsheet` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `address` TEXT, `title` TEXT, `description` TEXT, `notes` TEXT, `color` INTEGER NOT NULL, `date` INTEGER NOT NULL, `edate` INTEGER NOT NULL, `time` TEXT, `etime` TEXT, `lat1E6` INTEGER NOT NULL, `lng1E6` INTEGER NOT NULL, `uuid` TEXT, `dayOfWeek` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Posting` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `address` TEXT, `city` TEXT, `state` TEXT, `title` TEXT, `description` TEXT, `time` TEXT, `mindate` INTEGER NOT NULL, `maxdate` INTEGER NOT NULL, `email` TEXT, `uuid` TEXT, `fileMeta` TEXT, `submittedAt` INTEGER NOT NULL, `identifier` TEXT)");
        // CymeMexSale keeps REAL latitude/longitude alongside nullable integer lat1E6/lng1E6. Its
        // flag columns are stored as INTEGER NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CymeMexSale` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `timestampSec` INTEGER NOT NULL, `durationSec` INTEGER NOT NULL, `address` TEXT, `errorCode` INTEGER NOT NULL, `isPublished` INTEGER NOT NULL, `isFromCommunity` INTEGER NOT NULL, `serverStatus` TEXT, `didVerify` INTEGER NOT NULL, `lat1E6` INTEGER, `lng1E6` INTEGER)");
        // Row id 42 of room_master_table holds the identity hash. It must equal the first hash
        // argument given to RoomOpenHelper at the end of this delegate.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"4368ceacee6a47c469243edc6cbb33df\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the four entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `History`");
        _db.execSQL("DROP TABLE IF EXISTS `Spreadsheet`");
        _db.execSQL("DROP TABLE IF EXISTS `Posting`");
        _db.execSQL("DROP TABLE IF EXISTS `CymeMexSale`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks are registered. Otherwise each callback runs in
        // list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker initialised before user callbacks run, so
        // those callbacks can already query and observe tables.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each table gets an expected TableInfo that is compared with TableInfo.read on the live
        // database, and the first mismatch throws, printing expected and found. Each Column takes
        // name, type, not-null flag and primary-key position: 1 for uid, 0 for the rest.
        final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(6);
        _columnsHistory.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsHistory.put("lat1E4", new TableInfo.Column("lat1E4", "INTEGER", true, 0));
        _columnsHistory.put("lng1E4", new TableInfo.Column("lng1E4", "INTEGER", true, 0));
        _columnsHistory.put("timestamp_viewed", new TableInfo.Column("timestamp_viewed", "INTEGER", true, 0));
        _columnsHistory.put("timestamp_visited", new TableInfo.Column("timestamp_visited", "INTEGER", true, 0));
        _columnsHistory.put("timestamp_hidden", new TableInfo.Column("timestamp_hidden", "INTEGER", true, 0));
        // No foreign keys or indices are expected. An index left behind by a migration therefore
        // fails the comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHistory = new TableInfo("History", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final TableInfo _existingHistory = TableInfo.read(_db, "History");
        if (!_infoHistory.equals(_existingHistory)) {
          throw new IllegalStateException("Migration didn't properly handle History(com.telvono.data.History).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        // The capacity of 14 matches Spreadsheet's 14 columns; the Posting map below also holds
        // 14.
        final HashMap<String, TableInfo.Column> _columnsSpreadsheet = new HashMap<String, TableInfo.Column>(14);
        _columnsSpreadsheet.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsSpreadsheet.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsSpreadsheet.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsSpreadsheet.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsSpreadsheet.put("notes", new TableInfo.Column("notes", "TEXT", false, 0));
        _columnsSpreadsheet.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        _columnsSpreadsheet.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsSpreadsheet.put("edate", new TableInfo.Column("edate", "INTEGER", true, 0));
        _columnsSpreadsheet.put("time", new TableInfo.Column("time", "TEXT", false, 0));
        _columnsSpreadsheet.put("etime", new TableInfo.Column("etime", "TEXT", false, 0));
        _columnsSpreadsheet.put("lat1E6", new TableInfo.Column("lat1E6", "INTEGER", true, 0));
        _columnsSpreadsheet.put("lng1E6", new TableInfo.Column("lng1E6", "INTEGER", true, 0));
        _columnsSpreadsheet.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
        _columnsSpreadsheet.put("dayOfWeek", new TableInfo.Column("dayOfWeek", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSpreadsheet = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSpreadsheet = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSpreadsheet = new TableInfo("Spreadsheet", _columnsSpreadsheet, _foreignKeysSpreadsheet, _indicesSpreadsheet);
        final TableInfo _existingSpreadsheet = TableInfo.read(_db, "Spreadsheet");
        if (!_infoSpreadsheet.equals(_existingSpreadsheet)) {
          throw new IllegalStateException("Migration didn't properly handle Spreadsheet(com.telvono.data.Spreadsheet).\n"
                  + " Expected:\n" + _infoSpreadsheet + "\n"
                  + " Found:\n" + _existingSpreadsheet);
        }
        final HashMap<String, TableInfo.Column> _columnsPosting = new HashMap<String, TableInfo.Column>(14);
        _columnsPosting.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsPosting.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsPosting.put("city", new TableInfo.Column("city", "TEXT", false, 0));
        _columnsPosting.put("state", new TableInfo.Column("state", "TEXT", false, 0));
        _columnsPosting.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsPosting.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsPosting.put("time", new TableInfo.Column("time", "TEXT", false, 0));
        _columnsPosting.put("mindate", new TableInfo.Column("mindate", "INTEGER", true, 0));
        _columnsPosting.put("maxdate", new TableInfo.Column("maxdate", "INTEGER", true, 0));
        _columnsPosting.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsPosting.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
        _columnsPosting.put("fileMeta", new TableInfo.Column("fileMeta", "TEXT", false, 0));
        _columnsPosting.put("submittedAt", new TableInfo.Column("submittedAt", "INTEGER", true, 0));
        _columnsPosting.put("identifier", new TableInfo.Column("identifier", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPosting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPosting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPosting = new TableInfo("Posting", _columnsPosting, _foreignKeysPosting, _indicesPosting);
        final TableInfo _existingPosting = TableInfo.read(_db, "Posting");
        if (!_infoPosting.equals(_existingPosting)) {
          throw new IllegalStateException("Migration didn't properly handle Posting(com.telvono.data.Posting).\n"
                  + " Expected:\n" + _infoPosting + "\n"
                  + " Found:\n" + _existingPosting);
        }
        // 13 columns. lat1E6/lng1E6 are not-null false here, matching the nullable columns in
        // createAllTables.
        final HashMap<String, TableInfo.Column> _columnsCymeMexSale = new HashMap<String, TableInfo.Column>(13);
        _columnsCymeMexSale.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsCymeMexSale.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsCymeMexSale.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsCymeMexSale.put("timestampSec", new TableInfo.Column("timestampSec", "INTEGER", true, 0));
        _columnsCymeMexSale.put("durationSec", new TableInfo.Column("durationSec", "INTEGER", true, 0));
        _columnsCymeMexSale.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsCymeMexSale.put("errorCode", new TableInfo.Column("errorCode", "INTEGER", true, 0));
        _columnsCymeMexSale.put("isPublished", new TableInfo.Column("isPublished", "INTEGER", true, 0));
        _columnsCymeMexSale.put("isFromCommunity", new TableInfo.Column("isFromCommunity", "INTEGER", true, 0));
        _columnsCymeMexSale.put("serverStatus", new TableInfo.Column("serverStatus", "TEXT", false, 0));
        _columnsCymeMexSale.put("didVerify", new TableInfo.Column("didVerify", "INTEGER", true, 0));
        _columnsCymeMexSale.put("lat1E6", new TableInfo.Column("lat1E6", "INTEGER", false, 0));
        _columnsCymeMexSale.put("lng1E6", new TableInfo.Column("lng1E6", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCymeMexSale = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCymeMexSale = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCymeMexSale = new TableInfo("CymeMexSale", _columnsCymeMexSale, _foreignKeysCymeMexSale, _indicesCymeMexSale);
        final TableInfo _existingCymeMexSale = TableInfo.read(_db, "CymeMexSale");
        if (!_infoCymeMexSale.equals(_existingCymeMexSale)) {
          throw new IllegalStateException("Migration didn't properly handle CymeMexSale(com.telvono.data.CymeMexSale).\n"
                  + " Expected:\n" + _infoCymeMexSale + "\n"
                  + " Found:\n" + _existingCymeMexSale);
        }
      }
    }, "4368ceacee6a47c469243edc6cbb33df", "9fc08137c83d02b507121bbe9b0c3d20");
    // The database file name comes from the Room configuration, and the RoomOpenHelper above is
    // installed as the open callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration builds the real helper, so the storage backend is chosen by
    // whoever builds the configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Calls on the main thread are rejected before any write starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction. If any fails, endTransaction runs without success
      // being set, and none of the deletes is kept.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `History`");
      _db.execSQL("DELETE FROM `Spreadsheet`");
      _db.execSQL("DELETE FROM `Posting`");
      _db.execSQL("DELETE FROM `CymeMexSale`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The FULL checkpoint runs after the transaction ends, writing the WAL contents back into
      // the main file. VACUUM is skipped while an outer transaction is still open, because SQLite
      // does not allow VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers are notified only for these four names, which must match the table names the DAOs
    // query.
    return new InvalidationTracker(this, "History","Spreadsheet","Posting","CymeMexSale");
  }

  // Example: two threads both see null and race for the lock. The first builds HistoryDaoImpl; the
  // second re-checks inside the lock, finds it set and returns the same instance.
  @Override
  public HistoryDao getHistoryDao() {
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDaoImpl(this);
        }
        return _historyDao;
      }
    }
  }

  // The same locking pattern, returning the SpreadsheetDaoImpl stored in _spreadsheetDao.
  @Override
  public SaleRepository getRepository() {
    if (_spreadsheetDao != null) {
      return _spreadsheetDao;
    } else {
      synchronized(this) {
        if(_spreadsheetDao == null) {
          _spreadsheetDao = new SpreadsheetDaoImpl(this);
        }
        return _spreadsheetDao;
      }
    }
  }

  // The same locking pattern, building one PostingDaoImpl at most.
  @Override
  public SaleReportDao getPostingDao() {
    if (_postingDao != null) {
      return _postingDao;
    } else {
      synchronized(this) {
        if(_postingDao == null) {
          _postingDao = new PostingDaoImpl(this);
        }
        return _postingDao;
      }
    }
  }

  // The same locking pattern, building one CrowdSaleDaoImpl at most.
  @Override
  public CrowdSaleDao crowdSaleDao() {
    if (_cymeMexSaleDao != null) {
      return _cymeMexSaleDao;
    } else {
      synchronized(this) {
        // Same pattern. The returned CrowdSaleDao serves the CymeMexSale table.
        if(_cymeMexSaleDao == null) {
          _cymeMexSaleDao = new CrowdSaleDaoImpl(this);
        }
        return _cymeMexSaleDao;
      }
    }
  }
}

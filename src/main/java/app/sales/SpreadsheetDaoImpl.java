/*
 * Maps sale records to and from the Spreadsheet table of a Room database and serves the
 * repository's queries and writes. The constructor builds three statement adapters (insert, delete
 * by uid, update by uid) that bind a record's fields to numbered placeholders. Insert, delete and
 * update each run one adapter inside a database transaction. Each query method acquires a pooled
 * statement, binds its arguments, maps rows through cursorToSpreadsheet, and closes the cursor and
 * releases the statement in a finally block.
 */
package app.sales;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class SpreadsheetDaoImpl implements app.sales.SaleRepository {
  /**
   * Database passed to each adapter and used for every query and transaction here.
   */
  private final RoomDatabase db;

  private final EntityInsertionAdapter __insertionAdapterOfSpreadsheet;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSpreadsheet;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSpreadsheet;

  public SpreadsheetDaoImpl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfSpreadsheet = new EntityInsertionAdapter<app.sales.SaleRecord>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips a row that breaks a constraint instead of failing, and nullif turns a
        // uid of 0 into NULL so such a record is inserted without an explicit uid; the 14 columns
        // must stay in the same order as the bind indexes below.
        return "INSERT OR IGNORE INTO `Spreadsheet`(`uid`,`address`,`title`,`description`,`notes`,`color`,`date`,`edate`,`time`,`etime`,`lat1E6`,`lng1E6`,`uuid`,`dayOfWeek`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, app.sales.SaleRecord value) {
        stmt.bindLong(1, value.uid);
        // Nullable strings go through bindNull because bindString does not accept null; the same
        // pattern repeats for every String field.
        if (value.address == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.address);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        if (value.notes == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.notes);
        }
        stmt.bindLong(6, value.color);
        // startDate and endDate fill the date and edate columns.
        stmt.bindLong(7, value.startDate);
        stmt.bindLong(8, value.endDate);
        if (value.time == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.time);
        }
        if (value.schedule == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.schedule);
        }
        stmt.bindLong(11, value.lat);
        stmt.bindLong(12, value.lng);
        if (value.uuid == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.uuid);
        }
        stmt.bindLong(14, value.dayIndex);
      }
    };
    // Deletes by uid alone, so the other fields of the record passed in are ignored.
    this.__deletionAdapterOfSpreadsheet = new EntityDeletionOrUpdateAdapter<app.sales.SaleRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Spreadsheet` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, app.sales.SaleRecord value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfSpreadsheet = new EntityDeletionOrUpdateAdapter<app.sales.SaleRecord>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT stops this statement and raises an error on a constraint conflict; the WHERE
        // uid is a 15th placeholder, so the record's uid selects the row it rewrites.
        return "UPDATE OR ABORT `Spreadsheet` SET `uid` = ?,`address` = ?,`title` = ?,`description` = ?,`notes` = ?,`color` = ?,`date` = ?,`edate` = ?,`time` = ?,`etime` = ?,`lat1E6` = ?,`lng1E6` = ?,`uuid` = ?,`dayOfWeek` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, app.sales.SaleRecord value) {
        stmt.bindLong(1, value.uid);
        if (value.address == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.address);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        if (value.notes == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.notes);
        }
        stmt.bindLong(6, value.color);
        stmt.bindLong(7, value.startDate);
        stmt.bindLong(8, value.endDate);
        if (value.time == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.time);
        }
        if (value.schedule == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.schedule);
        }
        stmt.bindLong(11, value.lat);
        stmt.bindLong(12, value.lng);
        if (value.uuid == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.uuid);
        }
        stmt.bindLong(14, value.dayIndex);
        // Same uid as index 1, so the row is matched by its uid and keeps it.
        stmt.bindLong(15, value.uid);
      }
    };
  }

  /**
   * Builds a record from the cursor's current row, looking columns up by name; getColumnIndex
   * gives -1 for a column absent from the result, which yields null for strings and 0 for numbers.
   */
  private app.sales.SaleRecord cursorToSpreadsheet(Cursor cursor) {
    int uid = cursor.getColumnIndex("uid");
    int address = cursor.getColumnIndex("address");
    int title = cursor.getColumnIndex("title");
    int desc = cursor.getColumnIndex("description");
    int notes = cursor.getColumnIndex("notes");
    int color = cursor.getColumnIndex("color");
    int date = cursor.getColumnIndex("date");
    int endDate = cursor.getColumnIndex("edate");
    int startTime = cursor.getColumnIndex("time");
    int endTime = cursor.getColumnIndex("etime");
    int lat1E6 = cursor.getColumnIndex("lat1E6");
    int lng1E6 = cursor.getColumnIndex("lng1E6");
    int uuid = cursor.getColumnIndex("uuid");
    int dayOfWeek = cursor.getColumnIndex("dayOfWeek");
    String sAddress = -1 == address ? null : cursor.getString(address);
    String sTitle = -1 == title ? null : cursor.getString(title);
    String sDesc = -1 == desc ? null : cursor.getString(desc);
    String sNotes = -1 == notes ? null : cursor.getString(notes);
    int sColor = -1 == color ? 0 : cursor.getInt(color);
    long sDate = -1 == date ? 0L : cursor.getLong(date);
    long sEndDate = -1 == endDate ? 0L : cursor.getLong(endDate);
    String sStartTime = -1 == startTime ? null : cursor.getString(startTime);
    String sEndTime = -1 == endTime ? null : cursor.getString(endTime);
    int sLat1E6 = -1 == lat1E6 ? 0 : cursor.getInt(lat1E6);
    int sLng1E6 = -1 == lng1E6 ? 0 : cursor.getInt(lng1E6);
    String sUUID = -1 == uuid ? null : cursor.getString(uuid);
    int sDayOfWeek = -1 == dayOfWeek ? 0 : cursor.getInt(dayOfWeek);
    // uid is not a constructor argument, so it is assigned afterwards; when the uid column is
    // absent it is left as the constructor leaves it.
    app.sales.SaleRecord spreadsheet = new app.sales.SaleRecord(sAddress,sTitle,sDesc,sNotes,sColor,sDate,sEndDate,sStartTime,sEndTime,sLat1E6,sLng1E6,sUUID,sDayOfWeek);
    if (-1 != uid) {
      final int sUid = cursor.getInt(uid);
      spreadsheet.uid = sUid;
    }
    return spreadsheet;
  }

  /**
   * Returns every row whose uuid column equals the argument; a null argument binds NULL, and since
   * uuid = NULL is never true in SQL the list is then empty.
   */
  @Override
  public List findByAddress(String uuid) {
    final String _sql = "SELECT * FROM spreadsheet WHERE uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    // Rows are read inside try so that close and release run even if mapping a row throws; after
    // release the pooled statement must not be used again.
    final Cursor _cursor = db.query(_statement);
    try {
      // Presized to the row count so the list does not grow while rows are added.
      final List<app.sales.SaleRecord> _result = new ArrayList<app.sales.SaleRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final app.sales.SaleRecord _item;
        _item = cursorToSpreadsheet(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows whose lat1E6 and lng1E6 both equal the arguments exactly; no tolerance is
   * applied, so a coordinate differing by 1 does not match.
   */
  @Override
  public List findForDay(final int lat1E6, final long lng1E6) {
    final String _sql = "SELECT * FROM spreadsheet WHERE lat1E6 = ? AND lng1E6 = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, lat1E6);
    _argIndex = 2;
    _statement.bindLong(_argIndex, lng1E6);
    final Cursor _cursor = db.query(_statement);
    try {
      final List<app.sales.SaleRecord> _result = new ArrayList<app.sales.SaleRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final app.sales.SaleRecord _item;
        _item = cursorToSpreadsheet(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows whose edate is strictly later than date; with date 100 a row with edate 100 is
   * excluded and one with edate 101 is included.
   */
  @Override
  public List findSince(final long date) {
    final String _sql = "SELECT * FROM spreadsheet WHERE ? < edate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, date);
    final Cursor _cursor = db.query(_statement);
    try {
      final List<app.sales.SaleRecord> _result = new ArrayList<app.sales.SaleRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final app.sales.SaleRecord _item;
        _item = cursorToSpreadsheet(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls back. The
   * result is the new row id, or -1 when OR IGNORE skipped the row.
   */
  @Override
  public long insert(app.sales.SaleRecord spreadsheet) {
    db.beginTransaction();
    try {
      long _result = __insertionAdapterOfSpreadsheet.insertAndReturnId(spreadsheet);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Removes the row with the record's uid inside a transaction; a uid with no row deletes nothing
   * and raises no error.
   */
  @Override
  public void delete(app.sales.SaleRecord spreadsheet) {
    db.beginTransaction();
    try {
      __deletionAdapterOfSpreadsheet.handle(spreadsheet);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Rewrites every column of the row with the record's uid; a constraint error aborts the
   * statement and the transaction is rolled back.
   */
  @Override
  public void update(app.sales.SaleRecord spreadsheet) {
    db.beginTransaction();
    try {
      __updateAdapterOfSpreadsheet.handle(spreadsheet);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns one row at the exact coordinates whose date is no earlier than finalTime minus 28800
   * and whose edate is before finalTime plus 518400; with finalTime 1000000 that is date >= 971200
   * and edate < 1518400. LIMIT 1 has no ORDER BY, so which match comes back is not specified, and
   * null is returned when none match.
   */
  @Override
  public app.sales.SaleRecord findOne(final int lat1E6, final long lng1E6, final long finalTime) {
    final String _sql = "SELECT * FROM spreadsheet WHERE lat1E6 = ? AND lng1E6 = ? AND date >= (? - 60*60*8) AND edate < (? + 24*60*60*6) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, lat1E6);
    _argIndex = 2;
    _statement.bindLong(_argIndex, lng1E6);
    _argIndex = 3;
    _statement.bindLong(_argIndex, finalTime);
    _argIndex = 4;
    // finalTime fills both the lower and the upper bound placeholders.
    _statement.bindLong(_argIndex, finalTime);
    final Cursor _cursor = db.query(_statement);
    try {
      if(_cursor.moveToFirst()) {
        return cursorToSpreadsheet(_cursor);
      } else {
        return null;
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

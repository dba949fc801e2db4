/*
 * Maps CrowdSale objects to rows of the CymeMexSale table through Room. The constructor builds
 * three statement adapters that bind a sale's fields for insert, delete and update, and each write
 * method wraps one adapter call in its own transaction. The four readers acquire a pooled query,
 * bind its arguments, turn each cursor row into a CrowdSale, then close the cursor and release the
 * query in finally. Several fields are stored under other column names: flags as errorCode,
 * ownedByUser as isPublished, state as serverStatus and promoted as didVerify. That mapping exists
 * only in the SQL strings and bind calls here, and recordId travels in uid as the key for delete
 * and update.
 */
package app.sales;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;

/**
 * DAO for the CymeMexSale table. All four readers map rows the same way, so a column change
 * has to reach the INSERT and UPDATE strings, both bind methods and every row-mapping loop.
 */
@SuppressWarnings("unchecked")
public final class CrowdSaleDaoImpl implements CrowdSaleDao {
  /**
   * The Room database that every query runs on and every write opens its transaction on; the three
   * adapters are created against it as well.
   */
  private final RoomDatabase __db;

  /**
   * Created once in the constructor and reused by every insert call; its createQuery and bind
   * decide the SQL and the values.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCrowdSale;

  /**
   * Used only by delete; it matches on uid alone.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCrowdSale;

  /**
   * Used only by update; its bind fills fourteen placeholders, thirteen column values plus the uid
   * of the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCrowdSale;

  /**
   * Only stores the database and builds the write adapters; the readers do not use the adapters
   * and build their own queries on each call.
   */
  public CrowdSaleDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR IGNORE skips a row that breaks a uniqueness or primary-key constraint without an
    // error, so an existing uid keeps its old values instead of being overwritten.
    this.__insertionAdapterOfCrowdSale = new EntityInsertionAdapter(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a recordId of 0 into NULL, so SQLite assigns the next rowid; any
        // nonzero recordId is stored as given.
        return "INSERT OR IGNORE INTO `CymeMexSale`(`uid`,`latitude`,`longitude`,`timestampSec`,`durationSec`,`address`,`errorCode`,`isPublished`,`isFromCommunity`,`serverStatus`,`didVerify`,`lat1E6`,`lng1E6`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // The adapters are raw types, so entities arrive as Object; passing anything but a CrowdSale
      // fails here with ClassCastException before any value is bound.
      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        bindInsert(statement, (CrowdSale) entity);
      }

      // Positions 1 to 13 follow the column list in the INSERT string; reordering one side without
      // the other writes values into the wrong columns.
      public void bindInsert(final SupportSQLiteStatement statement,
          final CrowdSale entity) {
        // A recordId of 0 reaches the nullif in the SQL and becomes a fresh uid, so a new sale
        // with recordId 0 might be stored as uid 12. A sale with recordId 7 is stored as uid 7, or
        // skipped without error if uid 7 already exists.
        statement.bindLong(1, entity.recordId);
        statement.bindDouble(2, entity.latitude);
        statement.bindDouble(3, entity.longitude);
        // timestamp is stored in the timestampSec column and duration in durationSec; both are
        // bound unchanged, so their unit is whatever the caller put in.
        statement.bindLong(4, entity.timestamp);
        statement.bindLong(5, entity.duration);
        // address, state, latE6 and lngE6 are the only fields that can be null, and each takes its
        // own branch when it is; the rest are primitives and are always bound directly.
        if (entity.address == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.address);
        }
        // flags goes into the errorCode column; the readers hand that column back to the CrowdSale
        // constructor in the errorCode slot.
        statement.bindLong(7, entity.flags);
        // Booleans go in as 1 or 0; the readers below treat any nonzero value as true.
        final int _tmp = entity.ownedByUser ? 1 : 0;
        // ownedByUser is stored in isPublished, so the isPublished = 0 filter in getSince selects
        // sales whose ownedByUser was false.
        statement.bindLong(8, _tmp);
        final int _tmp_1 = entity.fromCommunity ? 1 : 0;
        // fromCommunity is stored in isFromCommunity, the column that splits getSince (0) from
        // getBefore (1).
        statement.bindLong(9, _tmp_1);
        if (entity.state == null) {
          statement.bindNull(10);
        } else {
          // state is stored in serverStatus; a null state becomes SQL NULL here.
          statement.bindString(10, entity.state);
        }
        final int _tmp_2 = entity.promoted ? 1 : 0;
        // promoted is stored in the didVerify column.
        statement.bindLong(11, _tmp_2);
        // latE6 and lngE6 are Integer; passing a null one straight to a primitive parameter would
        // throw NullPointerException on unboxing.
        if (entity.latE6 == null) {
          statement.bindNull(12);
        } else {
          // The Integer is unboxed and widened to long for bindLong; E6 values such as -122400000
          // fit an int with room to spare.
          statement.bindLong(12, entity.latE6);
        }
        if (entity.lngE6 == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.lngE6);
        }
      }
    };
    // Deletes by uid only. Every other field of the passed CrowdSale is ignored, and a recordId
    // that matches no row deletes nothing.
    this.__deletionAdapterOfCrowdSale = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      public String createQuery() {
        // The single placeholder is the uid that bindDelete fills.
        return "DELETE FROM `CymeMexSale` WHERE `uid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        // This is the same raw-type cast as in the insertion adapter, so a non-CrowdSale entity
        // throws here.
        bindDelete(statement, (CrowdSale) entity);
      }

      public void bindDelete(final SupportSQLiteStatement statement, final CrowdSale entity) {
        // insert returns the new uid without writing it into the sale. A sale inserted with
        // recordId 0 must therefore be given that id before delete can match its row.
        statement.bindLong(1, entity.recordId);
      }
    };
    // UPDATE OR ABORT: a constraint violation aborts the statement and the row keeps its old
    // values. uid is rewritten with the same recordId, so the key never changes here.
    this.__updateAdapterOfCrowdSale = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 13 are the SET list, in the same column order as the INSERT string,
        // and placeholder 14 is the WHERE key.
        return "UPDATE OR ABORT `CymeMexSale` SET `uid` = ?,`latitude` = ?,`longitude` = ?,`timestampSec` = ?,`durationSec` = ?,`address` = ?,`errorCode` = ?,`isPublished` = ?,`isFromCommunity` = ?,`serverStatus` = ?,`didVerify` = ?,`lat1E6` = ?,`lng1E6` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        bindUpdate(statement, (CrowdSale) entity);
      }

      public void bindUpdate(final SupportSQLiteStatement statement, final CrowdSale entity) {
        // Positions 1 to 13 repeat bindInsert one for one, including the null branches, so any
        // column change must be made in both methods alike.
        statement.bindLong(1, entity.recordId);
        statement.bindDouble(2, entity.latitude);
        statement.bindDouble(3, entity.longitude);
        statement.bindLong(4, entity.timestamp);
        statement.bindLong(5, entity.duration);
        if (entity.address == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.address);
        }
        statement.bindLong(7, entity.flags);
        final int _tmp = entity.ownedByUser ? 1 : 0;
        statement.bindLong(8, _tmp);
        final int _tmp_1 = entity.fromCommunity ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        if (entity.state == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.state);
        }
        final int _tmp_2 = entity.promoted ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        if (entity.latE6 == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.latE6);
        }
        if (entity.lngE6 == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.lngE6);
        }
        // Position 14 fills the WHERE uid = ? placeholder and must carry the same recordId as
        // position 1, or one row would be matched and given another row's key.
        statement.bindLong(14, entity.recordId);
      }
    };
  }

  /**
   * Every row, unfiltered. There is no ORDER BY, so callers must not rely on the order.
   */
  @Override
  public List<CrowdSale> getAll() {
    // acquire takes a query object from Room's shared pool, here with zero arguments. The release
    // in finally returns it, so the statement must not be touched after this method ends.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CymeMexSale", 0);
    // The query runs now and the cursor starts before the first row; moveToNext in the loop steps
    // to each row in turn.
    final Cursor _cursor = this.__db.query(_statement);
    try {
      // getColumnIndex returns -1 for a column missing from the result; each field below then
      // falls back to 0, false or null instead of reading.
      final int _cursorIndexOfRecordId = _cursor.getColumnIndex("uid");
      // Indices are looked up once before the loop, not per row, because a cursor's columns are
      // the same for every row.
      final int _cursorIndexOfLatitude = _cursor.getColumnIndex("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndex("longitude");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndex("timestampSec");
      final int _cursorIndexOfDuration = _cursor.getColumnIndex("durationSec");
      final int _cursorIndexOfAddress = _cursor.getColumnIndex("address");
      final int _cursorIndexOfErrorCode = _cursor.getColumnIndex("errorCode");
      final int _cursorIndexOfIsPublished = _cursor.getColumnIndex("isPublished");
      final int _cursorIndexOfFromCommunity = _cursor.getColumnIndex("isFromCommunity");
      final int _cursorIndexOfState = _cursor.getColumnIndex("serverStatus");
      final int _cursorIndexOfDidVerify = _cursor.getColumnIndex("didVerify");
      final int _cursorIndexOfLatE6 = _cursor.getColumnIndex("lat1E6");
      final int _cursorIndexOfLngE6 = _cursor.getColumnIndex("lng1E6");
      // Presized to the row count. An empty table gives an empty list, never null.
      final List<CrowdSale> _result = new ArrayList<CrowdSale>(_cursor.getCount());
      // moveToNext returns false after the last row, ending the loop; an empty result never enters
      // the loop and yields the empty list.
      while (_cursor.moveToNext()) {
        final CrowdSale _item;
        final double _tmpLatitude;
        if (_cursorIndexOfLatitude == -1) {
          _tmpLatitude = 0;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final double _tmpLongitude;
        if (_cursorIndexOfLongitude == -1) {
          _tmpLongitude = 0;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final long _tmpTimestamp;
        if (_cursorIndexOfTimestamp == -1) {
          _tmpTimestamp = 0;
        } else {
          // getLong reads timestampSec whole, so second counts beyond the int range are kept.
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final long _tmpDuration;
        if (_cursorIndexOfDuration == -1) {
          _tmpDuration = 0;
        } else {
          _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        }
        final String _tmpAddress;
        if (_cursorIndexOfAddress == -1) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final int _tmpErrorCode;
        if (_cursorIndexOfErrorCode == -1) {
          _tmpErrorCode = 0;
        } else {
          // errorCode is passed on exactly as stored; no range or meaning is checked here.
          _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
        }
        final boolean _tmpIsPublished;
        if (_cursorIndexOfIsPublished == -1) {
          _tmpIsPublished = false;
        } else {
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsPublished);
          _tmpIsPublished = _tmp != 0;
        }
        final boolean _tmpFromCommunity;
        if (_cursorIndexOfFromCommunity == -1) {
          _tmpFromCommunity = false;
        } else {
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfFromCommunity);
          _tmpFromCommunity = _tmp_1 != 0;
        }
        final String _tmpState;
        if (_cursorIndexOfState == -1) {
          _tmpState = null;
        } else {
          // getString returns null for SQL NULL, so a null state that was written by bindNull
          // comes back as null.
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final boolean _tmpDidVerify;
        if (_cursorIndexOfDidVerify == -1) {
          _tmpDidVerify = false;
        } else {
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfDidVerify);
          _tmpDidVerify = _tmp_2 != 0;
        }
        final Integer _tmpLatE6;
        // The isNull check matters because getInt turns SQL NULL into 0, which is a real
        // coordinate on the equator or prime meridian. The double columns have no such check, so a
        // NULL latitude reads as 0.0.
        if (_cursorIndexOfLatE6 == -1 || _cursor.isNull(_cursorIndexOfLatE6)) {
          _tmpLatE6 = null;
        } else {
          _tmpLatE6 = _cursor.getInt(_cursorIndexOfLatE6);
        }
        final Integer _tmpLngE6;
        if (_cursorIndexOfLngE6 == -1 || _cursor.isNull(_cursorIndexOfLngE6)) {
          _tmpLngE6 = null;
        } else {
          // Longitudes in E6 units run to ±180000000, well inside the int range of about
          // ±2147000000, so getInt loses nothing for a valid coordinate.
          _tmpLngE6 = _cursor.getInt(_cursorIndexOfLngE6);
        }
        // The constructor takes no id, so recordId is set afterwards; without a uid column it
        // keeps whatever the constructor left.
        _item = new CrowdSale(_tmpLatitude,_tmpLongitude,_tmpTimestamp,_tmpDuration,_tmpAddress,_tmpErrorCode,_tmpIsPublished,_tmpFromCommunity,_tmpState,_tmpDidVerify,_tmpLatE6,_tmpLngE6);
        if (_cursorIndexOfRecordId != -1) {
          _item.recordId = _cursor.getInt(_cursorIndexOfRecordId);
        }
        _result.add(_item);
      }
      // Returning from inside try still runs the finally block, so the cursor is closed and the
      // query released before the caller gets the list.
      return _result;
    } finally {
      // Both steps also run when a getter throws mid-row; the exception then propagates and the
      // partly built list is dropped.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final CrowdSale sale) {
    // The call just before the finally block runs only when the write did not throw; the one in
    // finally runs on every path. New writes should keep this shape.
    this.__db.beginTransaction();
    try {
      // handle binds the sale and runs the DELETE. The row count it reports is discarded, so a
      // caller cannot tell whether a row was removed.
      __deletionAdapterOfCrowdSale.handle(sale);
      this.__db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only when setTransactionSuccessful was reached; after an exception
      // it rolls back, so a failed delete leaves the table as it was.
      this.__db.endTransaction();
    }
  }

  /**
   * Returns the id of the inserted row; the passed sale's recordId is left as it was.
   */
  @Override
  public long insert(final CrowdSale sale) {
    long _result;
    this.__db.beginTransaction();
    try {
      // With INSERT OR IGNORE, a skipped row makes the insert report -1 rather than the existing
      // uid, so a returned -1 means the sale was not stored.
      _result = __insertionAdapterOfCrowdSale.insertAndReturnId(sale);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
    // Reached only when the insert did not throw; an exception leaves through the finally block
    // without a value.
    return _result;
  }

  /**
   * Bounds are in E6 units, degrees times 1,000,000: 37.5 N is 37500000. BETWEEN includes both
   * ends, timestampSec must be strictly greater than timestampMin, and a row with NULL lat1E6 or
   * lng1E6 never matches.
   */
  @Override
  public List<CrowdSale> findInArea(final double latMin, final int latMax, final int lngMin,
      final int lngMax, final long timestampMin) {
    // Placeholder order is latMin, latMax, lngMin, lngMax, timestampMin; the binds below follow
    // it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CymeMexSale WHERE lat1E6 BETWEEN ? AND ? AND lng1E6 BETWEEN ? AND ? AND timestampSec > ?", 5);
    int _argIndex = 1;
    _statement.bindDouble(_argIndex, latMin);
    _argIndex = 2;
    _statement.bindLong(_argIndex, latMax);
    _argIndex = 3;
    // Each BETWEEN needs its lower bound first. lngMin -122500000 with lngMax -122000000 selects
    // longitudes from -122.5 to -122.0, while swapping the two matches no row.
    _statement.bindLong(_argIndex, lngMin);
    _argIndex = 4;
    _statement.bindLong(_argIndex, lngMax);
    _argIndex = 5;
    _statement.bindLong(_argIndex, timestampMin);
    // The cursor is read with the same index lookups and row mapping as in getAll.
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfRecordId = _cursor.getColumnIndex("uid");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndex("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndex("longitude");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndex("timestampSec");
      final int _cursorIndexOfDuration = _cursor.getColumnIndex("durationSec");
      final int _cursorIndexOfAddress = _cursor.getColumnIndex("address");
      final int _cursorIndexOfErrorCode = _cursor.getColumnIndex("errorCode");
      final int _cursorIndexOfIsPublished = _cursor.getColumnIndex("isPublished");
      final int _cursorIndexOfFromCommunity = _cursor.getColumnIndex("isFromCommunity");
      final int _cursorIndexOfState = _cursor.getColumnIndex("serverStatus");
      final int _cursorIndexOfDidVerify = _cursor.getColumnIndex("didVerify");
      final int _cursorIndexOfLatE6 = _cursor.getColumnIndex("lat1E6");
      final int _cursorIndexOfLngE6 = _cursor.getColumnIndex("lng1E6");
      final List<CrowdSale> _result = new ArrayList<CrowdSale>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CrowdSale _item;
        final double _tmpLatitude;
        if (_cursorIndexOfLatitude == -1) {
          _tmpLatitude = 0;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final double _tmpLongitude;
        if (_cursorIndexOfLongitude == -1) {
          _tmpLongitude = 0;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final long _tmpTimestamp;
        if (_cursorIndexOfTimestamp == -1) {
          _tmpTimestamp = 0;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final long _tmpDuration;
        if (_cursorIndexOfDuration == -1) {
          _tmpDuration = 0;
        } else {
          _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        }
        final String _tmpAddress;
        if (_cursorIndexOfAddress == -1) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final int _tmpErrorCode;
        if (_cursorIndexOfErrorCode == -1) {
          _tmpErrorCode = 0;
        } else {
          _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
        }
        final boolean _tmpIsPublished;
        if (_cursorIndexOfIsPublished == -1) {
          _tmpIsPublished = false;
        } else {
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsPublished);
          _tmpIsPublished = _tmp != 0;
        }
        final boolean _tmpFromCommunity;
        if (_cursorIndexOfFromCommunity == -1) {
          _tmpFromCommunity = false;
        } else {
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfFromCommunity);
          _tmpFromCommunity = _tmp_1 != 0;
        }
        final String _tmpState;
        if (_cursorIndexOfState == -1) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final boolean _tmpDidVerify;
        if (_cursorIndexOfDidVerify == -1) {
          _tmpDidVerify = false;
        } else {
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfDidVerify);
          _tmpDidVerify = _tmp_2 != 0;
        }
        final Integer _tmpLatE6;
        // BETWEEN never matches a NULL lat1E6 or lng1E6, so every row here has both set, and these
        // null branches do not fire for this query.
        if (_cursorIndexOfLatE6 == -1 || _cursor.isNull(_cursorIndexOfLatE6)) {
          _tmpLatE6 = null;
        } else {
          _tmpLatE6 = _cursor.getInt(_cursorIndexOfLatE6);
        }
        final Integer _tmpLngE6;
        if (_cursorIndexOfLngE6 == -1 || _cursor.isNull(_cursorIndexOfLngE6)) {
          _tmpLngE6 = null;
        } else {
          _tmpLngE6 = _cursor.getInt(_cursorIndexOfLngE6);
        }
        _item = new CrowdSale(_tmpLatitude,_tmpLongitude,_tmpTimestamp,_tmpDuration,_tmpAddress,_tmpErrorCode,_tmpIsPublished,_tmpFromCommunity,_tmpState,_tmpDidVerify,_tmpLatE6,_tmpLngE6);
        if (_cursorIndexOfRecordId != -1) {
          _item.recordId = _cursor.getInt(_cursorIndexOfRecordId);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(final CrowdSale sale) {
    // Rows are matched by recordId, so a CrowdSale whose recordId was never stored changes
    // nothing.
    this.__db.beginTransaction();
    try {
      // UPDATE OR ABORT raises a constraint failure as an exception out of handle. That skips
      // setTransactionSuccessful, so endTransaction rolls back; the affected-row count is
      // discarded either way.
      __updateAdapterOfCrowdSale.handle(sale);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public List<CrowdSale> getSince(final long timestampMin) {
    // Only unpublished rows saved locally (isFromCommunity = 0), newest first. The bound is
    // exclusive: timestampMin 1000 skips a row stamped 1000.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CymeMexSale WHERE timestampSec > ? AND isPublished = 0 AND isFromCommunity = 0 ORDER BY timestampSec DESC", 1);
    int _argIndex = 1;
    // The single placeholder is the lower timestamp bound; the isPublished and isFromCommunity
    // filters are fixed in the SQL.
    _statement.bindLong(_argIndex, timestampMin);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfRecordId = _cursor.getColumnIndex("uid");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndex("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndex("longitude");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndex("timestampSec");
      final int _cursorIndexOfDuration = _cursor.getColumnIndex("durationSec");
      final int _cursorIndexOfAddress = _cursor.getColumnIndex("address");
      final int _cursorIndexOfErrorCode = _cursor.getColumnIndex("errorCode");
      final int _cursorIndexOfIsPublished = _cursor.getColumnIndex("isPublished");
      final int _cursorIndexOfFromCommunity = _cursor.getColumnIndex("isFromCommunity");
      final int _cursorIndexOfState = _cursor.getColumnIndex("serverStatus");
      final int _cursorIndexOfDidVerify = _cursor.getColumnIndex("didVerify");
      final int _cursorIndexOfLatE6 = _cursor.getColumnIndex("lat1E6");
      final int _cursorIndexOfLngE6 = _cursor.getColumnIndex("lng1E6");
      final List<CrowdSale> _result = new ArrayList<CrowdSale>(_cursor.getCount());
      // Rows come newest first from the ORDER BY, and appending each one keeps that order in the
      // list.
      while (_cursor.moveToNext()) {
        final CrowdSale _item;
        final double _tmpLatitude;
        if (_cursorIndexOfLatitude == -1) {
          _tmpLatitude = 0;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final double _tmpLongitude;
        if (_cursorIndexOfLongitude == -1) {
          _tmpLongitude = 0;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final long _tmpTimestamp;
        if (_cursorIndexOfTimestamp == -1) {
          _tmpTimestamp = 0;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final long _tmpDuration;
        if (_cursorIndexOfDuration == -1) {
          _tmpDuration = 0;
        } else {
          _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        }
        final String _tmpAddress;
        if (_cursorIndexOfAddress == -1) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final int _tmpErrorCode;
        if (_cursorIndexOfErrorCode == -1) {
          _tmpErrorCode = 0;
        } else {
          _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
        }
        final boolean _tmpIsPublished;
        if (_cursorIndexOfIsPublished == -1) {
          _tmpIsPublished = false;
        } else {
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsPublished);
          // The WHERE clause admits only isPublished = 0, so this is always false in this method,
          // and _tmpFromCommunity below is likewise always false.
          _tmpIsPublished = _tmp != 0;
        }
        final boolean _tmpFromCommunity;
        if (_cursorIndexOfFromCommunity == -1) {
          _tmpFromCommunity = false;
        } else {
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfFromCommunity);
          _tmpFromCommunity = _tmp_1 != 0;
        }
        final String _tmpState;
        if (_cursorIndexOfState == -1) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final boolean _tmpDidVerify;
        if (_cursorIndexOfDidVerify == -1) {
          _tmpDidVerify = false;
        } else {
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfDidVerify);
          _tmpDidVerify = _tmp_2 != 0;
        }
        final Integer _tmpLatE6;
        if (_cursorIndexOfLatE6 == -1 || _cursor.isNull(_cursorIndexOfLatE6)) {
          _tmpLatE6 = null;
        } else {
          _tmpLatE6 = _cursor.getInt(_cursorIndexOfLatE6);
        }
        final Integer _tmpLngE6;
        if (_cursorIndexOfLngE6 == -1 || _cursor.isNull(_cursorIndexOfLngE6)) {
          _tmpLngE6 = null;
        } else {
          _tmpLngE6 = _cursor.getInt(_cursorIndexOfLngE6);
        }
        _item = new CrowdSale(_tmpLatitude,_tmpLongitude,_tmpTimestamp,_tmpDuration,_tmpAddress,_tmpErrorCode,_tmpIsPublished,_tmpFromCommunity,_tmpState,_tmpDidVerify,_tmpLatE6,_tmpLngE6);
        if (_cursorIndexOfRecordId != -1) {
          _item.recordId = _cursor.getInt(_cursorIndexOfRecordId);
        }
        _result.add(_item);
      }
      // An empty list means no local unpublished row is newer than timestampMin.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CrowdSale> getBefore(final long timestampMin) {
    // Only rows with isFromCommunity = 1, published or not. There is no ORDER BY, so the order is
    // whatever SQLite returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CymeMexSale WHERE timestampSec > ? AND isFromCommunity = 1", 1);
    int _argIndex = 1;
    // The comparison is strict, as in getSince: only rows stamped after timestampMin are returned.
    _statement.bindLong(_argIndex, timestampMin);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfRecordId = _cursor.getColumnIndex("uid");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndex("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndex("longitude");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndex("timestampSec");
      final int _cursorIndexOfDuration = _cursor.getColumnIndex("durationSec");
      final int _cursorIndexOfAddress = _cursor.getColumnIndex("address");
      final int _cursorIndexOfErrorCode = _cursor.getColumnIndex("errorCode");
      final int _cursorIndexOfIsPublished = _cursor.getColumnIndex("isPublished");
      final int _cursorIndexOfFromCommunity = _cursor.getColumnIndex("isFromCommunity");
      final int _cursorIndexOfState = _cursor.getColumnIndex("serverStatus");
      final int _cursorIndexOfDidVerify = _cursor.getColumnIndex("didVerify");
      final int _cursorIndexOfLatE6 = _cursor.getColumnIndex("lat1E6");
      final int _cursorIndexOfLngE6 = _cursor.getColumnIndex("lng1E6");
      final List<CrowdSale> _result = new ArrayList<CrowdSale>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CrowdSale _item;
        final double _tmpLatitude;
        if (_cursorIndexOfLatitude == -1) {
          _tmpLatitude = 0;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final double _tmpLongitude;
        if (_cursorIndexOfLongitude == -1) {
          _tmpLongitude = 0;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final long _tmpTimestamp;
        if (_cursorIndexOfTimestamp == -1) {
          _tmpTimestamp = 0;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final long _tmpDuration;
        if (_cursorIndexOfDuration == -1) {
          _tmpDuration = 0;
        } else {
          _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        }
        final String _tmpAddress;
        if (_cursorIndexOfAddress == -1) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final int _tmpErrorCode;
        if (_cursorIndexOfErrorCode == -1) {
          _tmpErrorCode = 0;
        } else {
          _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
        }
        final boolean _tmpIsPublished;
        if (_cursorIndexOfIsPublished == -1) {
          _tmpIsPublished = false;
        } else {
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfIsPublished);
          _tmpIsPublished = _tmp != 0;
        }
        final boolean _tmpFromCommunity;
        if (_cursorIndexOfFromCommunity == -1) {
          _tmpFromCommunity = false;
        } else {
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfFromCommunity);
          // Only isFromCommunity = 1 passes the WHERE clause, so this is always true here. A
          // stored 2 would read as true in the other readers, yet it never matches this query.
          _tmpFromCommunity = _tmp_1 != 0;
        }
        final String _tmpState;
        if (_cursorIndexOfState == -1) {
          _tmpState = null;
        } else {
          _tmpState = _cursor.getString(_cursorIndexOfState);
        }
        final boolean _tmpDidVerify;
        if (_cursorIndexOfDidVerify == -1) {
          _tmpDidVerify = false;
        } else {
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfDidVerify);
          _tmpDidVerify = _tmp_2 != 0;
        }
        final Integer _tmpLatE6;
        if (_cursorIndexOfLatE6 == -1 || _cursor.isNull(_cursorIndexOfLatE6)) {
          _tmpLatE6 = null;
        } else {
          _tmpLatE6 = _cursor.getInt(_cursorIndexOfLatE6);
        }
        final Integer _tmpLngE6;
        if (_cursorIndexOfLngE6 == -1 || _cursor.isNull(_cursorIndexOfLngE6)) {
          _tmpLngE6 = null;
        } else {
          _tmpLngE6 = _cursor.getInt(_cursorIndexOfLngE6);
        }
        _item = new CrowdSale(_tmpLatitude,_tmpLongitude,_tmpTimestamp,_tmpDuration,_tmpAddress,_tmpErrorCode,_tmpIsPublished,_tmpFromCommunity,_tmpState,_tmpDidVerify,_tmpLatE6,_tmpLngE6);
        if (_cursorIndexOfRecordId != -1) {
          _item.recordId = _cursor.getInt(_cursorIndexOfRecordId);
        }
        _result.add(_item);
      }
      // The list holds community rows with any isPublished value, in no set order.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

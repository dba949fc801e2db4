/*
 * Implements HistoryDao over the History table through a RoomDatabase. The constructor builds
 * statement adapters that bind SaleHistory fields by position. insert and update each run their
 * adapter inside a transaction, and findByLatLng runs a parameterized SELECT and maps the first
 * row back into a SaleHistory. Updates find rows by uid, but lookups use exact integer
 * coordinates, so callers must derive latE4 and lngE4 the same way every time.
 */
package app.sales;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;

@SuppressWarnings("unchecked")
public final class HistoryDaoImpl implements HistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSaleHistory;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSaleHistory;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSaleHistory;

  public HistoryDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSaleHistory = new EntityInsertionAdapter(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores a uid of 0 as NULL, so a SaleHistory built in code with its default
        // uid does not write 0 into the key column. OR ABORT makes a constraint violation throw,
        // and insert() then rolls back.
        return "INSERT OR ABORT INTO `History`(`uid`,`lat1E4`,`lng1E4`,`timestamp_viewed`,`timestamp_visited`,`timestamp_hidden`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        bindInsert(statement, (SaleHistory) entity);
      }

      public void bindInsert(final SupportSQLiteStatement statement, final SaleHistory entity) {
        // Bind positions follow the column list above: uid, lat, lng, then viewed, visited,
        // hidden.
        statement.bindLong(1, entity.uid);
        statement.bindLong(2, entity.latE4);
        statement.bindLong(3, entity.lngE4);
        statement.bindLong(4, entity.timestampViewed);
        statement.bindLong(5, entity.timestampVisited);
        statement.bindLong(6, entity.timestampHidden);
      }
    };
    this.__deletionAdapterOfSaleHistory = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `History` WHERE `uid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        bindDelete(statement, (SaleHistory) entity);
      }

      public void bindDelete(final SupportSQLiteStatement statement, final SaleHistory entity) {
        statement.bindLong(1, entity.uid);
      }
    };
    this.__updateAdapterOfSaleHistory = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      public String createQuery() {
        // uid appears in both SET and WHERE, so the row is found by the uid the entity already
        // carries. An entity whose uid matches no row changes nothing.
        return "UPDATE OR ABORT `History` SET `uid` = ?,`lat1E4` = ?,`lng1E4` = ?,`timestamp_viewed` = ?,`timestamp_visited` = ?,`timestamp_hidden` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Object entity) {
        bindUpdate(statement, (SaleHistory) entity);
      }

      public void bindUpdate(final SupportSQLiteStatement statement, final SaleHistory entity) {
        statement.bindLong(1, entity.uid);
        statement.bindLong(2, entity.latE4);
        statement.bindLong(3, entity.lngE4);
        statement.bindLong(4, entity.timestampViewed);
        statement.bindLong(5, entity.timestampVisited);
        statement.bindLong(6, entity.timestampHidden);
        // Position 7 is the WHERE key. Binding the same uid as position 1 leaves the key
        // unchanged.
        statement.bindLong(7, entity.uid);
      }
    };
  }

  @Override
  public void update(final SaleHistory history) {
    // setTransactionSuccessful is reached only if handle() returns, so an exception makes
    // endTransaction roll back instead of commit.
    this.__db.beginTransaction();
    try {
      __updateAdapterOfSaleHistory.handle(history);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void insert(final SaleHistory history) {
    this.__db.beginTransaction();
    try {
      // No row id is read back, so the passed object's uid field keeps whatever value it had.
      __insertionAdapterOfSaleHistory.insert(history);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public SaleHistory findByLatLng(final int latE4, final int lngE4) {
    // LIMIT 1 returns a single row even if several share the coordinates, and without ORDER BY
    // which one is not fixed. For example, a latitude of 37774929 micro-degrees divided by 100 is
    // 377749, and only a row holding exactly 377749 matches.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM history WHERE lat1E4 = ? AND lng1E4 = ? LIMIT 1", 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, latE4);
    _argIndex = 2;
    _statement.bindLong(_argIndex, lngE4);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      // A column absent from the result gives index -1, and the matching field then falls back to
      // 0 below instead of throwing.
      final int _cursorIndexOfUid = _cursor.getColumnIndex("uid");
      final int _cursorIndexOfLatE4 = _cursor.getColumnIndex("lat1E4");
      final int _cursorIndexOfLngE4 = _cursor.getColumnIndex("lng1E4");
      final int _cursorIndexOfTimestampViewed = _cursor.getColumnIndex("timestamp_viewed");
      final int _cursorIndexOfTimestampVisited = _cursor.getColumnIndex("timestamp_visited");
      final int _cursorIndexOfTimestampHidden = _cursor.getColumnIndex("timestamp_hidden");
      final SaleHistory _result;
      if(_cursor.moveToFirst()) {
        final int _tmpLatE4;
        if (_cursorIndexOfLatE4 == -1) {
          _tmpLatE4 = 0;
        } else {
          _tmpLatE4 = _cursor.getInt(_cursorIndexOfLatE4);
        }
        final int _tmpLngE4;
        if (_cursorIndexOfLngE4 == -1) {
          _tmpLngE4 = 0;
        } else {
          _tmpLngE4 = _cursor.getInt(_cursorIndexOfLngE4);
        }
        final long _tmpTimestampViewed;
        if (_cursorIndexOfTimestampViewed == -1) {
          _tmpTimestampViewed = 0;
        } else {
          _tmpTimestampViewed = _cursor.getLong(_cursorIndexOfTimestampViewed);
        }
        final long _tmpTimestampVisited;
        if (_cursorIndexOfTimestampVisited == -1) {
          _tmpTimestampVisited = 0;
        } else {
          _tmpTimestampVisited = _cursor.getLong(_cursorIndexOfTimestampVisited);
        }
        final long _tmpTimestampHidden;
        if (_cursorIndexOfTimestampHidden == -1) {
          _tmpTimestampHidden = 0;
        } else {
          _tmpTimestampHidden = _cursor.getLong(_cursorIndexOfTimestampHidden);
        }
        // The constructor takes no uid, so it is set afterwards. Without it, a later update() of
        // this object would match on uid 0 instead of the stored key.
        _result = new SaleHistory(_tmpLatE4,_tmpLngE4,_tmpTimestampViewed,_tmpTimestampVisited,_tmpTimestampHidden);
        final int _tmpUid;
        if (_cursorIndexOfUid != -1) {
          _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        } else {
          _tmpUid = 0;
        }
        _result.uid = _tmpUid;
      } else {
        // No matching row gives null, which every caller in SaleHistory checks.
        _result = null;
      }
      return _result;
    } finally {
      // This runs even on exceptions. release hands the query back to RoomSQLiteQuery's shared
      // pool, so it must not be used afterwards.
      _cursor.close();
      _statement.release();
    }
  }
}

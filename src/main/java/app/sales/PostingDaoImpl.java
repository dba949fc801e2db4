/*
 * Room data-access implementation that stores SaleReport objects in the Posting table and reads
 * them back. The constructor builds three statement adapters from the shared RoomDatabase: insert,
 * delete by uid, and full-row update. insert and update run their adapter inside a transaction.
 * The three query methods each acquire a pooled RoomSQLiteQuery, bind its arguments, and turn
 * every cursor row into a SaleReport through one shared converter, closing the cursor and
 * releasing the query in finally. Fields map to columns by position, so several fields land in
 * columns with other names, such as sellerName in city and note in identifier.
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

/**
 * Implements SaleReportDao; every method here works synchronously on the caller's thread against
 * __db.
 */
public final class PostingDaoImpl implements SaleReportDao {
    /**
     * Shared database handle; all three adapters are built from it, and the query methods and
     * transactions run on it.
     */
    private final RoomDatabase __db;
    /**
     * Insert adapter whose conflict policy is IGNORE, so a row that breaks a table constraint is
     * skipped rather than replacing the existing one.
     */
    private final EntityInsertionAdapter<SaleReport> __insertionAdapterOfSaleReport;
    /**
     * Delete adapter that matches by uid only; no other field of the passed report is read.
     */
    private final EntityDeletionOrUpdateAdapter<SaleReport> __deletionAdapterOfSaleReport;
    /**
     * Update adapter that rewrites all fourteen columns of the row whose uid equals the report's
     * rowId.
     */
    private final EntityDeletionOrUpdateAdapter<SaleReport> __updateAdapterOfSaleReport;

    /**
     * Builds the adapters up front, so each insert, update or delete reuses the same SQL text from
     * its createQuery.
     */
    public PostingDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSaleReport = new EntityInsertionAdapter<SaleReport>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a rowId of 0 into NULL, so an unsaved report never writes an
                // explicit uid of 0; the other thirteen placeholders follow the column list in
                // order.
                return "INSERT OR IGNORE INTO `Posting`(`uid`,`address`,`city`,`state`,`title`,`description`,`time`,`mindate`,`maxdate`,`email`,`uuid`,`fileMeta`,`submittedAt`,`identifier`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SaleReport value) {
                // Placeholder 1 is the uid; the int rowId is widened to long.
                stmt.bindLong(1, (long)value.rowId);
                // Each nullable String is bound as SQL NULL when null, because bindString rejects
                // a null value.
                if (value.address == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.address);
                }
                // sellerName is stored in the city column and contactPhone in state; the converter
                // reads with the same pairing, so a round trip keeps both values.
                if (value.sellerName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.sellerName);
                }
                if (value.contactPhone == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.contactPhone);
                }
                if (value.title == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.title);
                }
                if (value.description == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.description);
                }
                if (value.time == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.time);
                }
                // minDate and maxDate are primitive longs bound directly; findByAddress treats
                // them as millisecond values and rounds them to whole days.
                stmt.bindLong(8, value.minDate);
                stmt.bindLong(9, value.maxDate);
                if (value.email == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.email);
                }
                if (value.uuid == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.uuid);
                }
                if (value.fileMeta == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.fileMeta);
                }
                // modifiedAt goes to submittedAt, the column findByAddress sorts on; note goes to
                // identifier below.
                stmt.bindLong(13, value.modifiedAt);
                if (value.note == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.note);
                }
            }
        };
        this.__deletionAdapterOfSaleReport = new EntityDeletionOrUpdateAdapter<SaleReport>(__db) {
            @Override
            public String createQuery() {
                // Only the key is used; deleting a report whose rowId matches no row changes
                // nothing.
                return "DELETE FROM `Posting` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SaleReport value) {
                stmt.bindLong(1, (long)value.rowId);
            }
        };
        this.__updateAdapterOfSaleReport = new EntityDeletionOrUpdateAdapter<SaleReport>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict cancel this statement; uid appears both in
                // SET and in the WHERE clause.
                return "UPDATE OR ABORT `Posting` SET `uid` = ?,`address` = ?,`city` = ?,`state` = ?,`title` = ?,`description` = ?,`time` = ?,`mindate` = ?,`maxdate` = ?,`email` = ?,`uuid` = ?,`fileMeta` = ?,`submittedAt` = ?,`identifier` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SaleReport value) {
                // Placeholders 1 to 14 repeat the insert binding without nullif, so a rowId of 0
                // is written as 0 here.
                stmt.bindLong(1, (long)value.rowId);
                if (value.address == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.address);
                }
                if (value.sellerName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.sellerName);
                }
                if (value.contactPhone == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.contactPhone);
                }
                if (value.title == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.title);
                }
                if (value.description == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.description);
                }
                if (value.time == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.time);
                }
                stmt.bindLong(8, value.minDate);
                stmt.bindLong(9, value.maxDate);
                if (value.email == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.email);
                }
                if (value.uuid == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.uuid);
                }
                if (value.fileMeta == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.fileMeta);
                }
                stmt.bindLong(13, value.modifiedAt);
                if (value.note == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.note);
                }
                // Placeholder 15 is the WHERE key; binding the same rowId as placeholder 1 leaves
                // the key unchanged.
                stmt.bindLong(15, (long)value.rowId);
            }
        };
    }

    /**
     * Shared row mapper for all three queries; columns are looked up by name on each call, so it
     * works whatever column order SELECT * returns.
     */
    private SaleReport __entityCursorConverter_appSalesSaleReport(Cursor cursor) {
        final int _cursorIndexOfRowId = cursor.getColumnIndex("uid");
        final int _cursorIndexOfAddress = cursor.getColumnIndex("address");
        final int _cursorIndexOfSellerName = cursor.getColumnIndex("city");
        final int _cursorIndexOfContactPhone = cursor.getColumnIndex("state");
        final int _cursorIndexOfTitle = cursor.getColumnIndex("title");
        final int _cursorIndexOfDescription = cursor.getColumnIndex("description");
        final int _cursorIndexOfTime = cursor.getColumnIndex("time");
        final int _cursorIndexOfMinDate = cursor.getColumnIndex("mindate");
        final int _cursorIndexOfMaxDate = cursor.getColumnIndex("maxdate");
        final int _cursorIndexOfEmail = cursor.getColumnIndex("email");
        final int _cursorIndexOfUuid = cursor.getColumnIndex("uuid");
        final int _cursorIndexOfFileMeta = cursor.getColumnIndex("fileMeta");
        final int _cursorIndexOfModifiedAt = cursor.getColumnIndex("submittedAt");
        final int _cursorIndexOfNote = cursor.getColumnIndex("identifier");
        final String _tmpAddress;
        // getColumnIndex returns -1 for a missing column; strings then default to null and longs
        // to 0 instead of throwing.
        if (_cursorIndexOfAddress == -1) {
            _tmpAddress = null;
        } else {
            _tmpAddress = cursor.getString(_cursorIndexOfAddress);
        }
        final String _tmpSellerName;
        if (_cursorIndexOfSellerName == -1) {
            _tmpSellerName = null;
        } else {
            _tmpSellerName = cursor.getString(_cursorIndexOfSellerName);
        }
        final String _tmpContactPhone;
        if (_cursorIndexOfContactPhone == -1) {
            _tmpContactPhone = null;
        } else {
            _tmpContactPhone = cursor.getString(_cursorIndexOfContactPhone);
        }
        final String _tmpTitle;
        if (_cursorIndexOfTitle == -1) {
            _tmpTitle = null;
        } else {
            _tmpTitle = cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursorIndexOfDescription == -1) {
            _tmpDescription = null;
        } else {
            _tmpDescription = cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpTime;
        if (_cursorIndexOfTime == -1) {
            _tmpTime = null;
        } else {
            _tmpTime = cursor.getString(_cursorIndexOfTime);
        }
        final long _tmpMinDate;
        if (_cursorIndexOfMinDate == -1) {
            _tmpMinDate = 0;
        } else {
            _tmpMinDate = cursor.getLong(_cursorIndexOfMinDate);
        }
        final long _tmpMaxDate;
        if (_cursorIndexOfMaxDate == -1) {
            _tmpMaxDate = 0;
        } else {
            _tmpMaxDate = cursor.getLong(_cursorIndexOfMaxDate);
        }
        final String _tmpEmail;
        if (_cursorIndexOfEmail == -1) {
            _tmpEmail = null;
        } else {
            _tmpEmail = cursor.getString(_cursorIndexOfEmail);
        }
        final String _tmpUuid;
        if (_cursorIndexOfUuid == -1) {
            _tmpUuid = null;
        } else {
            _tmpUuid = cursor.getString(_cursorIndexOfUuid);
        }
        final String _tmpFileMeta;
        if (_cursorIndexOfFileMeta == -1) {
            _tmpFileMeta = null;
        } else {
            _tmpFileMeta = cursor.getString(_cursorIndexOfFileMeta);
        }
        final long _tmpModifiedAt;
        if (_cursorIndexOfModifiedAt == -1) {
            _tmpModifiedAt = 0;
        } else {
            _tmpModifiedAt = cursor.getLong(_cursorIndexOfModifiedAt);
        }
        final String _tmpNote;
        if (_cursorIndexOfNote == -1) {
            _tmpNote = null;
        } else {
            _tmpNote = cursor.getString(_cursorIndexOfNote);
        }
        // The constructor takes thirteen values, without the key, in the same field order as the
        // insert binding.
        final app.sales.SaleReport _entity = new app.sales.SaleReport(_tmpAddress,_tmpSellerName,_tmpContactPhone,_tmpTitle,_tmpDescription,_tmpTime,_tmpMinDate,_tmpMaxDate,_tmpEmail,_tmpUuid,_tmpFileMeta,_tmpModifiedAt,_tmpNote);
        // rowId is set after construction and only when uid was selected; otherwise it keeps
        // whatever the constructor left.
        if (_cursorIndexOfRowId != -1) {
            final int _tmpRowId;
            _tmpRowId = cursor.getInt(_cursorIndexOfRowId);
            _entity.rowId = _tmpRowId;
        }
        return _entity;
    }

    @Override
    public List getAll() {
        // Unfiltered and unordered, so rows arrive in whatever order SQLite returns them;
        // lower-case posting still matches Posting because SQLite table names ignore case.
        final String _sql = "SELECT * FROM posting";
        // Pooled query sized for zero arguments; it has to be released once the cursor is
        // finished.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // getCount presizes the list; an empty table yields an empty list, not null.
            final List _result = new ArrayList(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final app.sales.SaleReport _item;
                _item = __entityCursorConverter_appSalesSaleReport(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing in finally frees the cursor even when the converter throws; release then
            // hands the query object back to Room's pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long insert(SaleReport report) {
        __db.beginTransaction();
        try {
            // insertAndReturnId returns the new row id, or -1 when OR IGNORE skipped the row.
            long _result = __insertionAdapterOfSaleReport.insertAndReturnId(report);
            // Without this mark, endTransaction in finally rolls the insert back instead of
            // committing it.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List findById(int limit) {
        // The int argument, named limit, is bound as the uid to match; an unknown uid yields an
        // empty list.
        final String _sql = "SELECT * FROM posting WHERE uid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, (long)limit);
        final Cursor _cursor = __db.query(_statement);
        try {
            final List _result = new ArrayList(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final app.sales.SaleReport _item;
                _item = __entityCursorConverter_appSalesSaleReport(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List findByAddress(String address, long date) {
        // address LIKE (? || '%') is a prefix match, case-insensitive for ASCII, where % or _ in
        // the argument also act as wildcards. The date terms round mindate down and maxdate up to
        // whole 86,400,000 ms days. Example: mindate and maxdate of 90,000,000 give the range
        // 86,400,000 to 172,799,999, and any date in it matches. The newest submittedAt comes
        // first.
        final String _sql = "SELECT * FROM posting WHERE address LIKE (? || '%') AND ? >= (mindate - (mindate % 86400000))  AND ? <= ((maxdate - (maxdate % 86400000)) + 86399999) ORDER BY submittedAt DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // A null address makes the concatenated pattern NULL, and LIKE NULL matches no row, so the
        // result is empty.
        if (address == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, address);
        }
        _argIndex = 2;
        // The same date fills placeholders 2 and 3: one is checked against the lower day bound,
        // the other against the upper.
        _statement.bindLong(_argIndex, date);
        _argIndex = 3;
        _statement.bindLong(_argIndex, date);
        final Cursor _cursor = __db.query(_statement);
        try {
            final List _result = new ArrayList(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final app.sales.SaleReport _item;
                _item = __entityCursorConverter_appSalesSaleReport(_cursor);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void update(SaleReport report) {
        __db.beginTransaction();
        try {
            // handle's count of updated rows is discarded; a report whose rowId matches no row
            // changes nothing and raises no error.
            __updateAdapterOfSaleReport.handle(report);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}

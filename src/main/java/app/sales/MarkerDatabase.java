/*
 * Stores sale markers and category color filters in local SQLite tables, and each public method
 * reaches the database under one static read/write lock. Marker rows are keyed by url plus
 * dayofweek. upsertMarker updates matching rows or inserts a new one, and saveNotes, saveRating,
 * saveVisited and updateDetails go through it, directly or via save, before patching single
 * columns. findMarkerForDay, findByLocation and loadStatus rebuild or mutate SaleListing objects
 * from rows, and fillFromCursor clones a template marker for the rebuilt ones. The single instance
 * is created lazily through SingletonHolder, and creating it purges old rows.
 */
package app.sales;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.analytics.AnalyticsTracker;
import app.analytics.ColorFilterDbHelper;
import app.analytics.MicroGeoPoint;
import app.ui.MapState;
import app.ui.SaleListing;

import com.telvono.utilities.GlobalAppClass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class MarkerDatabase {

    /**
     * Static and reentrant: updateDetails holds the write lock while save, through upsertMarker,
     * locks it again, and reentrancy keeps that from blocking.
     */
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Runs once, when getInstance first loads SingletonHolder, so the purge finishes before the
     * first caller receives the instance.
     */
    private MarkerDatabase() {
        deleteOldSales();
    }

    public void deleteOldSales() {
        lockWrite();
        int days2KeepListings = 2;
        // The cutoff is the current epoch seconds minus 2 × 86400; at 1,000,000 seconds, rows with
        // a timestamp below 827,200 are deleted.
        int rowsDeleted = GlobalAppClass.getMarkersDbHelper().getWritableDatabase().delete("markers", "timestamp < ?", new String[]{String.valueOf(((int) (System.currentTimeMillis() / 1000)) - (days2KeepListings * 86400))});
        unlockWrite();
        new StringBuilder("deleted ").append(rowsDeleted).append(" old sales from db");
    }

    private static void lockRead() {
        lock.readLock().lock();
    }

    private static void lockWrite() {
        lock.writeLock().lock();
    }

    private static void unlockRead() {
        lock.readLock().unlock();
    }

    private static void unlockWrite() {
        lock.writeLock().unlock();
    }

    /**
     * Copies one row's columns into a clone of the template marker and leaves the template
     * untouched; the cursor must already be on a row. Position comes from the integer micro-degree
     * columns, and the 0/1 columns become booleans (only 1 is true). The mapSource, isLoading,
     * maxDistance and isDirty fields are taken from the template, not from the row.
     */
    private SaleListing fillFromCursor(Cursor cursor, SaleListing marker) {
        int latitude = cursor.getInt(cursor.getColumnIndex("latitude"));
        int longitude = cursor.getInt(cursor.getColumnIndex("longitude"));
        MicroGeoPoint location = new MicroGeoPoint(latitude, longitude);
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        String notes = cursor.getString(cursor.getColumnIndex("notes"));
        SaleListing copy = marker.clone();
        copy.data.title = title;
        copy.data.description = description;
        copy.data.address = cursor.getString(cursor.getColumnIndex("address"));
        copy.data.url = url;
        copy.data.timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
        copy.data.noteId = cursor.getString(cursor.getColumnIndex("ystm_id"));
        copy.data.color = cursor.getInt(cursor.getColumnIndex("color"));
        copy.location = location;
        copy.data.createdByMe = cursor.getInt(cursor.getColumnIndex("isowner")) == 1;
        copy.data.markedDone = cursor.getInt(cursor.getColumnIndex("done")) == 1;
        copy.data.viewed = cursor.getInt(cursor.getColumnIndex("visited")) == 1;
        copy.data.notes = notes;
        copy.mapSource = marker.mapSource;
        copy.isLoading = marker.isLoading;
        copy.maxDistance = marker.maxDistance;
        copy.isDirty = marker.isDirty;
        return copy;
    }

    public static MarkerDatabase getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Reads every row of the color-filter database's markers table, in row order, into
     * CategoryFilter objects; an is_enabled value of 1 means enabled. An empty table gives an
     * empty list.
     */
    public ArrayList getFilters() {
        ArrayList filters = new ArrayList();
        lockRead();
        ColorFilterDbHelper filterDb = new ColorFilterDbHelper(GlobalAppClass.getAppContext());
        Cursor c = GlobalAppClass.getColorFilterDbHelper().getReadableDatabase().rawQuery("SELECT * FROM " + "markers", null);
        if (c.moveToFirst()) {
            boolean enabled;
            do {
                String filterStr = c.getString(c.getColumnIndex("filter_str"));
                int color = c.getInt(c.getColumnIndex("color"));
                if (c.getInt(c.getColumnIndex("is_enabled")) == 1) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                filters.add(new CategoryFilter(filterStr, color, enabled));
            } while (c.moveToNext());
        }
        c.close();
        filterDb.close();
        unlockRead();
        return filters;
    }

    /**
     * Writes a marker's fields as a row keyed by url and day. The timestamp is first moved into
     * the requested day. Calendar field 7 is DAY_OF_WEEK, which runs from Sunday 1 to Saturday 7,
     * so subtracting 1 gives 0 to 6. A Tuesday timestamp gives 2, and with dayOfWeek 5 it is
     * replaced by MapState.weekdayStartSeconds(5) on the caller's marker itself. doLockDb is false
     * when the caller already holds the write lock.
     */
    private void upsertMarker(SaleListing marker, int dayOfWeek, int syncState, boolean doLockDb) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(((long) marker.data.timestamp) * 1000));
        if (calendar.get(7) - 1 != dayOfWeek) {
            marker.data.timestamp = MapState.weekdayStartSeconds(dayOfWeek);
        }
        if (doLockDb) {
            lockWrite();
        }
        MarkersDbHelper markerDb = new MarkersDbHelper(GlobalAppClass.getAppContext());
        SQLiteDatabase db = GlobalAppClass.getMarkersDbHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("url", marker.data.url);
        cv.put("title", marker.data.title);
        cv.put("description", marker.data.description);
        cv.put("address", marker.data.address);
        cv.put("latitude", Integer.valueOf(marker.getLocation().getLatMicro()));
        cv.put("longitude", Integer.valueOf(marker.getLocation().getLngMicro()));
        cv.put("error", marker.data.listingError);
        cv.put("timestamp", Long.valueOf(marker.data.timestamp));
        cv.put("ystm_id", marker.data.noteId);
        cv.put("dayofweek", Integer.valueOf(dayOfWeek));
        // route_position is reset to -1 on every upsert, including updates of existing rows.
        cv.put("route_position", Integer.valueOf(-1));
        cv.put("color", Integer.valueOf(marker.data.color));
        cv.put("isowner", Integer.valueOf(marker.data.createdByMe ? 1 : 0));
        cv.put("is_promoted", Integer.valueOf(marker.data.promoted ? 1 : 0));
        cv.put("done", Integer.valueOf(marker.data.markedDone ? 1 : 0));
        cv.put("visited", Integer.valueOf(marker.data.viewed ? 1 : 0));
        try {
            String sqlMarkerFilter = "";
            // A negative day drops the day filter, so the update then touches every row whose url
            // matches on any day.
            if (dayOfWeek >= 0) {
                sqlMarkerFilter = " AND dayofweek=" + dayOfWeek;
            }
            // A row is inserted only when the update matched none, so repeated saves for the same
            // url and day update in place instead of adding rows.
            if (db.update("markers", cv, "url LIKE ?" + sqlMarkerFilter, new String[]{String.valueOf(marker.data.url)}) == 0) {
                db.insert("markers", null, cv);
            }
            markerDb.close();
            if (doLockDb) {
                unlockWrite();
            }
        } catch (Exception e) {
            markerDb.close();
            if (doLockDb) {
                unlockWrite();
            }
        } catch (Throwable th) {
            markerDb.close();
            if (doLockDb) {
                unlockWrite();
            }
            throw th;
        }
    }

    /**
     * Returns the stored version for that day if there is one, otherwise the given marker;
     * findMarkerForDay may still have changed the given marker's color.
     */
    public SaleListing getMarkerOrDefault(SaleListing defaultMarker, int day) {
        SaleListing existingMarker = findMarkerForDay(defaultMarker, day);
        return existingMarker != null ? existingMarker : defaultMarker;
    }

    /**
     * Returns the notes of the first row whose url matches with LIKE, so % and _ in the url act as
     * wildcards, or null when no row matches. If reading the column throws IllegalStateException,
     * the helper adds the notes column and null is returned.
     */
    public String getNotes(String url) {
        lockRead();
        SQLiteDatabase db = GlobalAppClass.getMarkersDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + "markers" + " WHERE " + "url" + " LIKE ?", new String[]{String.valueOf(url)});
        String notes = null;
        if (cursor.moveToFirst()) {
            try {
                notes = cursor.getString(cursor.getColumnIndex("notes"));
            } catch (IllegalStateException e) {
                GlobalAppClass.getMarkersDbHelper().addNotesColumn(db);
            }
        }
        cursor.close();
        unlockRead();
        return notes;
    }

    /**
     * Same lookup as getNotes, for the rating column; returns 0 when no row matches or when the
     * column had to be added.
     */
    public int getRating(String url) {
        int rating = 0;
        lockRead();
        SQLiteDatabase db = GlobalAppClass.getMarkersDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + "markers" + " WHERE " + "url" + " LIKE ?", new String[]{String.valueOf(url)});
        if (cursor.moveToFirst()) {
            try {
                rating = cursor.getInt(cursor.getColumnIndex("rating"));
            } catch (IllegalStateException e) {
                GlobalAppClass.getMarkersDbHelper().addRatingColumn(db);
            }
        }
        cursor.close();
        unlockRead();
        return rating;
    }

    /**
     * Replaces the whole filter table in one transaction: all rows are deleted, then each filter
     * is inserted in list order. If any insert throws, setTransactionSuccessful is skipped,
     * endTransaction rolls back and the previous filters remain.
     */
    public void saveFilters(List filters) {
        lockWrite();
        SQLiteDatabase db = GlobalAppClass.getColorFilterDbHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("markers", null, null);
            for (int i = 0; i < filters.size(); i++) {
                int enabled;
                if (((CategoryFilter) filters.get(i)).enabled) {
                    enabled = 1;
                } else {
                    enabled = 0;
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("filter_str", ((CategoryFilter) filters.get(i)).filterString);
                contentValues.put("color", Integer.valueOf(((CategoryFilter) filters.get(i)).color));
                contentValues.put("is_enabled", Integer.valueOf(enabled));
                db.insertOrThrow("markers", null, contentValues);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            unlockWrite();
        }
    }

    /**
     * Null notes leave everything unchanged. The write lock is taken here and upsertMarker is told
     * not to lock again, so the upsert and the notes update happen under one lock. The upsert
     * comes first so the notes update has a row to change.
     */
    public void saveNotes(SaleListing marker, String notes, int day) {
        if (notes != null) {
            // Logs a creation only when the existing notes are empty, not null, and the new notes
            // are not empty.
            if (marker.data.notes != null && marker.data.notes.length() == 0 && notes.length() > 0) {
                AnalyticsTracker.getInstance(GlobalAppClass.getAppContext()).logNotesCreated();
            }
            lockWrite();
            upsertMarker(marker, day, marker.data.syncState, false);
            SQLiteDatabase db = GlobalAppClass.getMarkersDbHelper().getWritableDatabase();
            try {
                ContentValues cv = new ContentValues();
                cv.put("notes", notes);
                // Matches the url exactly here, not with LIKE, and changes the row for every day.
                db.update("markers", cv, "url=?", new String[]{String.valueOf(marker.data.url)});
            } catch (Exception e) {
            } finally {
                unlockWrite();
            }
        }
    }

    /**
     * Upserts the marker for the current map day under this method's write lock, then sets the
     * rating on every row with exactly that url.
     */
    public void saveRating(SaleListing marker, int rating) {
        lockWrite();
        upsertMarker(marker, MapState.getInstance().getDay(), marker.data.syncState, false);
        MarkersDbHelper markerDb = new MarkersDbHelper(GlobalAppClass.getAppContext());
        SQLiteDatabase db = GlobalAppClass.getMarkersDbHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("rating", Integer.valueOf(rating));
        db.update("markers", cv, "url=?", new String[]{String.valueOf(marker.data.url)});
        markerDb.close();
        unlockWrite();
    }

    public void saveVisited(SaleListing marker, boolean visited) {
        // saveForDay takes and releases the write lock itself before this method acquires it; the
        // visited update then applies to every row with that url.
        saveForDay(marker, MapState.getInstance().getDay(), marker.data.syncState);
        lockWrite();
        MarkersDbHelper markerDb = new MarkersDbHelper(GlobalAppClass.getAppContext());
        SQLiteDatabase db = GlobalAppClass.getMarkersDbHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("visited", Boolean.valueOf(visited));
        db.update("markers", cv, "url=?", new String[]{String.valueOf(marker.data.url)});
        markerDb.close();
        unlockWrite();
    }

    public void save(SaleListing marker) {
        // Saves for the day currently selected in MapState.
        saveForDay(marker, MapState.getInstance().getDay(), marker.data.syncState);
    }

    public void saveForDay(SaleListing marker, int day, int syncState) {
        upsertMarker(marker, day, syncState, true);
    }

    /**
     * Scans every row whose url matches the marker's url with LIKE. The last row whose dayofweek
     * equals day becomes the returned copy, or null if there is none. Separately, the color of the
     * last row not colored red is written onto the given marker itself; -1 means that no such row
     * was seen.
     */
    public SaleListing findMarkerForDay(SaleListing marker, int day) {
        lockRead();
        SQLiteDatabase db = GlobalAppClass.getMarkersDbHelper().getReadableDatabase();
        int highestColor = -1;
        SaleListing loadedMarker = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + "markers" + " WHERE " + "url" + " LIKE ?", new String[]{String.valueOf(marker.data.url)});
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(cursor.getColumnIndex("dayofweek")) == day) {
                        loadedMarker = fillFromCursor(cursor, marker);
                    }
                    int nextColor = cursor.getInt(cursor.getColumnIndex("color"));
                    // Rows colored red (0xFFFF0000) do not set the marker's color
                    if (nextColor != -65536) {
                        highestColor = nextColor;
                    }
                } while (cursor.moveToNext());
            }
            if (highestColor != -1) {
                marker.data.color = highestColor;
            }
            if (cursor != null) {
                cursor.close();
            }
            unlockRead();
            return loadedMarker;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            unlockRead();
            return loadedMarker;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            unlockRead();
            throw th;
        }
    }

    /**
     * The bound url sits on the left of LIKE, so each stored url is the pattern it is matched
     * against. Only the first matching row for the day sets markedDone and viewed on the given
     * marker, which is returned either way.
     */
    public SaleListing loadStatus(SaleListing marker, int day) {
        lockRead();
        MarkersDbHelper markerDb = new MarkersDbHelper(GlobalAppClass.getAppContext());
        SQLiteDatabase db = GlobalAppClass.getMarkersDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT done, visited, is_promoted FROM markers WHERE ? LIKE url AND " + "dayofweek" + "=" + day, new String[]{String.valueOf(marker.data.url)});
        if (cursor.moveToFirst()) {
            marker.data.markedDone = cursor.getInt(cursor.getColumnIndex("done")) == 1;
            marker.data.viewed = cursor.getInt(cursor.getColumnIndex("visited")) == 1;
        }
        cursor.close();
        markerDb.close();
        unlockRead();
        return marker;
    }

    /**
     * Looks up a row by exact micro-degree position and day, and returns a filled copy of the
     * first match or the given marker unchanged.
     */
    public SaleListing findByLocation(SaleListing marker, int day) {
        lockRead();
        SQLiteDatabase db = GlobalAppClass.getMarkersDbHelper().getReadableDatabase();
        int latitude = marker.getLocation().getLatMicro();
        int longitude = marker.getLocation().getLngMicro();
        Cursor cursor = null;
        SaleListing loadedMarker = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + "markers" + " WHERE " + "dayofweek" + "=" + day + " AND " + "latitude" + "=" + latitude + " AND " + "longitude" + "=" + longitude, null);
            if (cursor.moveToFirst()) {
                loadedMarker = fillFromCursor(cursor, marker);
            }
            if (cursor != null) {
                cursor.close();
            }
            unlockRead();
            if (loadedMarker != null) {
                return loadedMarker;
            }
            return marker;
        } catch (Exception e) {
            if (cursor == null) {
                unlockRead();
                if (loadedMarker != null) {
                    return loadedMarker;
                }
                return marker;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            unlockRead();
            throw th;
        }
        cursor.close();
        unlockRead();
        if (loadedMarker != null) {
            return loadedMarker;
        }
        return marker;
    }

    /**
     * Updates title, description, notes and color on every row at exactly this position, for all
     * days. If no row matches, save writes the marker for the current day while this method still
     * holds the write lock.
     */
    public void updateDetails(SaleListing marker) {
        lockWrite();
        SQLiteDatabase db = GlobalAppClass.getMarkersDbHelper().getWritableDatabase();
        int latitude = marker.getLocation().getLatMicro();
        int longitude = marker.getLocation().getLngMicro();
        ContentValues cv = new ContentValues();
        cv.put("title", marker.data.title);
        cv.put("description", marker.data.description);
        cv.put("notes", marker.data.notes);
        cv.put("color", Integer.valueOf(marker.data.color));
        if (db.update("markers", cv, "latitude=" + latitude + " AND " + "longitude" + "=" + longitude, null) == 0) {
            save(marker);
        }
        unlockWrite();
    }

    /**
     * Holder idiom: instance is built when getInstance first touches this class, and class
     * initialization makes that happen only once.
     */
    private abstract static class SingletonHolder {
        static final MarkerDatabase instance = new MarkerDatabase();
    }
}

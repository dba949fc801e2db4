/*
 * Creates and migrates the SQLite file that holds saved map markers, now at schema version 5. A
 * fresh install runs onCreate, which builds the markers table with every column at once. An
 * existing file at a lower version runs onUpgrade, which adds only the columns introduced after
 * that version.
 */
package app.sales;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MarkersDbHelper extends SQLiteOpenHelper {
    public MarkersDbHelper(Context context) {
        // Raising this number is what makes onUpgrade run on existing installs, and onCreate must
        // then include the new columns too.
        super(context, "ystm_markers.db", null, 5);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These are separate ifs, not else-ifs, so steps fall through. A file at version 2 runs
        // the rating, visited/done and notes steps in that order. Each ALTER may run only once,
        // because adding a column that already exists fails.
        if (oldVersion < 2) {
            addIsPromotedColumn(db);

        }
        if (oldVersion < 3) {
            addRatingColumn(db);
        }
        if(oldVersion < 4) {
            addVisitedAndDoneColumns(db);
        }
        if(oldVersion < 5) {
            addNotesColumn(db);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Already holds every column the upgrade steps add, so a new database never needs
        // onUpgrade.
        db.execSQL("create table markers(_id integer primary key autoincrement,"
                + " url text not null,"
                + " title text not null,"
                + " description text not null,"
                + " address text not null,"
                + " latitude integer not null,"
                + " longitude integer not null,"
                + " error text,"
                + " timestamp long not null,"
                + " ystm_id text not null,"
                + " dayofweek integer,"
                + " color integer,"
                + " route_position integer,"
                + " raw_data blob,"
                + " isowner integer,"
                + " rating integer,"
                + " is_promoted integer,"
                + " visited integer,"
                + " done integer,"
                + " notes text"
                + ");");
    }

    public void addIsPromotedColumn(SQLiteDatabase db) {
        // DEFAULT 0 fills the new column in rows that already exist.
        String query = "ALTER TABLE markers ADD COLUMN is_promoted INTEGER DEFAULT 0";
        db.execSQL(query);
    }

    public void addRatingColumn(SQLiteDatabase db) {
        String query = "ALTER TABLE markers ADD COLUMN rating INTEGER DEFAULT 0";
        db.execSQL(query);
    }

    public void addVisitedAndDoneColumns(SQLiteDatabase db) {
        String query = "ALTER TABLE markers ADD COLUMN visited INTEGER DEFAULT 0";
        db.execSQL(query);
        query = "ALTER TABLE markers ADD COLUMN done INTEGER DEFAULT 0";
        db.execSQL(query);
    }

    public void addNotesColumn(SQLiteDatabase db) {
        // No default, so notes in existing rows are NULL.
        String query = "ALTER TABLE markers ADD COLUMN notes text";
        db.execSQL(query);
    }
}

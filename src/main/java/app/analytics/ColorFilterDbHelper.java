/*
 * Opens the color filter database at schema version 1 and, when the file is first created, adds a
 * markers table whose rows hold a filter string, a color integer and an integer enabled flag.
 */
package app.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ColorFilterDbHelper extends SQLiteOpenHelper {
	
	public ColorFilterDbHelper(Context context) {
		super(context, "ystm_color_filters.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table markers(_id integer primary key autoincrement, filter_str text not null, color integer not null, is_enabled integer not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}

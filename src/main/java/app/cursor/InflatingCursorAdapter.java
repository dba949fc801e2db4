/*
 * Base cursor adapter that builds each row by inflating a layout resource. Both the normal and the
 * drop-down layout ids are set from the one constructor argument, so list rows and drop-down rows
 * use the same layout. The inflater is fetched once from the context's system service and reused
 * for every view.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class InflatingCursorAdapter extends BaseCursorAdapter {
    private int layoutResId;
    private int dropDownLayoutResId;
    private LayoutInflater inflater;

    public InflatingCursorAdapter(Context context, int layoutId, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.dropDownLayoutResId = this.layoutResId = layoutId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false, so the parent's layout params are applied but adding the view to
        // the parent is left to the adapter view.
        return this.inflater.inflate(this.layoutResId, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return this.inflater.inflate(this.dropDownLayoutResId, parent, false);
    }
}

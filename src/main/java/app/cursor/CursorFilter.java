/*
 * Adapts android.widget.Filter to a callbacks object. performFiltering asks the callbacks for a
 * cursor matching the constraint and wraps it with its row count. publishResults hands a new
 * cursor back through changeCursor. convertResultToString casts each result to Cursor for its
 * display text. Filter runs performFiltering off the UI thread and publishResults on it.
 */
package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
    FilterCallbacks callbacks;

    interface FilterCallbacks {
        CharSequence convertToString(Cursor cursor);

        Cursor runQuery(CharSequence constraint);

        Cursor getCursor();

        void changeCursor(Cursor cursor);
    }

    CursorFilter(FilterCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return callbacks.convertToString((Cursor) resultValue);
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = callbacks.runQuery(constraint);

        Filter.FilterResults results = new Filter.FilterResults();
        // A null query result is reported as zero rows with null values, which publishResults
        // treats as "keep the current cursor".
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
        Cursor oldCursor = callbacks.getCursor();

        // Only a non-null cursor that differs from the current one is swapped in, so the adapter
        // is never told to replace a cursor with itself.
        if (results.values != null && results.values != oldCursor) {
            callbacks.changeCursor((Cursor)results.values);
        }
    }
}

/*
 * Exposes a database Cursor's rows to list and drop-down widgets, while subclasses create and bind
 * the row views. swapCursor installs a new cursor, moves the observers to it, records the _id
 * column and sets dataValid. The accessors return 0, null or an empty count while dataValid is
 * false. getFilter creates a CursorFilter on first use, and its results come back through
 * swapCursor.
 */
package cursoradapter;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.activity.g_2;

import app.ui3.ContentChangeObserver;
import app.ui3.SearchSuggestionAdapter;

public abstract class CursorBaseAdapter extends BaseAdapter implements Filterable, CursorProvider {
    public boolean autoRequery;
    public CursorObserver changeObserver;
    public Cursor cursor;
    public boolean dataValid;
    public ContentChangeObserver dataSetObserver;
    public CursorFilter filter;
    /**
     * Index of the _id column, or -1 with no cursor; getItemId reads row ids from it.
     */
    public int rowIdColumn;

    public abstract void bindView(View view, Cursor cursor);

    public abstract String convertToString(Cursor cursor);

    public abstract View newView(ViewGroup viewGroup);

    @Override // android.widget.Adapter
    public final int getCount() {
        Cursor cursor;
        // Reports no rows while the data is invalid, e.g. after CursorObserver's requery returns
        // false, even though a cursor is still held.
        if (!this.dataValid || (cursor = this.cursor) == null) {
            return 0;
        }
        return cursor.getCount();
    }

    @Override // android.widget.BaseAdapter
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        if (!this.dataValid) {
            return null;
        }
        this.cursor.moveToPosition(i);
        if (view == null) {
            // A recycled view is rebound as is; a new one is inflated through
            // SearchSuggestionAdapter's inflater and layout, so this path works only for that
            // subclass.
            SearchSuggestionAdapter searchSuggestionAdapter = (SearchSuggestionAdapter) this;
            view = searchSuggestionAdapter.inflater.inflate(searchSuggestionAdapter.layout, viewGroup, false);
        }
        bindView(view, this.cursor);
        return view;
    }

    @Override // android.widget.Filterable
    public final Filter getFilter() {
        if (this.filter == null) {
            CursorFilter cursorFilter = new CursorFilter();
            cursorFilter.adapter = this;
            this.filter = cursorFilter;
        }
        return this.filter;
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        Cursor cursor;
        if (!this.dataValid || (cursor = this.cursor) == null) {
            return null;
        }
        // The item returned is the shared cursor itself, positioned at row i, so callers must read
        // it before anything moves the cursor again.
        cursor.moveToPosition(i);
        return this.cursor;
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        Cursor cursor;
        // Returns 0 when the data is invalid, no cursor is held or the position cannot be reached.
        return (this.dataValid && (cursor = this.cursor) != null && cursor.moveToPosition(i)) ? this.cursor.getLong(this.rowIdColumn) : 0L;
    }

    @Override // android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Unlike the other accessors, getView throws instead of returning empty, because it must
        // return a bound view.
        if (!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!this.cursor.moveToPosition(i)) {
            throw new IllegalStateException(g_2.j("couldn't move cursor to position ", i));
        }
        View newView = view == null ? newView(viewGroup) : view;
        bindView(newView, this.cursor);
        return newView;
    }

    public void swapCursor(Cursor cursor) {
        Cursor cursor2 = this.cursor;
        // Passing the current cursor changes nothing, and because cursor2 is cleared, that cursor
        // stays open.
        if (cursor == cursor2) {
            cursor2 = null;
        } else {
            if (cursor2 != null) {
                CursorObserver cursorObserver = this.changeObserver;
                if (cursorObserver != null) {
                    cursor2.unregisterContentObserver(cursorObserver);
                }
                ContentChangeObserver contentChangeObserver = this.dataSetObserver;
                if (contentChangeObserver != null) {
                    cursor2.unregisterDataSetObserver(contentChangeObserver);
                }
            }
            this.cursor = cursor;
            if (cursor != null) {
                CursorObserver cursorObserver2 = this.changeObserver;
                if (cursorObserver2 != null) {
                    cursor.registerContentObserver(cursorObserver2);
                }
                ContentChangeObserver contentChangeObserver2 = this.dataSetObserver;
                if (contentChangeObserver2 != null) {
                    cursor.registerDataSetObserver(contentChangeObserver2);
                }
                // getColumnIndexOrThrow throws IllegalArgumentException for a cursor without an
                // _id column, after the cursor and its observers have already been installed.
                this.rowIdColumn = cursor.getColumnIndexOrThrow("_id");
                this.dataValid = true;
                notifyDataSetChanged();
            } else {
                // A null cursor marks the data invalid and tells the views to drop it, not just
                // refresh.
                this.rowIdColumn = -1;
                this.dataValid = false;
                notifyDataSetInvalidated();
            }
        }
        // the previous cursor is closed once it has been replaced
        if (cursor2 != null) {
            cursor2.close();
        }
    }
}

/*
 * Fetches suggestion rows for the typed text and hands the resulting cursor to the adapter.
 * performFiltering runs the query on Filter's worker thread. publishResults then runs on the UI
 * thread and swaps the cursor into the adapter, which closes the previous one.
 */
package cursoradapter;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import app.ui3.SearchSuggestionAdapter;

public final class CursorFilter extends Filter {
    public CursorProvider adapter;

    @Override // android.widget.Filter
    public final CharSequence convertResultToString(Object obj) {
        return ((SearchSuggestionAdapter) this.adapter).convertToString((Cursor) obj);
    }

    @Override // android.widget.Filter
    public final Filter.FilterResults performFiltering(CharSequence charSequence) {
        SearchSuggestionAdapter searchSuggestionAdapter = (SearchSuggestionAdapter) this.adapter;
        // A null query is searched as empty text.
        String obj = charSequence == null ? "" : charSequence.toString();
        View view = searchSuggestionAdapter.dropDownAnchor;
        Cursor cursor = null;
        // Queries run only while the drop-down anchor and its window are both visible (0 is
        // View.VISIBLE); otherwise the result is empty.
        if (view.getVisibility() == 0 && view.getWindowVisibility() == 0) {
            try {
                Cursor cursor2 = searchSuggestionAdapter.getSuggestions(searchSuggestionAdapter.queryParam, obj);
                if (cursor2 != null) {
                    cursor2.getCount();
                    cursor = cursor2;
                }
            } catch (RuntimeException e) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
            }
        }
        Filter.FilterResults filterResults = new Filter.FilterResults();
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    @Override // android.widget.Filter
    public final void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
        CursorProvider cursorProvider = this.adapter;
        Cursor cursor = ((CursorBaseAdapter) cursorProvider).cursor;
        Object obj = filterResults.values;
        // An empty result leaves the current cursor displayed, and the cursor already installed is
        // not swapped in again.
        if (obj != null && obj != cursor) {
            ((SearchSuggestionAdapter) cursorProvider).swapCursor((Cursor) obj);
        }
    }
}

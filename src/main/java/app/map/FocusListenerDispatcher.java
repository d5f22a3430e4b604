/*
 * One focus listener serving three roles chosen by kind, with target cast to match. Kind 0 selects
 * the whole text of an EditText when it gains focus. Kind 1 forwards gains of focus to a
 * WaypointDialogController's focusListener. Any other kind relays every change to the listener set
 * on a SearchView. A mismatched kind and target fails with ClassCastException.
 */
package app.map;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;

/* Selects all text on focus, or forwards focus changes to the owner's listener. */
public final class FocusListenerDispatcher implements View.OnFocusChangeListener {
    public final int kind;
    public final Object target;

    public FocusListenerDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        int k = kind;
        Object o = target;
        switch (k) {
            case 0: {
                if (hasFocus) {
                    EditText edt = (EditText) v;
                    // The caret is moved to the end first, so an empty field still gets a cursor;
                    // selectAll runs only when there is text.
                    edt.setSelection(edt.getText().length());
                    if (edt.getText().length() > 0) {
                        edt.selectAll();
                    }
                }
                break;
            }
            // The controller's focusListener is built with kind 0, so v must be an EditText here
            // too.
            case 1: {
                if (hasFocus) {
                    ((WaypointDialogController) o).focusListener.onFocusChange(v, hasFocus);
                }
                break;
            }
            default: {
                SearchView searchView = (SearchView) o;
                View.OnFocusChangeListener realListener = searchView.getOnFocusChangeListener();
                // The SearchView itself is passed as the view, not v; nothing happens when no
                // listener is set.
                if (realListener != null) realListener.onFocusChange(searchView, hasFocus);
                break;
            }
        }
    }
}

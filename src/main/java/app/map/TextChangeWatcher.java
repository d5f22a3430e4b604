/*
 * TextWatcher that acts only after each edit. It passes the new text, the edited field and a
 * display view to a calculator chosen by kind: WaypointDialogController.showSum with owner as the
 * controller for kind 0, and MultiCallbackHandler.calculateAndShow for any other kind.
 */
package app.map;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import app.ui3.MultiCallbackHandler;

public final class TextChangeWatcher implements TextWatcher {
    public final int kind;
    public final TextView display;
    public final EditText editor;
    public final Object owner;

    public TextChangeWatcher(Object owner, EditText editor, TextView display, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.editor = editor;
        this.display = display;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // For kind 0, owner must be a WaypointDialogController or the cast throws; other kinds
        // never read owner.
        switch (kind) {
            case 0:
                String text = editable.toString();
                WaypointDialogController.showSum((WaypointDialogController) owner, text, editor, display);
                break;
            default:
                String text2 = editable.toString();
                MultiCallbackHandler.calculateAndShow(text2, editor, display);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}

/*
 * Recomputes a shown sum each time the second field of a pair is edited. It passes the new text
 * and the other field to the sum routine that kind selects.
 */
package app.map;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import app.ui3.MultiCallbackHandler;

/**
 * The second half of the antenna height pair: TextChangeWatcher watches the first field, this one
 * the second (source), and either edit shows the sum of both fields on the display. Kind 0 is the
 * position dialog's sum, other kinds use the shared calculator.
 */
public final class AntennaSyncWatcher implements TextWatcher {
    public final int kind;
    public final TextView display;
    public final EditText source;
    public final EditText other;
    public final Object owner;

    public AntennaSyncWatcher(Object owner, EditText other, EditText source, TextView display, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.other = other;
        this.source = source;
        this.display = display;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        switch (kind) {
            case 0:
                // Kind 0 needs owner to be the WaypointDialogController, or the cast throws; other
                // kinds never read owner.
                WaypointDialogController.showSum((WaypointDialogController) owner, editable.toString(), other, display);
                break;
            default:
                MultiCallbackHandler.calculateAndShow(editable.toString(), other, display);
                break;
        }
    }

    /**
     * Only the finished text matters, so the two earlier callbacks do nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}

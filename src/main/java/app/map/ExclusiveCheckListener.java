/*
 * Locks a check box pair and a spinner to a controlling button: checking it forces both boxes on
 * and selects spinner position 1. Unchecking gives the controls back without undoing those values.
 */
package app.map;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

/* When checked, forces both boxes on and the spinner to item 1, and locks all three. */
public final class ExclusiveCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final CheckBox firstCheck;
    public final CheckBox secondCheck;
    public final Spinner selectionSpinner;

    public ExclusiveCheckListener(CheckBox firstCheck, CheckBox secondCheck, Spinner selectionSpinner) {
        this.firstCheck = firstCheck;
        this.secondCheck = secondCheck;
        this.selectionSpinner = selectionSpinner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            firstCheck.setChecked(true);
            secondCheck.setChecked(true);
            selectionSpinner.setSelection(1);
        }
        // Enabled state is set on every call, checked or not, so the controls stay disabled
        // exactly while the button is checked.
        firstCheck.setEnabled(!isChecked);
        secondCheck.setEnabled(!isChecked);
        selectionSpinner.setEnabled(!isChecked);
    }
}

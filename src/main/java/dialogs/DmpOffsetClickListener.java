/*
 * Dialog OK handler that passes the ticked state of the three axis check boxes to
 * MainActivity.saveOffsets, in the order heading, pitch, roll.
 */
package dialogs;

import android.content.DialogInterface;
import android.widget.CheckBox;

import jp.garmerix.jaltetor.MainActivity;

/**
 * OK on the DMP offset dialog: stores the current heading, pitch and roll as offsets for the ticked
 * axes.
 */
public final class DmpOffsetClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final CheckBox compass;
    public final CheckBox pitch;
    public final CheckBox roll;

    public DmpOffsetClickListener(MainActivity activity, CheckBox compass, CheckBox pitch, CheckBox roll) {
        this.activity = activity;
        this.compass = compass;
        this.pitch = pitch;
        this.roll = roll;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The boxes are read when OK is clicked, so ticks changed while the dialog was open count;
        // the which argument is ignored.
        activity.saveOffsets(compass.isChecked(), pitch.isChecked(), roll.isChecked());
    }
}

/*
 * Spinner listener whose kind picks the behaviour. Kind 0 writes a waypoint height into an
 * EditText. Any other kind forwards the selection to MultiCallbackHandler.onAntennaSelected, with
 * the target used as a Context.
 */
package app.map;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import app.gpx.Waypoint2;
import app.ui3.MultiCallbackHandler;

public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final View view;
    public final Object owner;
    public final Object target;

    public SpinnerSelectListener(Object owner, Object target, View view, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.view = view;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (kind) {
            case 0:
                Waypoint2 waypoint = (Waypoint2) this.target;
                // With no waypoint nothing is written. Position 0 shows ellipsoidHeight(), and any
                // other position shows ele minus antennaHeightNote to three decimals; for example,
                // ele 12.5 with a note of 1.5 gives 11.000.
                if (waypoint != null) {
                    ((EditText) this.view).setText(String.format("%.3f", Double.valueOf(position == 0 ? waypoint.ellipsoidHeight() : waypoint.ele - waypoint.antennaHeightNote)));
                    break;
                }
                break;
            // Here owner must be a MultiCallbackHandler and target a Context, or the casts throw
            // ClassCastException.
            default:
                ((MultiCallbackHandler) this.owner).onAntennaSelected((Context) this.target, this.view, position);
                break;
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}

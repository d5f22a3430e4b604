/*
 * Shows or hides the zone input row whenever the coordinate type spinner changes selection.
 */
package jaltetor.datalist;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * Coordinate type of the SIMA import: the zone row shows only for UTM (position 2), whose zone
 * must be given; lat/lon, DMS and the numbered plane zones (3 on) carry their own.
 */
public final class ZoneSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final LinearLayout zoneLayout;

    public ZoneSpinnerListener(LinearLayout zoneLayout) {
        this.zoneLayout = zoneLayout;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // GONE is used rather than INVISIBLE, so the hidden row takes no space in the dialog.
        zoneLayout.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * With nothing selected, the row keeps its last visibility.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}

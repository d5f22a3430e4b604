/*
 * Checks that the listener shows the zone row for the coordinate type at position 2 and hides it
 * for position 4. It calls onItemSelected directly with a null parent and view, so only the
 * position argument is used.
 */
package jaltetor.datalist;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoneSpinnerListenerTest {

    /** SIMA import: only UTM (position 2) asks for a zone; lat/lon, DMS and plane zones do not. */
    @Test
    public void zoneRowFollowsCoordinateType() {
        LinearLayout zoneRow = new LinearLayout(RuntimeEnvironment.getApplication());
        ZoneSpinnerListener listener = new ZoneSpinnerListener(zoneRow);
        listener.onItemSelected(null, null, 2, 2);
        assertEquals(View.VISIBLE, zoneRow.getVisibility());
        // Calling it again on the same row shows that the listener also sets the row back to GONE,
        // and not only to VISIBLE.
        listener.onItemSelected(null, null, 4, 4);
        assertEquals(View.GONE, zoneRow.getVisibility());
    }
}

/*
 * Holds the satellite list adapter, the sky view and the panel's observers, plus the shade angle
 * and reference solution that those observers write and read.
 */
package app.map;

import app.ui2.SatelliteListAdapter;
import app.gnss.GnssDataParser;
import app.gnss.SatelliteList;
import jp.garmerix.jaltetor.view.NonScrollListView;
import jp.garmerix.jaltetor.view.SkyView;

public final class SkyPanelHolder {
    public SatelliteListAdapter satelliteAdapter;
    public NonScrollListView satelliteList;
    public SkyView skyView;
    public SatelliteListObserver satelliteListener;
    public SatelliteListObserver almanacListener;
    public SatelliteListObserver skyListener;
    public SatelliteListObserver ephemerisListener;
    public float skyAngle;
    public GnssDataParser referenceSolution;

    /**
     * Both displays are reset to one shared empty SatelliteList with zero heading and shade. The
     * adapter is notified inside a try, so a failure there still lets the final invalidate run.
     */
    public final void resetSky() {
        SatelliteList emptyList = new SatelliteList();
        this.satelliteAdapter.setSnapshot(emptyList);

        SkyView view = this.skyView;
        view.satellites = emptyList;
        view.heading = 0.0f;
        view.shadeAngle = 0.0f;
        view.invalidate();

        try {
            this.satelliteAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
        this.skyView.invalidate();
    }
}

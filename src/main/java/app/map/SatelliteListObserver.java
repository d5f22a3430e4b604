/*
 * Observer that feeds observed values into a SkyPanelHolder, with kind choosing how each value is
 * used. Kind 0 stores ReceiverSettings.minElevation as the sky shade angle. Kind 1 copies per-item
 * counters into the satellite adapter's rule list. Kind 2 keeps the latest GnssDataParser as the
 * reference solution. Other kinds push a SatelliteList into the adapter and the sky view. The
 * default kind reads the angle and the solution stored by the other two, so its redraw uses
 * whatever they last set.
 */
package app.map;

import java.util.ArrayList;

import androidx.lifecycle.Observer;

import app.config.ReceiverSettings;
import app.gnss.Counters;
import app.gnss.GnssDataParser;
import app.gnss.ObserverHolder;
import app.gnss.SatListParser;
import app.gnss.SatelliteList;
import jp.garmerix.jaltetor.view.SkyView;

public final class SatelliteListObserver implements Observer {
    public final int kind;
    public final SkyPanelHolder owner;

    public SatelliteListObserver(SkyPanelHolder owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void handleUpdate(ObserverHolder value) {
        switch (kind) {
            case 1: {
                SatListParser parser = (SatListParser) value;
                // The target list is cleared first, so after an update it holds one new Counters
                // per parser item, each a copy rather than the parser's own object.
                ArrayList target = owner.satelliteAdapter.ruleSet.items;
                target.clear();
                for (int i = 0; i < parser.items.size(); i++) {
                    Counters copy = new Counters();
                    Counters source = (Counters) parser.items.get(i);
                    copy.received = source.received;
                    copy.dropped = source.dropped;
                    copy.errors = source.errors;
                    target.add(copy);
                }
                break;
            }
            case 2:
                owner.referenceSolution = (GnssDataParser) value;
                break;
            default: {
                SatelliteList list = (SatelliteList) value;
                owner.satelliteAdapter.setSnapshot(list);
                // Any exception from notifying the adapter is swallowed so the sky view below is
                // still updated.
                try {
                    owner.satelliteAdapter.notifyDataSetChanged();
                } catch (Exception ignored) {
                }
                // The heading stays 0 until a kind 2 observer has stored a reference solution, and
                // the view only takes it when rotateMode is on; otherwise 0 is used.
                float heading = 0.0f;
                if (owner.referenceSolution != null) {
                    heading = owner.referenceSolution.bearing;
                }
                SkyView skyView = owner.skyView;
                float shade = owner.skyAngle;
                skyView.satellites = list;
                skyView.heading = skyView.rotateMode ? heading : 0.0f;
                skyView.shadeAngle = shade;
                skyView.invalidate();
                return;
            }
        }
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object value) {
        // Only kind 0 is handled here; every other kind is forwarded to handleUpdate, which
        // switches on kind again.
        switch (kind) {
            case 0:
                owner.skyAngle = ((ReceiverSettings) value).minElevation;
                break;
            case 1:
                handleUpdate((ObserverHolder) value);
                break;
            case 2:
                handleUpdate((ObserverHolder) value);
                break;
            default:
                handleUpdate((ObserverHolder) value);
                break;
        }
    }
}

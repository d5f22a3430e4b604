/*
 * Reacts to a firmware-target spinner by comparing the chosen string with the text in the
 * service's current GPS state. Only when they differ, or no state exists, is the choice saved
 * under FIRM_UPDATE_TARGET and the button shown. A matching selection, position -1 or no selection
 * hides the button.
 */
package app.map;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import app.config.MessageDecoder;

import androidx.appcompat.app.AppCompatActivity;

import jp.garmerix.jaltetor.JalteTorLocationService;

// Persists the firmware update target selection and toggles the confirm button's visibility.
public final class FirmwareTargetSelectionListener implements AdapterView.OnItemSelectedListener {
    public final Button button;
    public final JalteTorLocationService service;
    public final ArrayAdapter adapter;
    public final AppCompatActivity context;

    public FirmwareTargetSelectionListener(Button button, JalteTorLocationService service, ArrayAdapter adapter, AppCompatActivity context) {
        this.button = button;
        this.service = service;
        this.adapter = adapter;
        this.context = context;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        if (position == -1) {
            button.setVisibility(View.INVISIBLE);
            return;
        }
        // getClass() makes a null service throw here, although syncGpsState is called statically.
        service.getClass();
        MessageDecoder state = JalteTorLocationService.syncGpsState();
        // A null state counts as a difference; the adapter item is cast to String, so the adapter
        // must hold strings.
        if (state == null || !((String) adapter.getItem(position)).equals(JalteTorLocationService.syncGpsState().svInfo.text)) {
            button.setVisibility(View.VISIBLE);
            SharedPreferences.Editor bpref = PreferenceManager.getDefaultSharedPreferences(context).edit();
            bpref.putString("FIRM_UPDATE_TARGET", (String) adapter.getItem(position));
            // commit() writes synchronously before the button can be used.
            bpref.commit();
            return;
        }
        button.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        button.setVisibility(View.INVISIBLE);
    }
}

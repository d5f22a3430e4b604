/*
 * Reacts to a spinner selection by choosing a string-array resource and a default index from the
 * selected position, then refilling antennaAdapter with that array and binding it to
 * antennaSpinner again. The antenna name held in the shared StatePacket wins over the default
 * index and is cleared once found, so it steers only the first matching refill. A mapped position
 * shows antennaLayout and hides the name and height layouts; any other position does the reverse
 * and blanks both edits and the image.
 */
package app.map;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.gnss.StatePacket;

import jp.garmerix.jaltetor.MainActivity;
import jp.garmerix.jaltetor.madoca.R;

public final class AntennaSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public final ArrayAdapter antennaAdapter;
    public final Spinner antennaSpinner;
    public final StatePacket settings;
    public final LinearLayout nameLayout;
    public final LinearLayout antennaLayout;
    public final LinearLayout heightLayout;
    public final EditText antennaNameEdit;
    public final ArrayAdapter intervalAdapter;
    public final EditText serialEdit;
    public final ImageView antennaImage;

    public AntennaSpinnerListener(MainActivity mainActivity, ArrayAdapter arrayAdapter, Spinner spinner, StatePacket statePacket, LinearLayout linearLayout, LinearLayout linearLayout2, LinearLayout linearLayout3, EditText editText, ArrayAdapter arrayAdapter2, EditText editText2, ImageView imageView) {
        this.activity = mainActivity;
        this.antennaAdapter = arrayAdapter;
        this.antennaSpinner = spinner;
        this.settings = statePacket;
        this.nameLayout = linearLayout;
        this.antennaLayout = linearLayout2;
        this.heightLayout = linearLayout3;
        this.antennaNameEdit = editText;
        this.intervalAdapter = arrayAdapter2;
        this.serialEdit = editText2;
        this.antennaImage = imageView;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Positions 0 to 11 each map to an array and a preferred index. For example, 7 gives
        // antennasRwmDc with index 2, while 9 gives the same array with index 1; any other
        // position, such as 12, leaves arrayId at 0.
        int arrayId;
        int selection;
        if (position == 0) {
            selection = 3;
            arrayId = R.array.antennasRws;
        } else {
            if (position == 1) {
                selection = 1;
                arrayId = R.array.antennasRwp;
            } else {
                if (position == 2 || position == 3 || position == 4 || position == 5) {
                    selection = 1;
                    arrayId = R.array.antennasRwx;
                } else {
                    if (position == 8) {
                        selection = 0;
                        arrayId = R.array.antennasRwm;
                    } else if (position == 9 || position == 11 || position == 10 || position == 6 || position == 7) {
                        if (position == 10 || position == 6 || position == 7) {
                            selection = 2;
                            arrayId = R.array.antennasRwmDc;
                        } else {
                            selection = 1;
                            arrayId = R.array.antennasRwmDc;
                        }
                    } else {
                        arrayId = 0;
                        selection = 0;
                    }
                }
            }
        }
        EditText editText = this.antennaNameEdit;
        LinearLayout heightLayout = this.heightLayout;
        LinearLayout antennaLayout = this.antennaLayout;
        LinearLayout nameLayout = this.nameLayout;
        // arrayId stays 0 only for unmapped positions, which fall through to the reset block after
        // this branch.
        if (arrayId > 0) {
            String[] antennas = this.activity.getResources().getStringArray(arrayId);
            ArrayAdapter arrayAdapter = this.antennaAdapter;
            // The adapter is cleared and refilled in place, then set on the spinner again so the
            // spinner shows the new items.
            arrayAdapter.clear();
            arrayAdapter.addAll(antennas);
            Spinner spinner = this.antennaSpinner;
            spinner.setAdapter(arrayAdapter);
            StatePacket statePacket = this.settings;
            if (!statePacket.getText().equals("")) {
                // select the stored antenna name once, or the last entry when it is not listed
                int index = 0;
                while (true) {
                    if (index >= antennas.length) {
                        // When the stored name is not in the array, the last entry is chosen and
                        // the name is kept, so the next refill searches for it again.
                        spinner.setSelection(antennas.length - 1);
                        break;
                    }
                    if (antennas[index].equals(statePacket.getText())) {
                        spinner.setSelection(index);
                        // Clearing the name here sends later calls to the default-index branch.
                        statePacket.setText("");
                        break;
                    }
                    index++;
                }
            } else {
                spinner.setSelection(selection);
            }
            nameLayout.setVisibility(View.GONE);
            antennaLayout.setVisibility(View.VISIBLE);
            heightLayout.setVisibility(View.GONE);
            // The name edit is filled from intervalAdapter's item at the same position as the
            // parent spinner, so intervalAdapter must hold at least position + 1 items or getItem
            // throws.
            editText.setText((CharSequence) this.intervalAdapter.getItem(position));
            return;
        }
        // Unmapped positions reset the entry state: both text fields are blanked and the image
        // removed before the name and height inputs are shown.
        editText.setText("");
        this.serialEdit.setText("");
        heightLayout.setVisibility(View.VISIBLE);
        antennaLayout.setVisibility(View.GONE);
        nameLayout.setVisibility(View.VISIBLE);
        this.antennaImage.setImageDrawable(null);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {}
}

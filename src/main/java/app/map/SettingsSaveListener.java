/*
 * Handles a dialog click by copying the dialog's text fields into the shared StatePacket, saving
 * the packet to the default SharedPreferences under RAW_HD_ keys, and then sending a command to
 * JalteTorLocationService with the activity's rawLogRequest. Most text goes into fixed-size byte
 * arrays, but the antenna name goes through setText, which AntennaSpinnerListener later reads to
 * preselect the antenna. The height and interval are parsed to numbers. The RAW_HD_LAT, LON, ELE
 * and START_TIME values are copied from the packet as it already was, not from the dialog.
 */
package app.map;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.gnss.StatePacket;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.MainActivity;

import util.NumberParser;

public final class SettingsSaveListener implements DialogInterface.OnClickListener {
    public final StatePacket settings;
    public final EditText sessionEdit;
    public final EditText pointNumEdit;
    public final EditText pointNameEdit;
    public final EditText receiverNameEdit;
    public final EditText receiverSnEdit;
    public final EditText antennaNameEdit;
    public final EditText antennaSnEdit;
    public final EditText antennaHeightEdit;
    public final ArrayAdapter intervalAdapter;
    public final Spinner intervalSpinner;
    public final MainActivity activity;

    public SettingsSaveListener(StatePacket statePacket, EditText sessionEdit, EditText pointNumEdit, EditText pointNameEdit, EditText receiverNameEdit, EditText receiverSnEdit, EditText antennaNameEdit, EditText antennaSnEdit, EditText antennaHeightEdit, ArrayAdapter intervalAdapter, Spinner intervalSpinner, MainActivity activity) {
        this.settings = statePacket;
        this.sessionEdit = sessionEdit;
        this.pointNumEdit = pointNumEdit;
        this.pointNameEdit = pointNameEdit;
        this.receiverNameEdit = receiverNameEdit;
        this.receiverSnEdit = receiverSnEdit;
        this.antennaNameEdit = antennaNameEdit;
        this.antennaSnEdit = antennaSnEdit;
        this.antennaHeightEdit = antennaHeightEdit;
        this.intervalAdapter = intervalAdapter;
        this.intervalSpinner = intervalSpinner;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        StatePacket statePacket = this.settings;
        String str = this.sessionEdit.getText().toString();
        // Zeroing first leaves no tail of a longer old value. The copy length is the encoded byte
        // length, cut to the field size, so longer text is truncated. A character such as é takes
        // two bytes in UTF-8.
        StatePacket.clearBytes(statePacket.nameA);
        byte[] bytesNameA = str.getBytes();
        System.arraycopy(bytesNameA, 0, statePacket.nameA, 0, Math.min(bytesNameA.length, statePacket.nameA.length));
        str = this.pointNumEdit.getText().toString();
        StatePacket.clearBytes(statePacket.nameB);
        bytesNameA = str.getBytes();
        System.arraycopy(bytesNameA, 0, statePacket.nameB, 0, Math.min(bytesNameA.length, statePacket.nameB.length));
        str = this.pointNameEdit.getText().toString();
        StatePacket.clearBytes(statePacket.block);
        bytesNameA = str.getBytes();
        System.arraycopy(bytesNameA, 0, statePacket.block, 0, Math.min(bytesNameA.length, statePacket.block.length));
        str = this.receiverNameEdit.getText().toString();
        StatePacket.clearBytes(statePacket.firstKey);
        bytesNameA = str.getBytes();
        System.arraycopy(bytesNameA, 0, statePacket.firstKey, 0, Math.min(bytesNameA.length, statePacket.firstKey.length));
        String str1 = this.receiverSnEdit.getText().toString();
        StatePacket.clearBytes(statePacket.secondKey);
        bytesNameA = str1.getBytes();
        System.arraycopy(bytesNameA, 0, statePacket.secondKey, 0, Math.min(bytesNameA.length, statePacket.secondKey.length));
        // The antenna name is stored whole as text rather than in a truncated byte field. An empty
        // string here makes AntennaSpinnerListener fall back to its default index.
        statePacket.setText(this.antennaNameEdit.getText().toString());
        str = this.antennaSnEdit.getText().toString();
        StatePacket.clearBytes(statePacket.thirdKey);
        bytesNameA = str.getBytes();
        System.arraycopy(bytesNameA, 0, statePacket.thirdKey, 0, Math.min(bytesNameA.length, statePacket.thirdKey.length));
        // The antenna height is kept in the packet's latitude field and is read back from there
        // for RAW_HD_ANTHEIGHT.
        statePacket.latitude = NumberParser.parseDouble(this.antennaHeightEdit.getText().toString());
        int position = this.intervalSpinner.getSelectedItemPosition();
        // The selected interval text is parsed and narrowed to a byte: 30 stays 30; 200 becomes
        // -56 and is written back as 200 by the & 0xFF below; 300 wraps to 44.
        statePacket.status = (byte) NumberParser.parseInt((String) this.intervalAdapter.getItem(position));
        MainActivity mainActivity = this.activity;
        // trim removes the trailing zero bytes left by clearBytes, because it strips every
        // character up to U+0020 from both ends. It also drops any leading or trailing spaces the
        // user typed.
        PreferenceManager.getDefaultSharedPreferences(mainActivity).edit()
                .putString("RAW_HD_SESSION", new String(statePacket.nameA).trim())
                .putString("RAW_HD_POINTNAME", new String(statePacket.block).trim())
                .putString("RAW_HD_POINTNUM", new String(statePacket.nameB).trim())
                .putString("RAW_HD_RCVNAME", new String(statePacket.firstKey).trim())
                .putString("RAW_HD_RCVSN", new String(statePacket.secondKey).trim())
                .putString("RAW_HD_ANTNAME", statePacket.getText())
                .putString("RAW_HD_ANTSN", new String(statePacket.thirdKey).trim())
                .putFloat("RAW_HD_ANTHEIGHT", (float) statePacket.latitude)
                .putFloat("RAW_HD_LAT", (float) statePacket.longitude)
                .putFloat("RAW_HD_LON", (float) statePacket.altitude)
                .putFloat("RAW_HD_ELE", (float) statePacket.speed)
                .putLong("RAW_HD_START_TIME", statePacket.timestamp)
                .putInt("RAW_HD_INTERVAL", statePacket.status & 0xFF)
                .commit();
        // The command goes out last, after the packet fields are filled and commit has written the
        // preferences synchronously.
        JalteTorLocationService.sendCommand(16777216, mainActivity.rawLogRequest);
    }
}

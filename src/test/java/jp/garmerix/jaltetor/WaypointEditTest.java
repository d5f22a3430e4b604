package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.nio.file.Files;
import jp.garmerix.jaltetor.madoca.R;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.widget.ListView;
import org.robolectric.RuntimeEnvironment;
import app.config.TrackLogger;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WaypointEditTest {

    static String wpt(String name, double lat, double lon, double ele, int number) {
        return "<wpt lat=\"" + lat + "\" lon=\"" + lon + "\">\r\n"
                + "\t<ele>" + ele + "</ele>\r\n\t<time>2024-06-01T10:00:00.000+0900</time>\r\n"
                + "\t<geoidheight>36.7000</geoidheight>\r\n\t<name>" + name + "</name>\r\n\t<cmt></cmt>\r\n"
                + "\t<fix>rtk</fix>\r\n\t<sat>20</sat>\r\n\t<hdop>0.6</hdop>\r\n\t<vdop>0.9</vdop>\r\n\t<pdop>1.1</pdop>\r\n"
                + "\t<extensions>\r\n\t\t<b:pointNumber>" + number + "</b:pointNumber>\r\n"
                + "\t\t<b:coordGenaration>JGD2011_R</b:coordGenaration>\r\n"
                + "\t\t<b:measurement>\r\n\t\t\t<b:geoidSystem>GSIGEO2011</b:geoidSystem>\r\n"
                + "\t\t\t<b:starttime>2024-06-01T10:00:00</b:starttime>\r\n\t\t\t<b:endtime>2024-06-01T10:00:10</b:endtime>\r\n"
                + "\t\t\t<b:epochs>10</b:epochs>\r\n\t\t\t<b:epochInterval>1.0</b:epochInterval>\r\n"
                + "\t\t\t<b:antennaHeightNote>1.500</b:antennaHeightNote>\r\n"
                + "\t\t\t<b:receiverName>RWS.F9P-0001</b:receiverName>\r\n"
                + "\t\t</b:measurement>\r\n\t</extensions>\r\n</wpt>\n";
    }

    static File gpxFile() throws Exception {
        File f = new File(TrackLogger.getLogDirectory(RuntimeEnvironment.getApplication()), "2024-06-01_wpt.gpx");
        String xml = "<?xml version='1.0' encoding='utf-8' ?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:b=\"http://www.vendor.example/waypoint_extension\" creator=\"JalteTor for Android 1.0\" version=\"1.1\">\n"
                + wpt("P1", 35.6812, 139.7671, 10.0, 1) + wpt("P2", 35.6895, 139.6917, 40.0, 2)
                + wpt("P3", 35.6586, 139.7454, 25.0, 3) + "</gpx>\n";
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static WayPointEditActivity open(File f, ActivityController<?>[] c, int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WayPointEditActivity.class);
        intent.putExtra("filename", f.getPath());
        if (mode != 0) intent.putExtra("mode", mode);
        ActivityController<WayPointEditActivity> ac = Robolectric.buildActivity(WayPointEditActivity.class, intent).setup();
        c[0] = ac;
        return ac.get();
    }

    /** The n-th EditText of a view tree, depth first. */
    static EditText edit(View v, int[] n) {
        if (v instanceof EditText && n[0]-- == 0) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i), n);
                if (e != null) return e;
            }
        return null;
    }

    /** Checks list rows as a long press does, and returns the selection's action mode. */
    static ActionMode check(ListView list, int... rows) {
        for (int r : rows) list.setItemChecked(r, true);
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void openListEditDelete() throws Exception {
        File f = gpxFile();
        ActivityController<?>[] c = new ActivityController<?>[1];
        WayPointEditActivity a = open(f, c, 0);
        assertEquals(3, a.waypoints.size());
        assertEquals(f.getName(), a.getSupportActionBar().getTitle());
        ListView list = a.wpListView;
        // header row + 3 points + footer
        assertEquals(5, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("P2", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("35.689500000", ((TextView) row.findViewById(R.id.txtLat)).getText().toString());

        // Tap the second point: its edit dialog; rename it and press OK.
        list.performItemClick(row, 2, 0);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = edit(dlg.getWindow().getDecorView(), new int[] {0});
        assertEquals("P2", name.getText().toString());
        name.setText("P2b");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Select the first point and delete it (confirm dialog).
        ActionMode mode = check(list, 1);
        mode.getMenu().performIdentifierAction(1, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.waypoints.size());
        c[0].pause();
        String text = read(f);
        assertFalse(text, text.contains("<name>P1</name>"));
        assertTrue(text, text.contains("<name>P2b</name>"));
        assertTrue(text, text.contains("<b:pointNumber>3</b:pointNumber>"));
    }
}

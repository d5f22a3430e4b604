package jp.garmerix.jaltetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.config.TrackLogger;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.net.ssl.HttpsURLConnection;
import androidx.preference.PreferenceManager;
import jaltetor.datalist.FileListController;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.FileServerStandIn;

/**
 * Receiver maintenance from the main screen's receiver menu, with an "RWS." receiver whose host CPU
 * reports its SD card: the menu commands reach the receiver, the SD card screen lists the card and
 * downloads a file, the semi-dynamic parameter file uploads to the card (the geoid file goes the same way; its
 * 8.6 MB would take minutes over the stand-in link), the DMP firmware update takes the image from the firmware
 * server (the file server stand-in, setting PREF_FIRMWARE_URL) to the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    /** Connects the receiver and waits until it is up for more than 10 s (the menu's condition). */
    private static Start.Host connect(java.util.Map<String, byte[]> sdFiles) {
        Start.Host host = new Start.Host("f9");
        sdFiles.forEach(host.receiver::putSdFile);
        host.receiver.setHostFeatures(0x18);
        host.receiver.setHostVersion(3, "1.3.20");
        TrackLogger.lastDirectory = "";
        MainActivity a = host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && (JalteTorLocationService.syncGpsState().fixEvent.elapsedSec <= 10L
                    || JalteTorLocationService.state.bluetoothStatus.svInfo.text.isEmpty()); ) { // up, its host version known
            host.run(100);
        }
        a.invalidateOptionsMenu();
        host.idle();
        return host;
    }

    /** Payloads of the UBX frames cls/id the receiver got from index from on. */
    private static List<byte[]> frames(Start.Host host, int from, int cls, int id) {
        List<byte[]> out = new ArrayList<>();
        List<byte[]> sent = host.receiver.sent();
        for (byte[] f : sent.subList(from, sent.size())) {
            if ((f[0] & 0xFF) == 0xB5 && f[2] == cls && (f[3] & 0xFF) == id) out.add(java.util.Arrays.copyOfRange(f, 6, f.length - 2));
        }
        return out;
    }

    /** Picks the menu item (pressing OK in its dialog, if one opens) and returns what reached the receiver as cls/id. */
    private static byte[] command(Start.Host host, int item, int cls, int id) {
        int from = host.receiver.sent().size();
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(host.activity.get()).getOptionsMenu().findItem(item).isEnabled());
        shadowOf(host.activity.get()).clickMenuItem(item);
        host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != before && dialog.isShowing()) {
            EditText suffix = dialog.findViewById(R.id.edtSuffix);
            if (suffix != null) suffix.setText("R2D2");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && frames(host, from, cls, id).isEmpty(); ) {
            host.run(50);
        }
        List<byte[]> got = frames(host, from, cls, id);
        assertFalse("menu item " + item, got.isEmpty());
        return got.get(0);
    }

    @Test
    public void receiverMenuCommandsReachTheReceiver() {
        Start.Host host = connect(java.util.Map.of());
        // hot start: CFG-RST, no BBR cleared, GNSS-only reset
        assertArrayEquals(new byte[] {0, 0, 2, 0}, command(host, 1, 0x06, 0x04));
        // host CPU restart: the host's session message with command 16384
        assertEquals(16384, ByteBuffer.wrap(command(host, 2, 0x06, 0xAA)).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
        // clear DMP offsets: the DMP configuration with bit 16 set
        assertEquals(16, command(host, 21, 0x06, 0xAC)[0] & 16);
        // reset GNSS defaults: CFG-CFG clear and load all sections, devices BBR and flash
        assertArrayEquals(new byte[] {-1, -1, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0, 3}, command(host, 22, 0x06, 0x09));
        // Bluetooth name suffix (the dialog's text), then Bluetooth disable
        assertEquals("R2D2", new String(command(host, 19, 0x06, 0xAF), 0, 4));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 2, 1}, command(host, 26, 0x06, 0xAF));
        // startup settings, OK (start with the user settings): the device state message with the message bits
        int from = host.receiver.sent().size();
        command(host, 18, 0x06, 0xAD);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !host.screen().contains("Change reciever startup success!"); ) {
            host.run(100);
        }
        assertTrue(frames(host, from, 0x06, 0xAD).stream().anyMatch(p -> p.length == 64 && (p[0] & 1) == 1));
        assertTrue(host.screen(), host.screen().contains("Change reciever startup success!")); // its ACK
        // Exit (shutdown menu): the service ends the session and closes the link
        shadowOf(host.activity.get()).clickMenuItem(15);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && JalteTorLocationService.state.gpsDevice.isConnected(); ) {
            host.run(100);
        }
        assertFalse(JalteTorLocationService.state.gpsDevice.isConnected());
        host.finish();
    }

    @Test
    public void sdCardListsAndDownloadsAFile() throws Exception {
        byte[] log = new byte[3000];
        new Random(7).nextBytes(log);
        Start.Host host = connect(java.util.Map.of("20260101_120000.nmea", log, "20260101_120000.ubx", new byte[500]));
        shadowOf(host.activity.get()).clickMenuItem(23);
        host.idle();
        SDFileActivity sd = Robolectric.buildActivity(SDFileActivity.class, shadowOf(host.activity.get()).getNextStartedActivity()).setup().get();
        FileListController nmea = (FileListController) sd.getSupportFragmentManager().getFragments().get(0);
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && nmea.items.isEmpty(); ) host.run(100);
        host.run(500);
        assertEquals("1 files", nmea.statusText.getText().toString()); // the NMEA tab lists the .nmea file only
        assertEquals(3000, nmea.items.get(0).length);
        ((ListView) nmea.getView().findViewById(R.id.lstLog)).performItemClick(null, 0, 0);
        host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && (nmea.progressText == null || !nmea.progressText.getText().toString().contains("100.0%")); ) host.run(100);
        host.run(500);
        File got = new File(TrackLogger.getLogDirectory(host.app) + "20260101_120000.nmea");
        assertArrayEquals(log, Files.readAllBytes(got.toPath()));
        // the progress dialog closed at 100 % and the screen says the download completed
        assertEquals("2KB/2KB (100.0%)", nmea.progressText.getText().toString());
        assertEquals("\u6b63\u5e38\u306b\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f",
            ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        host.finish();
    }

    @Test
    public void semiDynamicParameterFileUploadsToTheSdCard() throws Exception {
        byte[] param = new byte[2500]; // three 1024-byte frames
        new Random(11).nextBytes(param);
        TrackLogger.lastDirectory = "";
        android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        java.util.Calendar now = java.util.Calendar.getInstance();
        int year = now.get(java.util.Calendar.YEAR) - (now.get(java.util.Calendar.MONTH) < java.util.Calendar.APRIL ? 1 : 0);
        String dir = TrackLogger.getLogDirectory(ctx); // the parameters in force this year, as the parameter list installs them
        new File(dir).mkdirs();
        Files.writeString(new File(dir + "SmdParaDesc.xml").toPath(),
            "<list><item><zipname>x</zipname><year>" + year + "</year><ver>1.0.0</ver><isSys>0</isSys></item></list>");
        app.layers.MeshTileManager.instance = null;
        File file = new File(dir + "SemiDyna" + year + "_1.0.0.bin");
        Files.write(file.toPath(), param);
        Start.Host host = connect(java.util.Map.of());
        shadowOf(host.activity.get()).clickMenuItem(24);
        host.idle();
        assertEquals("File upload to receiver", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && host.activity.get().fileTransfer.active; ) {
            host.run(100);
        }
        assertArrayEquals(param, host.receiver.uploaded("SemiDyna.bin")); // under the name the receiver keeps it
        assertEquals("File upload to receiver success", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(host.activity.get()).clickMenuItem(25); // the geoid file, which this phone lacks
        host.idle();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && host.activity.get().fileTransfer.active; ) {
            host.run(100);
        }
        String failed = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        assertTrue(failed, failed.startsWith("I/O error")); // the uploader's own message, not the last upload's end
        host.finish();
    }

    @Test
    public void gnssFirmwareUpdateFollowsTheReceiversReport() {
        Start.Host host = new Start.Host("mosaic");
        host.launch();
        host.eula().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pressStart();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && JalteTorLocationService.syncGpsState().fixEvent.elapsedSec <= 10L; ) {
            host.run(100);
        }
        host.activity.get().invalidateOptionsMenu();
        host.idle();
        shadowOf(host.activity.get()).clickMenuItem(27);
        host.idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        java.util.regex.Matcher suf = java.util.regex.Pattern.compile("\\S+\\.suf")
            .matcher(((TextView) confirm.findViewById(android.R.id.message)).getText());
        assertTrue(suf.find());
        host.receiver.putSdFile(suf.group(), new byte[4000]); // the host flashes the module from its card
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ProgressBar bar = progress.findViewById(R.id.progressBar2);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && bar.getProgress() < 25; ) {
            host.run(20);
        }
        assertEquals(suf.group(), host.receiver.gnssUpdate());
        // the host's reports in hundredths of a percent: 1001, 2002 or 3003 of 4000 bytes flashed
        String shown = ((TextView) progress.findViewById(R.id.txtStatus)).getText().toString();
        assertTrue(shown, shown.matches("25\\.02%|50\\.05%|75\\.07%"));
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && progress.isShowing(); ) {
            host.run(100);
        }
        assertEquals("File upload to receiver success", org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); // its end report
        host.finish();
    }

    /** The firmware server's paths as the app names them (the newest version's folder). */
    private static app.bluetooth.FirmwareDownloader firmware() {
        return new app.bluetooth.FirmwareDownloader(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** The DMP firmware dialog with the firmware server offering versions; Start pressed; returns the host. */
    private static Start.Host firmwareUpdate(FileServerStandIn server, String versions) {
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        server.put(firmware().firmwarePath(0) + "versions_3.txt", versions); // the receiver's line: host type 3
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
            .putString("PREF_FIRMWARE_URL", server.url("")).commit();
        Start.Host host = connect(java.util.Map.of());
        shadowOf(host.activity.get()).clickMenuItem(17);
        host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.3.20", ((TextView) dialog.findViewById(R.id.txtCurVer)).getText().toString());
        android.widget.Spinner spinner = dialog.findViewById(R.id.spinner);
        assertEquals(versions.split("\n")[0], spinner.getSelectedItem()); // the latest is picked
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && dialog.isShowing(); ) {
            host.run(100);
        }
        assertFalse(dialog.isShowing());
        return host;
    }

    @Test
    public void dmpFirmwareUpdateSendsTheServersImage() throws Exception {
        // the header's 300 bytes and one chunk: a chunk's answer is awaited 500 ms, the last one's loss is no error
        byte[] image = new byte[1300];
        new Random(5).nextBytes(image);
        try (FileServerStandIn server = new FileServerStandIn(true)) {
            // the image of line 3 in the version's folder
            String image3 = firmware().firmwarePath(3);
            assertFalse(image3, image3.contains("//")); // no version chosen yet: the latest, in the base folder
            server.put(firmware().firmwarePath(0) + "1.3.21/" + image3.substring(image3.lastIndexOf('/') + 1), image);
            Start.Host host = firmwareUpdate(server, "1.3.21\n1.3.20\n");
            assertArrayEquals(image, host.receiver.firmware());
            assertEquals("Extension module firmware updated!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            host.finish();
        }
    }

    @Test
    public void dmpFirmwareMissingOnTheServerShowsTheHttpError() throws Exception {
        try (FileServerStandIn server = new FileServerStandIn(true)) {
            Start.Host host = firmwareUpdate(server, "1.3.22\n");
            assertEquals("http error:404", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(null, host.receiver.firmware());
            host.finish();
        }
    }
}

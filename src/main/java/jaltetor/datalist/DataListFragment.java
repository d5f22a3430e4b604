/*
 * Shows one section of data files in a list and lets the user open, pick, rename, delete, share,
 * convert and import them. The section number from the fragment arguments picks the behaviour:
 * section 1 is the waypoint list with a create button, and section 5 offers a CSV/GPX export of
 * raw receiver logs. The list, the adapter and the contextual action mode all work on the shared
 * items list, where each entry's checked flag marks the selection. Reloading clears that list and
 * fills it on a background thread. Imports arrive through the hosting activity's intent in
 * onCreate, and edits come back through onActivityResult using pendingIndex.
 */
package jaltetor.datalist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import app.math.VectorMath;
import app.config.TrackLogger;
import app.convert.FileConverter;
import app.gnss.DecoderContext;
import app.gnss.MessageDecoder;
import app.gnss.NmeaUtil;
import app.gpx.GpxDocument;
import app.layers.GeoSettings;
import app.layers.MeshTileManager;
import app.map.CharacterFilter;
import app.menu.CoordinateHelper;
import app.files.CheckableItem;
import util.NumberParser;
import app.ui2.FileListAdapter;
import app.maps.util.ParcelUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import jp.garmerix.jaltetor.DataActivity;
import jp.garmerix.jaltetor.LogView;
import jp.garmerix.jaltetor.WayPointEditActivity;
import jp.garmerix.jaltetor.madoca.R;

import org.xml.sax.SAXException;

/* *********************************************************************************
 * ログファイル一覧表示
 * 位置情報-路線リスト表示（GPXファイル）
 * *********************************************************************************/
public class DataListFragment extends Fragment implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Backing list for the adapter, also read by every selection action; its checked flags mirror
     * the list view's modal checks.
     */
    public final ArrayList<CheckableItem> items = new ArrayList<>();
    /**
     * Static, so these flags are shared by every instance; pick mode without waypoint mode returns
     * the tapped file to the caller and disables the action mode.
     */
    public static boolean pickMode;
    public static boolean waypointMode;

    public DataActivity activity;
    public final Handler handler = new Handler();
    /**
     * Section 1 is treated as the waypoint list throughout (adapter flag, create button, SIMA
     * sharing, name-dialog rules); section 5 adds the CSV/GPX export.
     */
    public int sectionNumber = 1;
    public FileListAdapter adapter = null;
    public ListView listView;
    public ProgressBar progressBar;
    public LinearLayout listLayout;
    public TextView statusText;
    /**
     * Set only while an action mode is open, so onItemCheckedStateChanged relies on
     * onCreateActionMode having run first.
     */
    public MenuItem renameItem = null;
    /**
     * Static so the static finishActionMode can close the mode from anywhere; cleared again in
     * onDestroyActionMode.
     */
    public static ActionMode activeMode;

    /**
     * Index of the item sent to the waypoint editor, or -1 when none is pending; onActivityResult
     * uses it to swap in the returned file.
     */
    public int pendingIndex = -1;

    public EditText nameEdit;

    /**
     * Closing the mode may throw if it is already gone, so the error is swallowed and the
     * reference is cleared either way.
     */
    public static void finishActionMode() {
        if (activeMode != null) {
            try {
                activeMode.finish();
            } catch (Exception ignored) {
            }
            activeMode = null;
        }
    }

    public static File renameFile(AppCompatActivity mainActivity, File oldFile, String newSuffix) {
        // The suffix is appended straight onto the parent path, so it has to start with a
        // separator, e.g. parent /logs plus /a.gpx gives /logs/a.gpx.
        File newFile = new File(oldFile.getParent() + newSuffix);
        // An unchanged path counts as success without touching the disk; otherwise an existing
        // target or a failed renameTo aborts with a toast and null.
        if (!oldFile.getPath().equals(newFile.getPath()) &&
                (newFile.exists() || !oldFile.renameTo(newFile))) {
            // exists() is checked again here to tell a name clash apart from a failed rename.
            Toast.makeText(mainActivity, newFile.exists() ?
                    "Error! Already exists file."
                    : "Error! Rename is failed.", Toast.LENGTH_LONG).show();
            return null;
        }
        return newFile;
    }

    /**
     * Copies the stream into the file in 1 KB chunks, overwriting any existing content, then
     * closes both streams and reloads the list.
     */
    public final void saveStreamToFile(File file, InputStream src) {
        try {
            FileOutputStream dst = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = src.read(buffer)) > 0) {
                dst.write(buffer, 0, length);
            }
            dst.close();
            src.close();
            String msg = String.format("Drogger-GPS\nSave %s Successful!", file.getName());
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            refreshList();
        } catch (Exception e) {
            Toast.makeText(activity, "Drogger-GPS Error!\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            // Any copy failure ends the hosting activity, since this runs during an import started
            // from an external intent.
            getActivity().finish();
        }
    }

    /**
     * Decodes the selected log file and writes CSV and GPX output.
     * Only the first selected item is converted.
     */
    public final void exportSelectedToCsv() {
        // Find the first checked item
        int sel = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).checked) {
                sel = i;
                break;
            }
        }
        if (sel < 0) return;

        File logFile = items.get(sel).file;
        Context context = getContext();
        DecoderContext dc = new DecoderContext();
        dc.decoder = new MessageDecoder(dc);
        InputStream fileReader = null;
        dc.output = null;
        dc.hook = null;
        CoordinateHelper geo = new CoordinateHelper(9);
        dc.listener = geo;
        ((GeoSettings) geo.extra).loadPreferences(context);
        geo.initGeoid();

        // The CSV name comes from the logger's naming rule, not from the source log name.
        String csvFileName = TrackLogger.buildFileName(context, "csv");

        dc.hook = MeshTileManager.getInstance(context);

        String logPath = logFile.getAbsolutePath();

        // GPX output
        StringBuilder gpxSb = new StringBuilder();
        File gpxFile = ParcelUtils.loadOrCreateGpx(context, gpxSb, null);

        // GPS week of the log file's modification time
        File srcFile = new File(logPath);
        long refMillis = srcFile.lastModified();
        // Integer division truncates to the GPS week that contains the log's last-modified time,
        // which the decoder uses as its reference week.
        dc.gpsWeek = (int) ((TimeUnit.MILLISECONDS.toNanos(refMillis) - NmeaUtil.gpsEpochNanos) / NmeaUtil.nanosPerWeek);

        // Read UBX messages and decode them
        byte[] msg = new byte[3600];
        // The buffer wraps msg itself, so every frame read into msg is visible to the decoder
        // without copying.
        ByteBuffer bmsg = ByteBuffer.wrap(msg);
        bmsg.order(ByteOrder.LITTLE_ENDIAN);
        try {
            dc.output = new FileOutputStream(csvFileName);
            fileReader = new FileInputStream(srcFile);
            while (true) {
                // Search for the sync characters 0xB5 0x62
                int b = fileReader.read();
                // At end of stream b stays -1 and falls through, so the second read also sees -1
                // and control reaches the end-of-file branch.
                if (b != -1) {
                    b &= 255;
                    if (b != 181) continue;
                }
                msg[0] = (byte) (b & 255);
                int b2 = fileReader.read();
                if (b2 != -1) {
                    b2 &= 255;
                    if (b2 != 98) continue;
                    msg[1] = (byte) b2;
                    if (fileReader.read(msg, 2, 4) != -1) {
                        // UBX frames carry a little-endian 16-bit payload length in bytes 4 and 5;
                        // e.g. 0x5C and 0x00 give 92, so 94 bytes (payload plus two checksum
                        // bytes) are read after the 6-byte header.
                        int size = (short) (msg[5] << 8 | msg[4] & 255);
                        fileReader.read(msg, 6, size + 2);
                        // msg[2] is the frame's class byte and msg[3] its id byte; class 2 frames
                        // are never decoded, and only id 21 of that class moves the buffer
                        // position.
                        byte msgClass = msg[2];
                        if (msgClass == 2) {
                            if (msg[3] == (byte) 21) {
                                ((Buffer) bmsg).rewind();
                                ((Buffer) bmsg).position(4);
                            }
                            continue;
                        }
                        MessageDecoder decoder = dc.decoder;
                        // Only class 13 id 3 and class 1 ids 20 and 7 reach the decoder; every
                        // other frame is read past and ignored.
                        if (msgClass == 13 && msg[3] == (byte) 3) {
                            decoder.decode(bmsg, gpxSb);
                        } else if (msgClass == 1) {
                            if (msg[3] == 20) {
                                decoder.decode(bmsg, gpxSb);
                            } else if (msg[3] == 7) {
                                decoder.decode(bmsg, gpxSb);
                            }
                        }
                        continue;
                    }
                }
                // End of file
                ParcelUtils.writeGpxFile(gpxFile, gpxSb);
                fileReader.close();
                dc.output.close();
                break;
            }
        } catch (Exception e) {
            // Stop at the first open, read or decode error
            Toast.makeText(activity, "Error!\n" + e.getMessage(), Toast.LENGTH_LONG).show();
            // The output stream is closed here because the error path never reaches the close
            // calls in the loop.
            if (dc.output != null) {
                try { dc.output.close(); } catch (Exception ignored) {}
            }
        }

        // Cleanup
        if (fileReader != null) {
            try { fileReader.close(); } catch (Exception ignored) {}
        }
    }

    public final void deleteSelected() {
        // Builds the confirmation text from the checked entries, last to first, leaving out files
        // that no longer exist or that the logger still has open.
        int len = items.size();
        // 削除ファイル名一覧を作成する
        String combo = "";
        for (int i = len - 1; i >= 0; i--) {
            if (items.get(i).checked) {
                File targetFile = items.get(i).file;
                String filename = targetFile.getName();
                // ロガーが使用中のファイルは除外する
                if (targetFile.exists() &&
                        !TrackLogger.isFileOpen(filename)) {
                    combo += filename + "\n";
                }
            }
        }

        // The dialog is shown even when no file qualifies, with an empty list; its two listeners
        // differ only by their codes 0 and 1.
        VectorMath.showConfirmDialog(activity, combo,
                new ActionClickListener(this, 0),
                new ActionClickListener(this, 1));
    }

    public final void renameSelected() {
        // Only the first checked item is renamed; its position is passed along so the listener can
        // update that entry.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).checked) {
                CheckableItem item = items.get(i);
                showNameDialog(item.file.getName(), "Change filename", this.sectionNumber == 1,
                        new RenameListener(this, item, i));
                break;
            }
        }
    }

    public final int countChecked() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).checked) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Ids match the items added in onCreateActionMode: 1 delete, 2 share, 4 select all, 5 SIMA
     * share, 6 rename, 10 CSV/GPX export.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        try {
            switch (item.getItemId()) {
                case 1:
                    deleteSelected();
                    break;
                case 2:
                    shareSelected(null);
                    break;
                case 4: // 全て選択をクリック
                    for (int i = 0; i < items.size(); i++) items.get(i).checked = true;
                    adapter.notifyDataSetChanged();
                    break;
                case 5:
                    FileConverter c = new FileConverter(getContext());
                    shareSelected(c);
                    break;
                case 6: // ファイル名編集をクリック
                    renameSelected();
                    break;
                case 10:
                    exportSelectedToCsv();
                    break;
            }

        } catch (Exception e) {
            // Errors without a message are dropped silently, but the finally block still runs.
            if (e.getMessage() != null) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } finally {
            adapter.notifyDataSetChanged();
            // Select all and delete keep the mode open (delete waits for its dialog), and the
            // submenu id 100 is excluded so opening the submenu does not close it; every other
            // action refreshes the status and ends the mode.
            if (item.getItemId() != 4 && item.getItemId() != 1 && item.getItemId() < 100) {
                updateStatus();
                finishActionMode();
            }
        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 is the waypoint editor launched from onItemClick.
        if (1001 == requestCode) {
            if (data != null) {
                // In waypoint mode a chosen waypoint is passed straight back to whoever started
                // the hosting activity, which then closes.
                if (waypointMode && data.hasExtra("Waypoint")) {
                    String selected = data.getStringExtra("Waypoint");
                    if (selected != null && !selected.equals("")) {
                        Intent intent = new Intent();
                        intent.putExtra("Waypoint", selected);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
                String filename = data.getStringExtra("filename");
                // A returned file name replaces the edited entry's file, for example after the
                // editor saved under a new name.
                if (filename != null && !filename.equals("") && pendingIndex != -1) {
                    items.get(pendingIndex).file = new File(filename);
                    adapter.notifyDataSetChanged();
                }
            }
            // Cleared after any result, even a cancelled one, so a stale index is never reused.
            pendingIndex = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The floating button only gets this listener in section 1 outside pick mode, so this
        // always means creating a new waypoint file.
        if (v == activity.fab) {
            showNameDialog("", "New waypoint",
                    sectionNumber == 1, new ActionClickListener(this, 2));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sectionNumber = getArguments().getInt("section_number");
        }
        activity = (DataActivity) getActivity();
        Intent intent = activity.getIntent();
        if (intent.hasExtra("mode")) {
            int bundle = intent.getIntExtra("mode", 0);
            // Mode 1002 only changes the title; the extra is removed so a later onCreate on the
            // same intent does not handle it again.
            if (bundle == 1002) {
                activity.setTitle("Select Waypoint file");
            }
            intent.removeExtra("mode");
        } else if (intent.getType() != null) {
            try {
                Uri contentUri;
                // A share sends the content in EXTRA_STREAM, while a view or open request carries
                // it as the intent data.
                if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    contentUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                } else {
                    contentUri = intent.getData();
                }
                // Clearing the type stops the import from running again when the fragment is
                // recreated with the same intent.
                intent.setType(null);
                String fileName = getFileName(contentUri);

                if (fileName != null) {
                    String lname = fileName.toLowerCase();
                    // Both tests are case-insensitive substring matches, so a name such as
                    // a.GPX.txt also qualifies.
                    boolean isSim = lname.indexOf(".sim") != -1;
                    if (lname.indexOf(".gpx") != -1 || isSim) {
                        ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(contentUri, "r");
                        ParcelFileDescriptor.AutoCloseInputStream in =
                                new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                        File ofile = resolveImportFile(fileName);
                        if (ofile.exists()) {
                            // An existing target asks before overwriting, and a SIMA file asks for
                            // its coordinate settings before converting; only a new GPX file is
                            // copied at once.
                            showOverwriteDialog(ofile, in, isSim);
                            return;
                        }
                        if (isSim) {
                            showSimImportDialog(ofile, in);
                            return;
                        }
                        saveStreamToFile(ofile, in);
                        return;
                    }
                }
                //Drogger-GPSに読み込み処理可能なファイルがありません。
            } catch (Exception e) {
            }
            // Reached for unknown extensions, an unreadable name and any exception above; the
            // activity closes after the toast.
            Toast.makeText(activity, "Drogger-GPS\nThis file cannot be imported.", Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }


    // region 右上のメニューアクション
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        //pick mode中は表示しない
        if (pickMode && !waypointMode)
            return false;

        activeMode = mode;
        adapter.selectionMode = true;
        // Rename starts visible, but onItemCheckedStateChanged hides it whenever more than one
        // item is checked.
        MenuItem item = menu.add(Menu.NONE, 6, Menu.FIRST, R.string.rename);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        renameItem = item;
        item = menu.add(Menu.NONE, 1, 2, R.string.delete);
        item.setIcon(android.R.drawable.ic_menu_delete);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(Menu.NONE, 2, 3, R.string.share);
        item.setIcon(android.R.drawable.ic_menu_share);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (sectionNumber == 1) {
            // The SIMA conversion sits in a submenu shown only for the waypoint list; its parent
            // id 100 is ignored by onActionItemClicked.
            SubMenu sub = menu.addSubMenu(Menu.NONE, 100, Menu.FIRST + 3, R.string.share);
            item = sub.add(Menu.NONE, 5, Menu.FIRST + 3, "SIMA (.sim)");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item.setIcon(android.R.drawable.ic_menu_share);

        }
        if (sectionNumber == 5) menu.add(Menu.NONE, 10, Menu.FIRST + 3, "CSV/GPX").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item = menu.add(Menu.NONE, 4, Menu.FIRST + 4, R.string.menu_log_selectall);

        // On a television select all is shown on the bar, where it can be reached without the
        // overflow menu.
        if (((UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() ==
                Configuration.UI_MODE_TYPE_TELEVISION) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // The create button is hidden while selecting and shown again in onDestroyActionMode.
        activity.setFabVisible(false);
        return true;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_data, container, false);
        listView = (ListView) rootView.findViewById(R.id.lstLog);
        listLayout = (LinearLayout) rootView.findViewById(R.id.lylist);
        statusText = (TextView) rootView.findViewById(R.id.txtStaus);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Modal multiple choice makes a long press start the action mode served by this fragment's
        // listener methods.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(this);
        adapter = new FileListAdapter(activity, items);
        listView.setAdapter(adapter);
        adapter.waypointList = (sectionNumber == 1);
        // The button gets this listener only for the waypoint list outside pick mode.
        if (sectionNumber == 1 && !pickMode) {
            activity.fab.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Leaving the mode unchecks every item so the next selection starts empty.
        adapter.selectionMode = false;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).checked = false;
        }
        activeMode = null;
        renameItem = null;
        // The button is shown again only for the waypoint list.
        activity.setFabVisible(sectionNumber == 1);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        int adp_pos = position;
        if (adp_pos >= 0 && adp_pos < items.size()) {
            items.get(adp_pos).checked = checked;
        }
        // Rename is offered only when exactly one item is checked, e.g. two checks hide it and
        // unchecking one shows it again.
        renameItem.setVisible(countChecked() == 1);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        int index = position;
        if (index < 0 || index >= items.size()) return;
        // Pick mode returns the file path to the caller; the waypoint list opens the editor and
        // waits for its result; any other section opens the log viewer with the section number as
        // its type.
        if (pickMode && !waypointMode) {
            Intent intent = new Intent();
            intent.putExtra("filename", items.get(index).file.getPath());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else if (this.sectionNumber == 1) {
            Intent intent = new Intent(getActivity(), WayPointEditActivity.class);
            intent.putExtra("filename", items.get(index).file.getPath());
            if (waypointMode)
                intent.putExtra("mode", 1003);
            // Remembered so onActivityResult can swap in the file the editor returns.
            pendingIndex = index;
            startActivityForResult(intent, 1001);
        } else {
            Intent intent = new Intent(getActivity(), LogView.class);
            intent.putExtra("filename", items.get(index).file.getPath());
            intent.putExtra("type", sectionNumber);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The static mode would otherwise stay open while the fragment is paused.
        finishActionMode();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int checked = countChecked();
        // The return value tells the framework whether the menu was updated; it is true only
        // outside pick and waypoint modes with at least one item checked.
        return !pickMode && !waypointMode && checked > 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        finishActionMode();
        // Reloads every time the fragment is shown, so files changed elsewhere appear.
        refreshList();
    }

    //選択したファイルを他アプリに共有します。
    public final void shareSelected(FileConverter converter) throws IOException, ParseException, ParserConfigurationException, SAXException {
        ArrayList<Uri> files = new ArrayList<Uri>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).checked) {
                File sendFile = items.get(i).file;
                if (converter != null)
                    sendFile = converter.convert(sendFile);
                // The authority is the package name plus .provider, so a matching provider must be
                // declared for these content URIs to resolve.
                Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", sendFile);
                files.add(uri);
                // Shared items are unchecked as they are collected.
                items.get(i).checked = false;
            }
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        shareIntent.setType("*/*");
        // Without this flag the receiving app could not open the content URIs.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //パーミッション付与
        startActivity(Intent.createChooser(shareIntent, "Share log files"));
    }

    public final void showOverwriteDialog(File file, ParcelFileDescriptor.AutoCloseInputStream in, boolean simaImport) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity, 0);
        dlg.setTitle(R.string.dialog_file_exist_title);
        dlg.setMessage(R.string.dialog_file_exist_msg);
        // OK hands the file, the open stream and the SIMA flag on to the overwrite listener;
        // Cancel uses code 3.
        dlg.setPositiveButton("OK", new OverwriteListener(this, file, simaImport, in));
        dlg.setNegativeButton("Cancel", new ActionClickListener(this, 3));
        AlertDialog dialog = dlg.create();
        dialog.show();
    }

    public final void showSimImportDialog(File file, InputStream in) {
        Context context = getContext();
        View layout = LayoutInflater.from(context).inflate(R.layout.wp_sim_import_dialog, null, false);
        AlertDialog.Builder dlg = new AlertDialog.Builder(context, 0);
        String message = "\n" + getString(R.string.sim_imp_dlg_msg);
        dlg.setMessage(message);
        dlg.setTitle("Coordinate Type");
        LinearLayout lyFcoordinateZone = layout.findViewById(R.id.lyzone);
        EditText edtZoneSetting = layout.findViewById(R.id.edtZone);
        Spinner spnSmFs = layout.findViewById(R.id.spnGen);
        ArrayAdapter<String> spnAdapaterSmpFs = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        String[] smpFsArray = context.getResources().getStringArray(R.array.positionInfo);
        // Only entries 1 and 2 of the position array are offered, and the first of them is
        // preselected.
        spnAdapaterSmpFs.add(smpFsArray[1]);
        spnAdapaterSmpFs.add(smpFsArray[2]);
        spnAdapaterSmpFs.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnSmFs.setAdapter(spnAdapaterSmpFs);
        spnSmFs.setSelection(0);
        Spinner spn = layout.findViewById(R.id.spinner);
        ArrayAdapter<String> spnAdapater = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        String[] junitArray = context.getResources().getStringArray(R.array.junitNum);
        spnAdapater.addAll(junitArray);
        // Each insert goes to the front, so the final order is default lat/lon, DMS, UTM, then the
        // array entries.
        spnAdapater.insert("UTM", 0);
        spnAdapater.insert("DMS(dddmmss.ssss)", 0);
        spnAdapater.insert(context.getString(R.string.latlon_type_default), 0);
        spnAdapater.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spn.setAdapter(spnAdapater);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int unit = Integer.parseInt(pref.getString("PREF_LATLON_UNIT", "0"));
        int junitNum = Integer.parseInt(pref.getString("PREF_JUNIT_NUM", "1"));
        // Unit 3 selects the array entries, offset by the stored number; e.g. unit 3 with number 5
        // gives index 7, the fifth array entry.
        if (unit == 3)
            unit += junitNum - 1;
        // A stored value past the list falls back to the first entry.
        if (unit < 0 || unit >= spnAdapater.getCount())
            unit = 0;
        spn.setSelection(unit);
        Spinner spnAltAxis = layout.findViewById(R.id.spnEleType);
        ArrayAdapter<String> spnAltAdapater = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        String[] AltArray = context.getResources().getStringArray(R.array.eleType);
        spnAltAdapater.addAll(AltArray);
        spnAltAdapater.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnAltAxis.setAdapter(spnAltAdapater);
        // The elevation type starts on its second entry.
        spnAltAxis.setSelection(1);

        dlg.setView(layout).setCancelable(true);
        dlg.setNegativeButton("Cancel", new ActionClickListener(this, 4));
        dlg.setPositiveButton("OK", new SimImportListener(this, spn, edtZoneSetting,
                spnSmFs, spnAltAxis, file, in));
        AlertDialog dialog = dlg.create();

        dialog.show();
        // Attached after the dialog is shown, so the zone row is toggled only by later selections.
        spn.setOnItemSelectedListener(new ZoneSpinnerListener(lyFcoordinateZone));

    }
    /* SimImportDialog----------------<<<<< */

    public final void updateStatus() {
        int count = items.size();
        long fsize = 0;
        // ファイルサイズの合計を計算する
        for (int i = 0; i < items.size(); i++) {
            // Sums the sizes of every listed file; a missing file adds 0.
            fsize += items.get(i).file.length();
        }
        double mb = fsize / 1048576.0;
        String status = String.format(this.getString(R.string.loglist_status), count, mb);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

        int tsize = ParcelUtils.getIntPref(pref, "PREF_LOG_TOTAL_LOGSIZE", 500);
        // The percentage uses the stored limit, default 500, as megabytes; e.g. 250 MB against 500
        // shows 50.0%.
        status += String.format("   (%.1f%%)", ((mb * 100.0) / tsize));

        statusText.setText(status);
    }

    public final void showNameDialog(String text, String title, boolean isWaypoint,
                                DialogInterface.OnClickListener okEvent) {
        // The waypoint hint is used only when renaming an existing waypoint file, not when
        // creating a new one with empty text.
        boolean waypoint = isWaypoint && text.length() != 0;
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.btn_suffix_dialog, null, false);
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext(), 0);
        dlg.setTitle(title);
        dlg.setMessage(R.string.data_name_dlg_msg);
        dlg.setView(layout).setCancelable(false);
        nameEdit = (EditText) layout.findViewById(R.id.edtSuffix);
        nameEdit.setHint(waypoint ? R.string.wp_name_dlg_hint : R.string.data_name_dlg_hint);
        nameEdit.setFilters(new InputFilter[]{
                new CharacterFilter(1),
                new InputFilter.LengthFilter(25)});
        nameEdit.setText(NumberParser.getFileTitle(text));
        if (isWaypoint) {
            String wpIndex = null;
            // The first ten characters are tried as a date only when the name is at least eleven
            // characters long.
            if (text.length() >= 11) {
                wpIndex = text.substring(0, 10);
            }
            Calendar cal = wpIndex != null ? NumberParser.parseDate(wpIndex) : null;
            if (cal != null) {
                int date = cal.get(Calendar.DAY_OF_YEAR);
                // A dated name is replaced by its day of year and a dash, e.g. a name dated 1
                // February becomes 32-.
                nameEdit.setText(Integer.toString(date) + "-");
                dlg.setMessage(R.string.wp_name_dlg_msg);
            } else {
                // Otherwise the name is cut at its last underscore, keeping the part before it.
                int usi = text.lastIndexOf('_');
                if (usi != -1)
                    nameEdit.setText(text.substring(0, usi));
            }
        }
        // The cursor is moved to the end first, then any existing text is selected so typing
        // replaces it.
        nameEdit.setSelection(nameEdit.getText().length());
        if (nameEdit.getText().length() > 0) {
            nameEdit.selectAll();
        }
        nameEdit.requestFocus();
        dlg.setPositiveButton("OK", okEvent);
        dlg.setNegativeButton("Cancel", null);
        AlertDialog alertDialog = dlg.create();
        alertDialog.show();
    }

    public final void reloadAllItems() {
        try {
            for (int i = 0; i < items.size(); i++) {
                // Each entry gets a fresh document, which replaces any previously loaded content.
                items.get(i).document = new GpxDocument();
                final GpxDocument doc = items.get(i).document;
                // Loaded three times; a failed attempt waits 200 ms
                for (int retry = 0; retry < 3; retry++) {
                    try {
                        doc.loadFile(items.get(i).file.getPath(), false);
                        // Runs off the main thread, so each successful load posts a main-thread
                        // update through the handler.
                        handler.post(new ListSectionHolder(this, 0));
                    } catch (Exception e) {
                        // An interrupt here reaches the outer catch and stops reloading the
                        // remaining items.
                        Thread.sleep(200);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refreshList() {
        // The views are null until onCreateView has run, so only the list is cleared in that case.
        if (progressBar != null) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            listLayout.setVisibility(LinearLayout.GONE);
        }
        items.clear();
        // The list is emptied on the calling thread before the background reload starts filling
        // it.
        new Thread(new ListSectionHolder(this, 1)).start();
    }

    public final String getFileName(Uri uri) {
        ContentResolver cr = activity.getContentResolver();
        String display_name = null;
        String[] column_data = {"_data"};
        String[] column_displayname = {"_display_name"};
        // The file-path column is tried first; when it is null the display-name column is queried
        // instead.
        Cursor cursor = cr.query(uri, column_data, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String filePath = cursor.getString(0);
                    if (filePath != null) {
                        display_name = new File(filePath).getName();
                    } else {
                        cursor = cr.query(uri, column_displayname, null, null, null);
                        if (cursor.moveToFirst()) {
                            filePath = cursor.getString(0);
                            if (filePath != null)
                                display_name = new File(filePath).getName();
                        }
                    }
                }
            } finally {
                // Only the last cursor assigned is closed here.
                cursor.close();
            }
        } else {
            // Without a provider cursor the last segment of the URI path is used, e.g. a path
            // ending in /a.gpx gives a.gpx.
            String uriPath = uri.getPath();
            if (uriPath != null)
                display_name = new File(uriPath).getName();
        }
        return display_name;
    }

    /*
     * インポートするファイルの保存先を決める（SIMAはGPXのファイル名にする）
     */
    public final File resolveImportFile(String fileName) {
        String loFileName = fileName.toLowerCase();
        // A name already marked _wpt. is not marked again when converted from SIMA.
        boolean isWaypoint = loFileName.indexOf("_wpt.") != -1;
        if (loFileName.indexOf(".sim") != -1) {
            fileName = NumberParser.getFileTitle(fileName);
            // SIMA imports are saved as waypoint GPX files, e.g. a title Route becomes
            // Route_wpt.gpx.
            if (!isWaypoint) fileName += "_wpt";
            fileName += ".gpx";
        }
        String saveDir = TrackLogger.getLogDirectory(activity);
        // The directory string is joined without adding a separator, so the path relies on it
        // already ending in one.
        String filePath = saveDir + fileName;
        File ofile = new File(filePath);
        return ofile;
    }

}

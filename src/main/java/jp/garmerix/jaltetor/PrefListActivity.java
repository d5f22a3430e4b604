/*
 * Shows the settings files kept in the app's log directory as a checkable list, and lets the user
 * delete or share checked ones, pick one and return its name to the caller, or import a .pref file
 * sent in from another app. refresh runs on each resume: it hides the list and calls loadFiles on
 * a worker thread. Both loadFiles and refresh post back to the shared handler, whose queue runs
 * those posts in order, so the entries are swapped in before the spinner is hidden. Checked state
 * lives in each CheckableItem; the multi-choice callbacks set it, deleteSelected, shareSelected
 * and onPrepareActionMode read it, and onDestroyActionMode clears it.
 */
package jp.garmerix.jaltetor;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;

import app.ui2.FileListAdapter;
import app.ui2.LayerDeleteClickListener;
import app.ui2.PrefFileFilter;

import app.config.TrackLogger;

import app.sorting.SignalComparator;

import app.files.CheckableItem;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import jp.garmerix.jaltetor.madoca.R;

public class PrefListActivity extends AppCompatActivity
        implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {

    public LinearLayout listLayout;
    public ListView listView;
    /**
     * Built in onCreate over entries; its showDetails flag is set there and its selectionMode flag
     * is on for the life of each action mode.
     */
    public FileListAdapter adapter = null;
    /**
     * Holds CheckableItem objects; the list is raw, so every read casts. loadFiles reads the files
     * on a worker thread and swaps them in on the UI thread, where the adapter reads it.
     */
    public final ArrayList entries = new ArrayList();
    public TextView folderText;
    public ProgressBar progressBar;
    /**
     * Created with the activity on the main thread, so each Runnable the worker thread posts to it
     * runs on the UI thread.
     */
    public final Handler handler = new Handler();
    /**
     * MENU_ID_UPDATE is the delete item of the action-mode menu; MENU_ID_REFRESH belongs to the
     * options menu and the others to the action mode.
     */
    private static final int MENU_ID_UPDATE = 1;
    private static final int MENU_ID_SHARE = 2;
    private static final int MENU_ID_REFRESH = 3;
    private static final int MENU_ID_SELECTALL = 4;

    /**
     * Set when the caller passes mode 1002; it turns off the list's choice mode and makes
     * onPrepareActionMode return false.
     */
    public boolean pickMode = false;
    /**
     * Set in onPrepareActionMode and cleared in onDestroyActionMode; while it is true, tapping a
     * row does not return a file to the caller.
     */
    public boolean inActionMode = false;
    public static final int NONE = 0;

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        // The finally block runs even after a failure: it redraws the list, and it ends the action
        // mode after delete and share but keeps it open after select-all so the user can go on to
        // delete or share everything.
        try {
            try {
                switch (menuItem.getItemId()) {
                    case MENU_ID_UPDATE:
                        deleteSelected();
                        break;
                    case MENU_ID_SHARE:
                        shareSelected();
                        break;
                    case MENU_ID_SELECTALL:
                        // Only the items' checked flags change here; the list view's own checked
                        // positions are left as they are.
                        for (int i = 0; i < entries.size(); i++) {
                            CheckableItem item = (CheckableItem) entries.get(i);
                            item.checked = true;
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // 失敗した事を通知する
                if (e.getMessage() != null) {
                    // A failure that has no message shows no toast.
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
            }
        } finally {
            // いずれの場合にも共通の処理
            adapter.notifyDataSetChanged();
            // 全選択以外の場合には閉じる
            if (menuItem.getItemId() != MENU_ID_SELECTALL)
                mode.finish();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pref_list);

        listView = (ListView) findViewById(R.id.lstLog);
        listLayout = (LinearLayout) findViewById(R.id.lylist);
        folderText = (TextView) findViewById(R.id.txtFolder);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(this);

        adapter = new FileListAdapter(this, entries);
        listView.setAdapter(adapter);

        folderText.setText(R.string.pref_select_msg);
        adapter.showDetails = false;

        // 受け取ったインテントの処理
        Intent intent = getIntent();
        // A mode extra marks a call from inside the app; without one the intent is treated as an
        // external import, which is handled only when the intent carries a MIME type.
        if (intent.hasExtra("mode")) {
            // アプリ内からの呼び出し（pref選択モード）
            if (intent.getIntExtra("mode", 0) == 1002) {
                // With choice mode NONE a long press starts no action mode, so a tap can only
                // return a file name.
                pickMode = true;
                listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                setTitle("Select Waypoint file");
            }
        } else {
            // 外部アプリからの呼び出し（pref確認＆インポート）
            String type = intent.getType();
            if (type != null) {
                try {
                    String filename = null;
                    Uri u;
                    // ACTION_SEND carries the file in the EXTRA_STREAM extra; any other action
                    // carries it as the intent data.
                    if (intent.getAction() == Intent.ACTION_SEND) {
                        u = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                    } else {
                        u = intent.getData();
                    }

                    ParcelFileDescriptor fl;
                // For a file: URI the name is the text after the last slash, e.g. a path ending in
                // /logs/a.pref gives a.pref; any other URI is queried through the content resolver
                // for a filesystem path in the MediaStore DATA column.
                if (u.toString().startsWith("file:")) {
                    String str = u.getPath();
                    filename = str.substring(str.lastIndexOf('/') + 1);
                } else {
                    ContentResolver cr = getContentResolver();
                    Cursor c = cr.query(u,
                            new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                String path = c.getString(0);
                                filename = new File(path).getName();
                            }
                        } finally {
                            c.close();
                        }
                    }
                }

                // 受け取ったファイルの確認
                if (filename.toLowerCase().indexOf(".pref") != -1) {
                    ContentResolver cr = getContentResolver();
                    // The name must contain .pref somewhere, in any letter case; the stream opened
                    // here goes either to writeFile or to the overwrite dialog's listener.
                    fl = cr.openFileDescriptor(u, "r");
                    ParcelFileDescriptor.AutoCloseInputStream instream
                            = new ParcelFileDescriptor.AutoCloseInputStream(fl);

                    // The name is appended straight to the log directory string, with no separator
                    // added here.
                    File outfilename = new File(TrackLogger.getLogDirectory(this) + filename);
                    // An existing file is replaced only after the user confirms, and Cancel leaves
                    // that file as it is.
                    if (outfilename.exists()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
                        builder.setTitle(R.string.dialog_file_exist_title);
                        builder.setMessage(R.string.dialog_file_exist_msg);
                        // OK hands the target file and the open stream to
                        // LayerDeleteClickListener.
                        builder.setPositiveButton("OK",
                                new LayerDeleteClickListener(this, outfilename, instream, 2));
                        builder.setNegativeButton("Cancel", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        writeFile(outfilename, instream);
                    }
                }
                else {
                    // Any failure in this block, a non-.pref name included, ends in the toast
                    // below and closes the activity.
                    throw new Exception("Not Pref file");
                }
                } catch (Exception e) {
                        Toast.makeText(this, getString(R.string.app_title)
                                        + "\nThis pref file cannot be imported.",
                                Toast.LENGTH_SHORT).show();
                        finish();
                }
            }
        }
        // A type extra of 3 swaps the header text for the update message, whichever way the screen
        // was launched.
        if (intent.getIntExtra("type", 0) == 3) {
            folderText.setText(R.string.pref_update_msg);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Tells the adapter to draw rows as selectable while the action mode is open.
        adapter.selectionMode = true;
        MenuItem menuitem = menu.add(Menu.NONE, MENU_ID_UPDATE, 1, R.string.delete);
        menuitem.setIcon(android.R.drawable.ic_menu_delete);
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuitem = menu.add(Menu.NONE, MENU_ID_SHARE, 1, R.string.share);
        menuitem.setIcon(android.R.drawable.ic_menu_share);
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuitem = menu.add(Menu.NONE, MENU_ID_SELECTALL, 3, R.string.menu_log_selectall);
        // TVモードのみすべて選択をActionBar項目に入れる
        UiModeManager uiModeManager = (UiModeManager) PrefListActivity.this.getSystemService(Context.UI_MODE_SERVICE);
        // Select-all goes on the action bar only on a television UI; on other devices it sits in
        // the overflow menu.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuItem menuitem = menu.add(0, MENU_ID_REFRESH, 1001, "Refresh");
        menuitem.setIcon(R.drawable.ic_menu_refresh);
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Every checked flag is cleared so the next action mode starts with nothing selected.
        adapter.selectionMode = false;
        for (int i = 0; i < entries.size(); i++) {
            CheckableItem item = (CheckableItem) entries.get(i);
            item.checked = false;
        }
        inActionMode = false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                          boolean checked) {
        // Positions outside entries are ignored; the adapter is redrawn in either case.
        if (position >= 0 && position < entries.size()) {
            CheckableItem item = (CheckableItem) entries.get(position);
            item.checked = checked;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= entries.size())
            return;
        // Outside an action mode a tap returns the file's name, without its directory, in the
        // Filename extra and closes the screen.
        if (!inActionMode) {
        // プレファレンス選択画面からの処理
            Intent intent = new Intent();
            CheckableItem item = (CheckableItem) entries.get(position);
            intent.putExtra("Filename", item.file.getName());

            setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemid = menuItem.getItemId();
        switch (itemid) {
            case MENU_ID_REFRESH:
                refresh();
                break;
        }

        // The home (up) button behaves like back; every item is reported as handled by returning
        // true.
        if (itemid == android.R.id.home) {
            this.onBackPressed();
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns true only outside pick mode with at least one checked item, e.g. two checked
        // items give true and none gives false.
        inActionMode = true;
        if (pickMode)
            return false;
        int count = 0;
        for (int i = 0; i < entries.size(); i++) {
            CheckableItem item = (CheckableItem) entries.get(i);
            if (item.checked)
                count++;
        }
        if (count > 0)
            return true;
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on each resume keeps the list in step with files imported, deleted or created
        // while the screen was hidden.
        refresh();
    }
    public final void writeFile(File file, InputStream istream){
        FileOutputStream os = null;
        try {
            // ファイルへデータを保存するためのオブジェクトを生成
            os = new FileOutputStream( file,false);

            // 渡された InputStream からデータを読出し、
            // OutputStream に渡し続ける
            byte buf[] = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read reports no more data; the output was opened
            // with append set to false, so an existing file is overwritten.
            while ((len = istream.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            os.close();
            istream.close();
            Toast.makeText(this, getString(R.string.app_title) + "\n"
                            + "Save settings file Successful!",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // On failure both streams are closed only if the output file had been opened; any
            // error while closing is ignored and the failure message is shown.
            if (os != null) {
                try {
                    os.close();
                    istream.close();
                } catch (Exception ex){}
            }
            Toast.makeText(this,e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 設定ファイル一覧をリストにロードする
     */
    public final void loadFiles() {
        final ArrayList loaded = new ArrayList();
        // Fills a separate list on the calling worker thread and swaps it into entries in a posted
        // Runnable, so entries is changed on the UI thread rather than on the worker.
        String path = TrackLogger.getLogDirectory(this);
        File f = new File(path);
        // A missing directory gives an empty list, which still replaces the current entries.
        if (f.exists()) {
            File[] files = f.listFiles(new PrefFileFilter());
            // SignalComparator(2, this) sets the sort order, but each file is then inserted at the
            // front, so the list shows the reverse of that order, e.g. sorted a, b, c appear as c,
            // b, a.
            Arrays.sort(files, new SignalComparator(2, this));

            for (int i = 0; i < files.length; i++) {
                CheckableItem item = new CheckableItem();
                item.file = files[i];
                loaded.add(0, item);
            }
        }
        handler.post(new Runnable() {
            public void run() {
                entries.clear();
                entries.addAll(loaded);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 選択されたアイテムの削除
     */
    public final void deleteSelected() {
        int count = 0;
        // 選択されたファイルの削除
        for (int i = entries.size() - 1; i >= 0; i--) {
            // Walks from the end so that removing an item does not shift the positions still to be
            // visited.
            CheckableItem item = (CheckableItem) entries.get(i);
            if (item.checked) {
                File file2 = item.file;
                // Files that TrackLogger reports as open are skipped and stay checked and listed.
                if (!TrackLogger.isFileOpen(file2.getName())) {
                    // An item leaves the list when the delete succeeds or the file is already
                    // gone; a failed delete of an existing file keeps it listed.
                    if (file2.delete() || file2.exists() == false) {
                        entries.remove(item);
                        count++;
                    }
                }
            }
        }
        // The toast reports how many items were removed and is skipped when none were.
        if (count > 0) {
            Toast.makeText(this,
                    String.format(getString(R.string.deleted_message), count), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * 選択されたアイテムの共有
     */
    public final void shareSelected() {
        ArrayList<Uri> uris = new ArrayList<Uri>();

        for (int i = 0; i < entries.size(); i++) {
            CheckableItem item = (CheckableItem) entries.get(i);
            if (item.checked) {
                // Each checked file becomes a content URI through FileProvider, using the package
                // name plus .provider as authority, which has to match a provider the app
                // declares.
                uris.add(FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() +".provider",
                        item.file));
            }
        }

        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share setting files"));
    }

    /**
     * 設定ファイルの再読み込み
     */
    public final void refresh() {
        // Shows the spinner in place of the list until the load finishes.
        progressBar.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.GONE);
        // ファイルリストのロード
        Thread thread = new Thread(new Runnable() {
            public void run() {
                loadFiles();
                // Posted after loadFiles' own post, so it runs once entries hold the new files,
                // and only then restores the list.
                handler.post(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        listLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        thread.start();
    }
}

/*
 * Manages a list of mesh parameter descriptors read from SmdParaDesc.xml in the log directory,
 * falling back to built-in defaults when loading fails, and lets the user add or edit entries
 * through a dialog. In the action mode the user checks entries and taps Install, which queues a
 * download task and a conversion task for each checked entry and runs the queue on a new thread.
 * The queue reports back through the ExtendedTaskCallback methods, which update a modal progress
 * dialog, its bar and the list, and dismiss the dialog on completion or error.
 */
package jp.garmerix.jaltetor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ActionRunnable;

import androidx.appcompat.app.AppCompatActivity;

import app.ui2.ParamSaveListener;
import app.ui2.SemiDynaParamAdapter;

import app.layers.ExtendedTaskCallback;
import app.layers.BackgroundTask;
import app.layers.ConversionTask;
import app.layers.DownloadTask;
import app.layers.MeshDescriptor;
import app.layers.MeshDescriptorList;
import app.layers.MeshTileManager;
import app.layers.TaskQueue;

import app.config.TrackLogger;

import jp.garmerix.jaltetor.madoca.R;

import androidx.appcompat.app.ActionBar;

public class SemiDynaParaListActivity extends AppCompatActivity
        implements AbsListView.MultiChoiceModeListener,
        AdapterView.OnItemClickListener, ExtendedTaskCallback {

    /**
     * Shared with the adapter in onCreate; the checked flags set during the action mode live on
     * its MeshDescriptor items.
     */
    public final MeshDescriptorList params = new MeshDescriptorList(0);
    public ListView paramList;
    public SemiDynaParamAdapter adapter;
    /**
     * Points to the bar inside the install dialog once an install starts; until then it is null
     * and onProgress does nothing.
     */
    public ProgressBar progressBar = null;
    public AlertDialog progressDialog;

    @Override
    public void onComplete() {
        try {
            progressDialog.dismiss();
            // Clears the static MeshTileManager.instance after a successful install; a failure in
            // this block is swallowed, so the list still redraws and the runnable is still posted.
            MeshTileManager.instance = null;
            Toast.makeText(this, "Installing data(s) success", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            //
        }
        adapter.notifyDataSetChanged();
        Handler mHandler = new Handler();
        // Posts ActionRunnable with code 16 and this activity to a new Handler.
        mHandler.post(new ActionRunnable(16, this));
    }

    @Override
    public void onProgress(long total, long current) {
        if(progressBar != null){
            // Both values are scaled down by 1000 to fit an int bar, e.g. total 5000000 and
            // current 2500000 give max 5000 and progress 2500.
            progressBar.setMax( (int)(total/ 1000));
            progressBar.setProgress( (int)(current /1000));
        }
    }

    @Override
    public void onError(String msg) {
        try {
            progressDialog.dismiss();
            Toast.makeText(this, "Error!!!, Installing error occurred\n" + msg, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            //
        }
        adapter.notifyDataSetChanged();
        // forceRefresh goes back to false; it was set to true when the install began.
        adapter.forceRefresh = false;
    }

    @Override
    public void onTaskMessage(BackgroundTask task, String name) {
        adapter.notifyDataSetChanged();
        // A conversion task titles the dialog as installing, any other task as downloading.
        if(task instanceof ConversionTask){
            progressDialog.setTitle("Installing "+name+".\n Please wait...");
        }
        else{
            progressDialog.setTitle("Downloading "+name+".\n Please wait...");
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only the Install item, ID 10, is handled, and the method returns false for every item.
        if (item.getItemId() == 10) {
            int c = 0;
            LayoutInflater li = LayoutInflater.from(this);
            final View layout = li.inflate(R.layout.progress_dialog_horiz, null,
                    false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
            builder.setTitle("Downloading semi dyna data.\n Please wait...");
            builder.setView(layout).setCancelable(false);
            progressBar = layout.findViewById(R.id.progressBar2);

            TaskQueue queue = new TaskQueue();
            adapter.forceRefresh = true;
            // Each checked entry adds two tasks: a download of the zip named by the
            // PREF_SEMIDYNA_URL base, its zipName and .zip, and a conversion into the entry's own
            // file path.
            for (int i = 0; i < params.size(); i++) {
                MeshDescriptor d = (MeshDescriptor) params.get(i);
                if (d.isChecked()) {
                    String url = PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_SEMIDYNA_URL", "https://www.gsi.go.jp/common/")+d.zipName+".zip";
                    // Every download writes to the same semiDyna.zip in the log directory, and the
                    // conversion added right after it reads that path, so each pair relies on the
                    // queue keeping the order of addTask.
                    String fileFullPath  = TrackLogger.getLogDirectory(this) + "semiDyna.zip";
                    BackgroundTask task = new DownloadTask(url, fileFullPath, this);
                    queue.addTask(task, d.zipName);
                    fileFullPath  = TrackLogger.getLogDirectory(this) + "semiDyna.zip";
                    String outputFile = d.getFilePath(SemiDynaParaListActivity.this);
                    ConversionTask conversion = new ConversionTask();
                    conversion.inputPath = fileFullPath;
                    conversion.outputPath = outputFile;
                    conversion.callback = this;
                    queue.addTask(conversion, Integer.toString(d.year)+" Prameter data");
                    c++;
                }
            }
            // c counts the queued entries; with none checked no dialog or thread is started, only
            // a toast.
            if (c > 0) {
                progressDialog = builder.create();
                progressDialog.show();
                queue.listener = this;
                // The queue runs on its own thread and reports to this activity, which is both its
                // listener and the download tasks' callback.
                new Thread(queue).start();
            }
            else{
                Toast.makeText(this,"No install target !", Toast.LENGTH_SHORT).show();
            }
            // The action mode ends whether or not anything was queued.
            mode.finish();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_semidyna_para_list);

        paramList = findViewById(R.id.params);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        try {
            String path = TrackLogger.getLogDirectory(this) + "SmdParaDesc.xml";
            params.clear();
            // An exception from loadXml falls back to loadDefaults.
            if (!path.equals("")) {
                params.loadXml(path);
            }
        } catch (Exception ex) {
            params.loadDefaults();
        }

        adapter = new SemiDynaParamAdapter();
        // Checkboxes stay hidden until an action mode starts.
        adapter.showCheckBox = false;
        adapter.forceRefresh = false;
        adapter.context = this;
        adapter.params = params;
        final LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter.inflater = inflater;
        paramList.setAdapter(adapter);

        paramList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        paramList.setMultiChoiceModeListener(this);
        paramList.setOnItemClickListener(this);
    }

    /**
     * Starts each selection empty by unchecking every entry, shows the checkboxes, and adds the
     * Install item whose ID 10 onActionItemClicked handles.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // 選択をクリア
        for (int i = 0; i < params.size(); i++) {
            MeshDescriptor d = (MeshDescriptor) params.get(i);
            d.setChecked(false);
        }
        adapter.showCheckBox = true;

        // インストールメニューを追加
        MenuItem menuItem = menu.add(Menu.NONE, 10, 1, "Install");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Options IDs 1 (add), 2 (reset), 502 (web page) and 503 (help) are handled in
        // onOptionsItemSelected.
        MenuItem menuitem = menu.add(Menu.NONE, 1, 1001, "Add");
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuitem.setIcon(android.R.drawable.ic_menu_add);
        menuitem = menu.add(Menu.NONE, 2, 1001, R.string.reset_pref);
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menuitem = menu.add(Menu.NONE, 502, 1001, R.string.show_chiriin_web);
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menuitem = menu.add(Menu.NONE, 503, 2001, R.string.show_smd_help);
        menuitem.setIcon(R.drawable.ic_help);
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        adapter.showCheckBox = false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                          boolean checked) {
        if (position >= 0 && position < params.size()) {
            MeshDescriptor d = (MeshDescriptor) params.get(position);
            d.setChecked(checked);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (position < 0 || position >= params.size())
            return;
        MeshDescriptor d = (MeshDescriptor) params.get(position);
        showParamDialog(d);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemid = menuItem.getItemId();
        switch (itemid) {
            case 1:
                // A null descriptor opens the dialog in add mode.
                showParamDialog(null);
                break;
            case 2:
                // 設定を初期値に戻す
                params.loadDefaults();
                // The defaults are saved at once; a failed save gives no message, and the list
                // redraws either way.
                try {
                    params.saveXml(this);
                    Toast.makeText(this, "Successfully returned to the default.", Toast.LENGTH_LONG)
                            .show();
                } catch (Exception ignored) {
                    //
                }
                adapter.notifyDataSetChanged();
                break;
            case 502:
                // A failure to open the page, such as no app handling ACTION_VIEW, is ignored.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.gsi.go.jp/sokuchikijun/semidyna.html#file"));
                    startActivity(intent);
                }catch (Exception ignored) {
                    //
                }
                break;
            case 503:
                // ヘルプ表示
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://blog.example/entry/semi_dyna#%E3%83%91%E3%83%A9%E3%83%A1%E3%83%BC%E3%82%BF%E3%83%95%E3%82%A1%E3%82%A4%E3%83%AB%E3%81%AE%E6%96%B0%E8%A6%8F%E3%82%A4%E3%83%B3%E3%82%B9%E3%83%88%E3%83%BC%E3%83%AB"));
                    startActivity(intent);
                } catch (Exception ignored) {
                    //
                }
                break;
            default:
                break;
        }
        // Up acts as back, and every item is reported as handled.
        if (itemid == android.R.id.home) {
            this.onBackPressed();
        }

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    public final void showParamDialog(MeshDescriptor d) {
        LayoutInflater li = LayoutInflater.from(this);
        final View layout = li.inflate(R.layout.semi_dyna_add_dialog,
                null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
        builder.setView(layout);
        // One dialog serves both add (d is null) and edit; ParamSaveListener receives this
        // activity, d and the three fields, and Cancel does nothing.
        if (d == null) {
            builder.setTitle("Add item");
        } else {
            builder.setTitle("Edit item");
        }
        builder.setMessage(R.string.dialog_add_semidyna_msg);
        EditText edtFilePath = (EditText) layout.findViewById(R.id.edtZipName);
        EditText edtVerName = (EditText) layout.findViewById(R.id.edtVer);
        EditText edtYearName = (EditText) layout.findViewById(R.id.edtYear);
        // The year field is shown but cannot be edited; it is filled from the entry or derived
        // below.
        edtYearName.setEnabled(false);
        if (d != null) {
            edtFilePath.setText(d.zipName);
            edtYearName.setText(Integer.toString(d.year));
            edtVerName.setText(d.version);
        } else {
            // A new item's year defaults to the last entry's year plus one, e.g. 2023 gives 2024.
            // The year is left empty when the list holds no entries.
            if (params.size() > 0) {
                MeshDescriptor last = (MeshDescriptor) params.get(params.size() - 1);
                edtYearName.setText(Integer.toString(last.year + 1));
            }
            // New entries start at version 1.0.0.
            edtVerName.setText("1.0.0");
        }
        builder.setPositiveButton("OK", new ParamSaveListener(this, d, edtFilePath,edtYearName, edtVerName));
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}

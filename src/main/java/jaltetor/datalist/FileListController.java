/*
 * A card tab whose contents arrive asynchronously from the receiver. onResume makes this tab the
 * static current one and calls startListing, which resets the counters and schedules a
 * ScheduledTask 100 ms later and then every five seconds. onPause cancels that timer and removes
 * the kind 9 Dispatcher from the service's LiveData, so a paused tab stops reacting. Download and
 * delete both go through confirmation dialogs: download leaves the file name in preferences for
 * the service, and delete is handed to DialogClickListener.
 */
package jaltetor.datalist;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.view.ActionMode;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Timer;

import app.files.CheckableItem;
import app.ui.Dispatcher;
import app.ui2.DialogClickListener;
import app.ui2.FileListAdapter;
import app.ui2.ScheduledTask;
import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.SDFileActivity;
import jp.garmerix.jaltetor.madoca.R;

/**
 * One tab of the receiver SD-card screen (sortMode 1: NMEA logs, 2: UBX logs). The list comes from
 * the receiver through the service: a ScheduledTask starts the listing once the service is bound
 * (ActionRunnable kind 23), and Dispatcher kind 9 turns the service's SD events into rows, deletions and the
 * download progress. A tap downloads the file to the phone, a long tap deletes it on the card.
 * SD tasks sent to the service (command 33554432): 0 list, 1 download, 2 delete, 8 missing blocks.
 */
public final class FileListController extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Comparator<CheckableItem> {
    /**
     * Static, so one action mode and one current tab are shared by all tabs; this class replaces
     * current but never clears it.
     */
    public static ActionMode actionMode;
    public static FileListController current;

    public SDFileActivity activity;
    /**
     * Bound to the looper of the thread that creates the fragment; anything posted through it runs
     * there.
     */
    public final Handler handler = new Handler();
    public final ArrayList<CheckableItem> items = new ArrayList<>();
    public FileListAdapter adapter;
    public Dispatcher dispatcher;
    public View progressView;
    public LinearLayout listLayout;
    public TextView statusText;
    public AlertDialog progressDialog;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * startListing resets lastSize, pollCount and taskId; SdTaskStarter also zeroes lastSize and
     * bumps pollCount before each send.
     */
    public int lastSize;
    /**
     * Stays 1 unless onCreate reads a section_number argument, so a fragment without arguments
     * acts as the NMEA tab.
     */
    public int sortMode = 1;
    public Timer timer;
    public int pollCount;
    public int taskId;

    public static void showMessage(FileListController controller, String message) {
        new AlertDialog.Builder(controller.getContext()).setMessage(message).setPositiveButton("OK", null).show();
    }

    /** Lists the card again (after a delete). */
    public static void refresh() {
        // Does nothing when no tab has resumed yet.
        if (current != null) {
            current.startListing();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sortMode = getArguments().getInt("section_number", 1);
        }
        // The cast means this fragment can only be hosted by SDFileActivity.
        activity = (SDFileActivity) getActivity();
        // One Dispatcher per fragment, reused across resume and pause cycles.
        dispatcher = new Dispatcher(9, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_data, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.lstLog);
        listLayout = (LinearLayout) rootView.findViewById(R.id.lylist);
        statusText = (TextView) rootView.findViewById(R.id.txtStaus);
        progressView = rootView.findViewById(R.id.progressBar);
        adapter = new FileListAdapter(activity, items);
        // Turns off the adapter's detail display for card rows.
        adapter.showDetails = false;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before listing, so refresh() acts on the tab now on screen.
        current = this;
        startListing();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling; without this the timer would keep running ScheduledTask for a hidden tab.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Checks both the service state and its LiveData, either of which may be null here.
        if (JalteTorLocationService.state != null && JalteTorLocationService.state.satelliteConfig.liveData != null) {
            JalteTorLocationService.state.satelliteConfig.liveData.removeObserver(dispatcher);
        }
    }

    /** Starts a fresh listing: the first tick waits for the service, later ticks repeat it. */
    public final void startListing() {
        lastSize = 0;
        pollCount = 0;
        taskId = 0;
        // Cancelling the old timer first keeps a single polling schedule per tab.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first run comes after 100 ms, then one every 5000 ms until the next startListing or
        // onPause cancels it.
        timer.schedule(new ScheduledTask(2, this), 100L, 5000L);
    }

    /**
     * A part of fewer than ten names ends the listing: the list is whole. (SD task 8 is the
     * download's request for missing blocks, which needs a running download.)
     */
    public final void loadMore() {
        // Has the same effect as refreshView: it hides the progress view and updates the file
        // count.
        refreshView();
    }

    public final void refreshView() {
        // These views are null until onCreateView has run, so events that arrive earlier change
        // nothing on screen.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
        }
        if (statusText != null) {
            // For example, 12 rows give '12 files'.
            statusText.setText(items.size() + " files");
        }
    }

    @Override
    public final int compare(CheckableItem a, CheckableItem b) {
        // Newest first: the names start with the date and time of the log.
        return b.file.getName().compareTo(a.file.getName());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The name is captured now, so later changes to the list do not alter which file this
        // dialog downloads.
        final String name = items.get(position).file.getName();
        new AlertDialog.Builder(getContext()).setTitle("Download").setMessage(name)
                .setPositiveButton("OK", (dialog, which) -> {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    // The file name goes through shared preferences under WORKER_TASK_SD_CMD;
                    // commit writes it synchronously, so it is stored before the command is sent.
                    edit.putString("WORKER_TASK_SD_CMD", name);
                    edit.commit();
                    JalteTorLocationService.sendCommand(33554432, 1);
                })
                .setNegativeButton("Cancel", null).show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        String name = items.get(position).file.getName();
        new AlertDialog.Builder(getContext()).setTitle(R.string.delete).setMessage(name)
                .setPositiveButton("OK", new DialogClickListener(this, 4, name))
                .setNegativeButton("Cancel", null).show();
        // Returning true consumes the long tap, so no ordinary click follows it.
        return true;
    }
}

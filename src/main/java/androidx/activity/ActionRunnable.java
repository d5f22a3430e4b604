/*
 * Bundles many small callbacks into one Runnable so each can be posted to a handler, a thread or a
 * LiveData observer as a single object. The int fixed at construction picks a branch of run, and
 * the Object is cast to the type that branch expects. Nothing checks the pairing beforehand, so a
 * kind given the wrong target fails with a ClassCastException only when it runs. Some kinds chain:
 * kind 15 reloads a list and posts kind 14, wrapping itself, for the UI refresh, and kind 23 waits
 * for the service connection before starting a listing thread. Every branch returns after its
 * work, so kinds never fall through.
 */
package androidx.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import android.graphics.drawable.Drawable;

import androidx.customview.widget.ViewDragHelper;
import androidx.lifecycle.MutableLiveData;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.PrefListActivity;
import jp.garmerix.jaltetor.SDFileActivity;
import jp.garmerix.jaltetor.SemiDynaParaListActivity;
import jp.garmerix.jaltetor.inspect.RecieverDiagnosticActivity;

import app.config.GpsSession;
import app.service.ServiceHelper;
import jaltetor.datalist.DataListFragment;
import jaltetor.datalist.FileListController;
import jaltetor.datalist.ListSectionHolder;
import app.diagnostic.DiagnosticBluetoothReceiver;
import app.store.BundleHolder;
import app.ui2.ActivityEventHandler;
import app.ui2.MainTask;
import app.ui2.ScheduledTask;
import app.files.CheckableItem;
import app.layers.DownloadTask;
import app.layers.TaskQueue;
import app.map.ProgressUpdateTask;
import app.map.ScrollLayoutHolder;
import app.map.SurveyDialogHolder;
import app.map.ViewUpdater;
import app.map.WaypointDialogController;
import app.map.WaypointSearchThread;
import app.ui.Dispatcher;

/**
 * Runnable that performs one of several small actions, selected by {@code action}, on the object {@code target}.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch of run; it is final, so one instance does the same thing every time it
     * runs.
     */
    public final int action;
    /**
     * The object the branch acts on; its required type depends on action, and for kinds 14 and 23
     * it is a wrapper whose own target holds the real object.
     */
    public final Object target;

    /**
     * No validation happens here: an unknown action or a mismatched target only shows when run is
     * called.
     */
    public ActionRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // Any value of action outside 0 to 28 falls to the default branch.
        switch (action) {
            // Messages are compared with TextUtils.equals, which accepts null, so an exception
            // without a message never matches and is rethrown.
            case 0: {
                try {
                    // The fallback of the back dispatcher: what Activity.onBackPressed does.
                    ((android.app.Activity) this.target).finishAfterTransition();
                    return;
                } catch (IllegalStateException e) {
                    // Only this exact message is ignored; any other IllegalStateException is
                    // rethrown.
                    if (TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw e;
                } catch (NullPointerException e) {
                    // Only this exact null-reference message is ignored; every other
                    // NullPointerException is rethrown.
                    if (TextUtils.equals(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        return;
                    }
                    throw e;
                }
            }
            case 1: {
                // jumpToCurrentState skips any running state animation so the drawable shows its
                // final look at once; invalidateSelf then asks its callback to redraw it.
                Drawable drawable = (Drawable) this.target;
                drawable.jumpToCurrentState();
                drawable.invalidateSelf();
                return;
            }
            case 2: {
                View view = (View) this.target;
                // Makes the view recompute its drawable state from its current pressed, focused
                // and similar flags.
                view.refreshDrawableState();
                return;
            }
            case 3: {
                ((Toolbar) this.target).showOverflowMenu();
                return;
            }
            case 4: {
                // One step of AutoScrollHelper's scroll animation. The real AutoScrollHelper posts
                // its own step and keeps the scroller private; nothing in the app posts kind 4.
                return;
            }
            // abort ends any drag or settle in progress on the helper.
            case 5: {
                ((ViewDragHelper) this.target).abort();
                return;
            }
            case 6: {
                // A posted value is delivered on the main thread (LiveData keeps its pending value
                // private, so the current value is set again).
                MutableLiveData liveData = (MutableLiveData) this.target;
                // setValue must run on the main thread and raises the LiveData version, so every
                // active observer is called again even though the value is the same object.
                liveData.setValue(liveData.getValue());
                return;
            }
            case 7: {
                ViewPager viewPager = (ViewPager) this.target;
                // The scroll has ended: lay the pages out again (ViewPager keeps its state private).
                viewPager.requestLayout();
                return;
            }
            case 8: {
                // BottomSheetBehavior's settling step: the real behavior posts its own and keeps
                // its drag helper private; nothing in the app posts kind 8.
                return;
            }
            case 9: {
                ((TextInputLayout) this.target).refreshEndIconDrawableState();
                return;
            }
            // target must be a ServiceHelper whose service field holds the running
            // JalteTorLocationService; shutdown is called on that instance directly.
            case 10: {
                String.format("%s startId = %d", new Object[]{
                        "Stop by ServiceModule", ((ServiceHelper) this.target).startId
                });
                ((JalteTorLocationService) ((ServiceHelper) this.target).service).shutdown();
                return;
            }
            case 11: {
                ((MainTask) this.target).activity.addPointPending = false;
                return;
            }
            case 12: {
                try {
                    // Request code 100 tags this screen's result in the activity's result
                    // callback. Any failure to start it, such as no handler for the action, is
                    // ignored.
                    Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                    ((ActivityEventHandler) this.target).activity.startActivityForResult(intent, 100);
                } catch (Exception exception) {
                }
                return;
            }
            case 13: {
                // The process ends here, so the return below is never reached.
                System.exit(0);
                return;
            }
            case 14: {
                // Here target is the ActionRunnable posted by case 15, whose own target is the activity.
                PrefListActivity prefListActivity = (PrefListActivity) ((ActionRunnable) this.target).target;
                // Every check mark is cleared before the adapter redraws, so the refreshed list
                // starts with nothing selected.
                for (int i = 0; i < prefListActivity.entries.size(); ++i) {
                    ((CheckableItem) prefListActivity.entries.get(i)).checked = false;
                }
                // 8 is View.GONE and 0 is View.VISIBLE.
                prefListActivity.progressBar.setVisibility(View.GONE);
                // The list is shown only now that entries is final; until this point the progress
                // bar stood in its place.
                prefListActivity.listLayout.setVisibility(View.VISIBLE);
                // notifyDataSetChanged rebinds the rows from the entries list that loadFiles
                // refilled in kind 15.
                prefListActivity.adapter.notifyDataSetChanged();
                return;
            }
            case 15: {
                // entries is cleared first so loadFiles fills an empty list rather than adding to
                // the old entries.
                PrefListActivity prefListActivity = (PrefListActivity) this.target;
                try {
                    // If clearing or loading throws, case 14 is never posted, so the list stays
                    // hidden behind the progress bar.
                    prefListActivity.entries.clear();
                    prefListActivity.loadFiles();
                    // The UI refresh is posted to the activity's handler rather than done on the
                    // thread that loaded the files.
                    prefListActivity.handler.post(new ActionRunnable(14, this));
                } catch (Exception e) {
                }
                return;
            }
            case 16: {
                ((SemiDynaParaListActivity) this.target).adapter.forceRefresh = false;
                return;
            }
            // The callback is told the download finished without checking any cancelled flag,
            // unlike kind 18.
            case 17: {
                ((DownloadTask) this.target).callback.onComplete();
                return;
            }
            case 18: {
                TaskQueue taskQueue = (TaskQueue) this.target;
                // A cancelled queue never reaches its callback.
                if (taskQueue.cancelled) return;
                taskQueue.callback.onComplete();
                return;
            }
            // Sends one fixed command through the service's static sendCommand, so this kind
            // ignores its target entirely.
            case 19: {
                JalteTorLocationService.sendCommand(512, 1);
                return;
            }
            case 20: {
                // The diagnostic activity is reached through the receiver object that posted this
                // kind.
                RecieverDiagnosticActivity recieverDiagnosticActivity = ((DiagnosticBluetoothReceiver) this.target).activity;
                // The flag is set before binding, so repeated runs bind only once. Flag 1 is
                // Context.BIND_AUTO_CREATE.
                if (recieverDiagnosticActivity.serviceBound) return;
                recieverDiagnosticActivity.serviceBound = true;
                recieverDiagnosticActivity.bindService(new Intent(recieverDiagnosticActivity, JalteTorLocationService.class), recieverDiagnosticActivity.serviceConnection, 1);
                return;
            }
            case 21: {
                try {
                    // Any failure to find or start the app's launch intent is caught and dropped.
                    PackageManager packageManager = ((GpsSession) this.target).service.context.getPackageManager();
                    packageManager.toString();
                    // startCommand is used as a package name; getLaunchIntentForPackage returns
                    // null when that package has no launcher entry.
                    Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(((GpsSession) this.target).service.navState.startCommand);
                    ((GpsSession) this.target).service.context.startActivity(launchIntentForPackage);
                } catch (Exception e) {
                    e.getMessage();
                }
                return;
            }
            case 22: {
                // Same refresh as kind 14, but for a DataListFragment reached through its
                // ListSectionHolder.
                DataListFragment dataListFragment = ((ListSectionHolder) this.target).fragment;
                for (int i = 0; i < dataListFragment.items.size(); ++i) {
                    ((CheckableItem) dataListFragment.items.get(i)).checked = false;
                }
                // Without a progress bar, only the visibility and status updates are skipped. The
                // adapter is still notified.
                if (dataListFragment.progressBar != null) {
                    dataListFragment.progressBar.setVisibility(View.GONE);
                    dataListFragment.listLayout.setVisibility(View.VISIBLE);
                    dataListFragment.updateStatus();
                }
                dataListFragment.adapter.notifyDataSetChanged();
                return;
            }
            case 23: {
                // Here target is a ScheduledTask and the controller is its own target, one level
                // down as in kind 14.
                FileListController fileListController = (FileListController) ((ScheduledTask) this.target).target;
                try {
                    View view = fileListController.progressView;
                    if (view != null) {
                        // The progress view is shown before the wait below, which can last as long
                        // as the service takes to connect.
                        view.setVisibility(View.VISIBLE);
                    }
                    // items is emptied before the wait, so the list holds nothing while the
                    // service is awaited.
                    fileListController.items.clear();
                    // Wait until the activity is connected to the service.
                    while (true) {
                        // Polls every 10 ms with no timeout and ignores interrupts, so this thread
                        // blocks until the service is set.
                        if (fileListController.activity.service != null) break;
                        try {
                            Thread.sleep(10L);
                        } catch (Exception exception) {
                        }
                    }
                    // satelliteConfig sits on the service's static state, so every caller
                    // registers on the same shared holder.
                    BundleHolder messageBundleEvent = JalteTorLocationService.state.satelliteConfig;
                    SDFileActivity sdFileActivity = fileListController.activity;
                    Dispatcher dispatcher = fileListController.dispatcher;
                    // The event holder is created on first use before the dispatcher is registered
                    // on it.
                    if (messageBundleEvent.liveData == null) {
                        messageBundleEvent.liveData = new androidx.lifecycle.MutableLiveData();
                    }
                    // observe ties the dispatcher to the activity's lifecycle, so it stops
                    // receiving values once the activity is destroyed.
                    messageBundleEvent.liveData.observe(sdFileActivity, dispatcher);
                    // Listing continues on a new thread so this one returns.
                    new Thread(new j1.SdTaskStarter(fileListController.taskId, 2, fileListController)).start();
                    return;
                } catch (Exception exception) {
                    return;
                }
            }
            // stopTone silences the panel's ToneGenerator without releasing it, so the generator
            // can play again later.
            case 24: {
                ((ViewUpdater) this.target).panel.toneGenerator.stopTone();
                return;
            }
            case 25: {
                // Keeps the visible content in place when the height of the layout above it changes.
                Dispatcher dispatcher = (Dispatcher) this.target;
                // Heights are summed top to bottom: header, then host, then mount point, giving
                // the total height of the three layouts.
                int headerHeight = ((ScrollLayoutHolder) dispatcher.target).localAddrLayout.getMeasuredHeight();
                int middleBottom = headerHeight + ((ScrollLayoutHolder) dispatcher.target).hostLayout.getMeasuredHeight();
                int contentHeight = middleBottom + ((ScrollLayoutHolder) dispatcher.target).mountPointLayout.getMeasuredHeight();
                // getScrollY is the current offset of the scroll view's content, compared below
                // with the bottom of the three layouts.
                int scrollY = ((ScrollLayoutHolder) dispatcher.target).scrollView.getScrollY();
                // Adjust only when a previous height is known (0 means first pass), the height has
                // changed, and the condition shows the change lies above the visible area. For
                // example, lastHeight 300, new height 350 and scrollY 1000 scroll to 1050.
                if (((ScrollLayoutHolder) dispatcher.target).lastHeight != 0
                        && contentHeight != ((ScrollLayoutHolder) dispatcher.target).lastHeight
                        && contentHeight + ((ScrollLayoutHolder) dispatcher.target).mountPointLayout.getTop() < scrollY) {
                    ((ScrollLayoutHolder) dispatcher.target).scrollView.scrollTo(0, scrollY + contentHeight - ((ScrollLayoutHolder) dispatcher.target).lastHeight);
                }
                ((ScrollLayoutHolder) dispatcher.target).lastHeight = contentHeight;
                return;
            }
            case 26: {
                ProgressUpdateTask progressUpdateTask = (ProgressUpdateTask) this.target;
                try {
                    // Progress grows by 1 per run. Once it would pass the maximum, the timer is
                    // cancelled and the bar turns indeterminate. Exceptions are ignored.
                    int progress = 1 + progressUpdateTask.progressBar.getProgress();
                    if (progress <= progressUpdateTask.progressBar.getMax()) {
                        progressUpdateTask.progressBar.setProgress(progress);
                        return;
                    }
                    // The timer belongs to the owner's dialog and may be absent, hence the null
                    // check; cancel stops further ticks of this kind.
                    if (progressUpdateTask.owner.dialog.progressTimer != null) {
                        progressUpdateTask.owner.dialog.progressTimer.cancel();
                    }
                    progressUpdateTask.progressBar.setIndeterminate(true);
                    // The bar stops counting and the message switches to the antenna position
                    // wait.
                    progressUpdateTask.owner.dialog.messageView.setText("Waiting for RTCM 1005 Antenna position 15 seconds...");
                } catch (Exception e) {
                }
                return;
            }
            case 27: {
                SurveyDialogHolder surveyDialogHolder = (SurveyDialogHolder) this.target;
                // Stage is raised before it is shown. Reaching exactly 55 dismisses the dialog,
                // and any other value reschedules after 1000 ms.
                surveyDialogHolder.messageView.setText(surveyDialogHolder.lastMessage + " " + ++surveyDialogHolder.stage);
                if (surveyDialogHolder.stage == 55) {
                    surveyDialogHolder.dismiss();
                    return;
                }
                // dismissTask is reposted after one second; only a stage of exactly 55 stops it,
                // so a stage already past 55 keeps counting.
                surveyDialogHolder.handler.postDelayed(surveyDialogHolder.dismissTask, 1000L);
                return;
            }
            case 28: {
                // The search thread's found, foundName and pointIndex are its results, read here
                // after it finished.
                WaypointSearchThread waypointSearchThread = (WaypointSearchThread) this.target;
                WaypointDialogController waypointDialogController = waypointSearchThread.state;
                boolean found = waypointSearchThread.found;
                String foundName = waypointSearchThread.foundName;
                int pointIndex = waypointSearchThread.pointIndex;
                // The inputs are re-enabled and the progress hidden whatever the outcome. The
                // fields are filled only when a waypoint was found.
                waypointDialogController.nameEdit.setEnabled(true);
                waypointDialogController.positiveButton.setEnabled(true);
                waypointDialogController.negativeButton.setEnabled(true);
                waypointDialogController.icon.setVisibility(View.VISIBLE);
                waypointDialogController.progressBar.setVisibility(View.GONE);
                if (!found) return;
                waypointDialogController.nameEdit.setText(foundName);
                // pointIndex is shown as a plain decimal number, for example 7 as "7".
                waypointDialogController.numberEdit.setText(Integer.toString(pointIndex));
                // Focus moves to the name field once it holds the found name.
                waypointDialogController.nameEdit.requestFocus();
                return;
            }
            // Every unmatched kind lands here and needs a BleScanner target: scan is called with
            // false, the name list adapter is redrawn, and the onFound Runnable runs on this same
            // thread.
            default: {
                com.google.android.material.datepicker.BleScanner holder = (com.google.android.material.datepicker.BleScanner) this.target;
                holder.scan(false);
                ((ArrayAdapter) holder.nameAdapter).notifyDataSetChanged();
                ((Runnable) holder.onFound).run();
                return;
            }
        }
    }
}

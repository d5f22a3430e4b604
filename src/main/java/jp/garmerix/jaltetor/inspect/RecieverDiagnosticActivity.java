/*
 * Drives a receiver inspection screen: the operator picks a receiver type, an inspection type and
 * a device number, enters an employee number, a serial and check boxes, then presses Start. The
 * start path checks those inputs, resets the shared InspectState and counters, loads an XML test
 * setting chosen by the state's level, starts Bluetooth discovery and posts pollTask on uiHandler.
 * lockAndBond takes a discovered device, asks the inspection server through the SocketClient in
 * lockClient to lock its MAC address, saves it as the paired receiver, and then either requests
 * pairing or binds JalteTorLocationService. Stopping posts stopDiscoveryTask and a delayed
 * DiagnosticTask, and unlockAndUnbond releases the server lock and removes the bond. The public
 * fields and the static helpers that take the activity as an argument are the state that the task,
 * listener and receiver objects constructed with this activity work on.
 */
package jp.garmerix.jaltetor.inspect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import settingsfile.DeviceNameUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Dispatcher;

import app.ui2.ServiceConnectionHandler;

import app.ui3.DelayedGattTask;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.PrefActivity;
import jp.garmerix.jaltetor.madoca.R;

import app.diagnostic.InspectState;
import app.diagnostic.ItemSelectListener;
import app.diagnostic.DiagnosticTask;
import app.diagnostic.DiagnosticSpinnerListener;
import app.diagnostic.DiagnosticBluetoothReceiver;

import app.diagnostic.SocketClient;
import app.diagnostic.InspectListener;

import androidx.appcompat.app.ActionBar;
import util.NumberParser;

import discovery.DiffListener;

/**
 * Screen and run state are kept in public fields so that the helper objects built with this
 * activity (tasks, listeners, receivers, the service connection) can read and change them.
 */
public class RecieverDiagnosticActivity extends AppCompatActivity {
    /**
     * Set to 0 in the static initializer at the end of the class.
     */
    public static final int DEFAULT_FLAG;
    public final int baseMode = 1;
    /**
     * 受信機種類スピナー
     */
    public Spinner receiverSpinner;
    public Spinner diagTypeSpinner;
    public Spinner deviceNumSpinner;

    /**
     * 開始・停止ボタン
     */
    public Button startButton;

    /*
     * ステータス表示用 TextView
     *
     */
    public TextView statusText;

    public EditText employeeNumEdit;
    public EditText serialEdit;
    public CheckBox ledCheck;
    public CheckBox lendsCheck;
    public CheckBox labelCheck;
    public CheckBox visualCheck;
    public CheckBox pottingCheck;

    /**
     * レシーバ設定項目 表示用 TextView
     */
    public TextView sdText;
    public TextView gnssFwText;
    public TextView hostFwText;
    public TextView fixModeText;
    public TextView satellitesText;
    public TextView signalsText;
    public TextView cnoText;
    public TextView dmpText;
    public TextView clasText;
    public TextView ntripText;
    public TextView mbText;
    public TextView bluetoothText;
    public TextView labelText;
    public TextView visualText;
    public TextView pottingText;

    /**
     * 受信レート表示用グラフ
     */
    public MsgGraph rateGraph;

    /**
     * 自動スクロール用スクロールビュー
     */
    public ScrollView scrollView;

    /**
     * setStatus appends this to any "Inspecting ..." text, and each start resets it to 0.
     */
    public int dotCount = 0;

    /**
     * タイマー処理用ハンドラ
     */
    public final Handler uiHandler = new Handler();

    /**
     * 進捗確認タスク
     */
    public final DiagnosticTask pollTask = new DiagnosticTask(this, 2);

    /**
     * 検査状態
     */
    public InspectState state;

    /**
     * スキャン管理クラス
     */
    public final DiffListener discoveryState = new DiffListener(1);

    /**
     * Run directly rather than posted, from onBackPressed and from resetStartButton when
     * stopAction is true.
     */
    public final DiagnosticTask stopTask = new DiagnosticTask(this, 4);

    /**
     * MACアドレスをロックしたBluetoothデバイス
     */
    public BluetoothDevice lockedDevice = null;
    /**
     * MACアドレスロックを申請するクライアント
     */
    public final Dispatcher lockClient = new Dispatcher(8);

    /**
     * Device for which lockAndBond requested createBond. While it is non-null, lockAndBond does
     * not request a second pairing. restartDiscovery with reset and unlockAndUnbond clear it.
     */
    public BluetoothDevice bondingDevice = null;
    /**
     * True from the createBond request until a start, restartDiscovery with reset, or
     * unlockAndUnbond clears it.
     */
    public boolean bondPending = false;

    /**
     * Registered in onCreate for BOND_STATE_CHANGED broadcasts and unregistered in onDestroy.
     */
    public final DiagnosticBluetoothReceiver bondReceiver = new DiagnosticBluetoothReceiver(this, 0);

    /**
     * Each start clears this, and no other method in this class sets it.
     */
    public boolean pendingSetup = false;
    // Set while a found device is being locked and paired, so other FOUND events are ignored.
    public boolean connecting = false;
    // Discovery rounds of this run, shown while discovering.
    public int discoveryCount = 0;

    /**
     * Registered for device FOUND broadcasts, which arrive while a discovery started by
     * onStartButtonClick or restartDiscovery is on.
     */
    public final DiagnosticBluetoothReceiver foundReceiver = new DiagnosticBluetoothReceiver(this, 1);

    public Intent serviceIntent;

    /**
     * Set to true before bindService in lockAndBond so that later matching devices do not bind
     * again. onStop unbinds the service and clears it.
     */
    public boolean serviceBound = false;
    public JalteTorLocationService locationService = null;
    public final InspectListener tickTask = new InspectListener(this, 0);

    /**
     * Passed to bindService in lockAndBond and to unbindService in onStop.
     */
    public final ServiceConnectionHandler serviceConnection = new ServiceConnectionHandler(this, 2);

    public boolean wasConnected = false;

    /**
     * エラー表示後にステータス表示を固定するフラグ
     */
    public boolean statusLocked = false;

    public AlertDialog errorDialog = null;

    public boolean stopRequested = false;

    public final InspectListener retryTask = new InspectListener(this, 1);

    /**
     * Zeroed on each start, together with startTime, lastIndex, progressCount and errorCount.
     */
    public int timeoutCount = 0;
    public long startTime = 0;
    public final InspectListener checkTask = new InspectListener(this, 2);
    public final InspectListener statusTask = new InspectListener(this, 3);
    public final InspectListener lockTask = new InspectListener(this, 4);
    public final InspectListener unlockTask = new InspectListener(this, 5);
    public int lastIndex;
    public int progressCount;
    public int errorCount = 0;
    public final InspectListener timeoutTask = new InspectListener(this, 6);
    public final InspectListener resultTask = new InspectListener(this, 7);

    public final InspectListener readyTask = new InspectListener(this, 8);

    public final InspectListener finishTask = new InspectListener(this, 9);

    public final InspectListener registerTask = new InspectListener(this, 10);
    /**
     * Posted on the stop path of onStartButtonClick, ahead of the direct cancelDiscovery call.
     */
    public final DiagnosticTask stopDiscoveryTask = new DiagnosticTask(this, 0);
    public final DiagnosticTask cancelTask = new DiagnosticTask(this, 1);

    /**
     * Brings the start button back to its idle state by simulating a press when a run is shown as
     * active, and can also run stopTask.
     */
    public static void resetStartButton(RecieverDiagnosticActivity activity, final boolean stopAction) {
        final Button button = (Button) activity.findViewById(R.id.start_button);
        // pollTask is removed first so that no polling tick runs while the run is being toggled.
        activity.uiHandler.removeCallbacks(activity.pollTask);
        // Any text other than "Start" means a run is on or stopping. onStartButtonClick then takes
        // its start or stop branch according to discoveryState.running, not according to this
        // text.
        if (!button.getText().equals("Start")) {
            activity.onStartButtonClick(button);

            // stopTask runs synchronously after the simulated click, and only when the caller asks
            // for it.
            if (stopAction) {
                activity.stopTask.run();
            }
        }
    }

    /**
     * Returns false when the device name does not match the selected receiver or the stage has no
     * lock action. Throws after showing a red status when the server refuses the lock. Otherwise
     * it records the device as the paired receiver, stops discovery, and either requests pairing
     * or binds the location service, then returns true.
     */
    public static boolean lockAndBond(RecieverDiagnosticActivity activity, BluetoothDevice device) throws Exception {
        boolean handled = false;
        // Matching is by substring. With a selected item "ABC", names containing "ABC0" or "ABC_"
        // match, so "ABC_12" is taken and "ABC1" is not.
        String shortDeviceName = (String) activity.receiverSpinner.getSelectedItem() + "0";
        String longDeviceName = (String) activity.receiverSpinner.getSelectedItem() + "_";
        if (device.getName().indexOf(shortDeviceName) >= 0 || device.getName().indexOf(longDeviceName) >= 0) {
            boolean cancelAction = false;
            int actionType = -1;
            // The stage picks the server command: 0 sends 1, 1 sends 2 and 2 sends 7. Stage 5 maps
            // to 6, which skips the lock. Any other stage leaves -1.
            switch (activity.state.stage) {
                case 0:
                    actionType = 1;
                    break;
                case 1:
                    actionType = 2;
                    break;
                case 2:
                    actionType = 7;
                    break;
                case 5:
                    actionType = 6;
                    break;
            }
            // Stage 5 bypasses the lock block, so cancelAction stays false and the device goes
            // straight to pairing.
            if (actionType != 6) {
                cancelAction = false;
                if (actionType >= 0) {
                    activity.setStatusText("Lock Mac Address ...");
                    String addrStr = device.getAddress();
                    SocketClient client = (SocketClient) activity.lockClient.target;
                    boolean result = false;
                    // When sendCommand returns false, no response is parsed and the client's
                    // errorMessage is used as the client left it.
                    if (client.sendCommand(actionType, addrStr)) {
                        String resp = client.response;
                        if (resp.indexOf("result=1") >= 0) {
                            result = true;
                        }
                        // The specific negative codes are tested before the generic "result=-"
                        // check, because that check would match any of them.
                        if (resp.indexOf("result=-7") >= 0) {
                            client.errorMessage = "Already locked";
                        } else if (resp.indexOf("result=-2") >= 0 || resp.indexOf("result=-3") >= 0) {
                            client.errorMessage = "Already package TEST finished";
                        } else if (resp.indexOf("result=-4") >= 0) {
                            client.errorMessage = "Already receiver TEST finished";
                        } else if (resp.indexOf("result=-5") >= 0) {
                            client.errorMessage = "Not yet receiver TEST finished";
                        } else if (resp.indexOf("result=-6") >= 0) {
                            client.errorMessage = "The interval between two tests is short";
                        } else if (resp.indexOf("result=-") >= 0) {
                            client.errorMessage = "Not match status";
                        }
                    } else {
                        result = false;
                    }
                    // cancelAction holds the lock result until the XOR below inverts it.
                    cancelAction = result;
                    if (!result) {
                        String errorMessage = client.errorMessage;
                        // An empty message is replaced with a generic text so that both the status
                        // and the exception carry a reason.
                        if (errorMessage.equals("")) {
                            errorMessage = "Status lock error";
                        }
                        // A red setStatus also sets statusLocked, so this message stays on screen
                        // over later plain updates.
                        activity.setStatus(Color.RED, errorMessage + " " + device.getAddress());
                        // Thrown before lockedDevice is assigned, so a refused device is never
                        // recorded as locked.
                        throw new Exception(errorMessage);
                    }
                    activity.lockedDevice = device;
                    activity.setStatusText("Lock access success");
                }
                // After the XOR, a successful lock gives false and the method continues.
                // actionType -1 gives true, so stages without an action return false below.
                cancelAction = cancelAction ^ true;
            }
            if (cancelAction) {
                return handled;
            }
            // The device is saved as a classic (non-BLE) paired receiver. commit writes
            // synchronously before storeReceiverType runs.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplication()).edit();
            editor.putString("BluetoothPairedName", device.getName());
            editor.putString("BluetoothPairedAddress", device.getAddress());
            editor.putBoolean("BluetoothPairedIsBLE", false);
            editor.commit();
            PrefActivity.storeReceiverType(activity.getApplication());
            activity.lockedDevice = device;
            // Discovery is cancelled once a device is claimed, and discovering is cleared to
            // match.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.cancelDiscovery();
            activity.discoveryState.discovering = false;
            BluetoothDevice newDevice = bluetoothAdapter.getRemoteDevice(device.getAddress());
            // BOND_NONE (10) with no pairing in flight starts createBond, whose BOND_STATE_CHANGED
            // broadcast goes to bondReceiver. Otherwise the service is bound once with
            // BIND_AUTO_CREATE (1).
            if (newDevice.getBondState() == 10 && activity.bondingDevice == null) {
                activity.setStatusText("Req piaring");
                activity.bondingDevice = device;
                activity.bondPending = true;
                newDevice.createBond();
            } else if (!activity.serviceBound) {
                activity.serviceBound = true;
                activity.bindService(new Intent(activity, JalteTorLocationService.class), activity.serviceConnection, 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts Bluetooth discovery again after a failed or cancelled pairing, while the run is on.
     * With reset the pairing state is cleared so the next found device can be tried.
     */
    public static void restartDiscovery(RecieverDiagnosticActivity activity, boolean reset) {
        // reset clears the pairing state even when the adapter is missing or the run has stopped.
        if (reset) {
            activity.connecting = false;
            activity.bondingDevice = null;
            activity.bondPending = false;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !activity.discoveryState.running) return;
        // Any current scan is cancelled first so that startDiscovery begins a fresh round.
        // discovering records whether that start succeeded.
        adapter.cancelDiscovery();
        activity.discoveryCount++;
        activity.discoveryState.discovering = adapter.startDiscovery();
    }

    /**
     * A yellow dash marks a value not yet checked, and each start resets the result views this
     * way.
     */
    public static void setDefaultText(TextView view) {
        view.setTextColor(Color.YELLOW);
        view.setText("-");
    }

    /**
     * Green with an "OK " prefix: setOkText(v, "12") shows "OK 12".
     */
    public static void setOkText(TextView view, String text) {
        view.setTextColor(Color.GREEN);
        view.setText("OK " + text);
    }

    /**
     * Errors use the same yellow as the default text and are shown without a prefix.
     */
    public static void setErrorText(TextView view, String text) {
        view.setTextColor(Color.YELLOW);
        view.setText(text);
    }

    @Override
    public final void onBackPressed() {
        // The stop task runs after super.onBackPressed, and only while a run is on.
        super.onBackPressed();
        if (this.discoveryState.running) {
            this.stopTask.run();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reciever_diagnostic);
        View drListView = findViewById(R.id.lyDMP);
        View sdView = findViewById(R.id.lySD);
        View mbView = findViewById(R.id.lyMB);
        View ntripView = findViewById(R.id.lyNtrip);
        View clasView = findViewById(R.id.lyCLAS);
        View finView = findViewById(R.id.lyFin);
        View lyReceiver = findViewById(R.id.lyReceiver);
        View lyRegister = findViewById(R.id.lyRegister);

        this.rateGraph = (MsgGraph) findViewById(R.id.mgrRate);

        this.receiverSpinner = (Spinner) findViewById(R.id.spnReceiverName);
        this.diagTypeSpinner = (Spinner) findViewById(R.id.spnDiagType);
        View lySerial = findViewById(R.id.lySerial);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter(this, R.layout.spinner_dropdown_item);
        spinnerArrayAdapter.addAll(getResources().getStringArray(R.array.diagReceivers));
        this.receiverSpinner.setAdapter(spinnerArrayAdapter);
        this.receiverSpinner.setOnItemSelectedListener(new ItemSelectListener(this, drListView, sdView, mbView, ntripView, clasView, 0));
        spinnerArrayAdapter = new ArrayAdapter(this, R.layout.spinner_dropdown_item);

        spinnerArrayAdapter.addAll(getResources().getStringArray(R.array.diagType));
        this.diagTypeSpinner.setAdapter(spinnerArrayAdapter);
        this.diagTypeSpinner.setOnItemSelectedListener(new DiagnosticSpinnerListener(this, lyReceiver, lyRegister, lySerial, finView, clasView, sdView, 0));

        this.deviceNumSpinner = (Spinner) findViewById(R.id.spnDevNum);
        spinnerArrayAdapter = new ArrayAdapter(this, R.layout.spinner_dropdown_item);
        // Device numbers 1 to 5 feed the Wi-Fi address written at start. The spinner is disabled
        // for the user, and its selection comes from the saved preference.
        spinnerArrayAdapter.addAll(new String[]{"1", "2", "3", "4", "5"});
        this.deviceNumSpinner.setAdapter(spinnerArrayAdapter);
        this.deviceNumSpinner.setEnabled(false);

        this.statusText = (TextView) findViewById(R.id.txtStatus);

        this.employeeNumEdit = (EditText) findViewById(R.id.edtEmployeeNum);
        this.serialEdit = (EditText) findViewById(R.id.edtSerial);
        this.ledCheck = (CheckBox) findViewById(R.id.chkLed);
        this.lendsCheck = (CheckBox) findViewById(R.id.chkLends);
        this.labelCheck = (CheckBox) findViewById(R.id.chkLabel);
        this.visualCheck = (CheckBox) findViewById(R.id.chkVisual);
        this.pottingCheck = (CheckBox) findViewById(R.id.chkPotting);

        this.sdText = (TextView) findViewById(R.id.txtSd);
        this.dmpText = (TextView) findViewById(R.id.txtDMP);
        this.gnssFwText = (TextView) findViewById(R.id.txtFWGnss);
        this.hostFwText = (TextView) findViewById(R.id.txtFWHost);
        this.fixModeText = (TextView) findViewById(R.id.txtFixMode);
        this.cnoText = (TextView) findViewById(R.id.txtCNO);
        this.satellitesText = (TextView) findViewById(R.id.txtSatellites);
        this.signalsText = (TextView) findViewById(R.id.txtSignals);
        this.clasText = (TextView) findViewById(R.id.txtCLAS);
        this.mbText = (TextView) findViewById(R.id.txtMB);
        this.ntripText = (TextView) findViewById(R.id.txtNtrip);
        this.bluetoothText = (TextView) findViewById(R.id.txtBluetooth);
        TextView textView = (TextView) findViewById(R.id.txtDefault);
        TextView lendsText = (TextView) findViewById(R.id.txtLends);
        this.labelText = (TextView) findViewById(R.id.txtLabel);
        this.visualText = (TextView) findViewById(R.id.txtVisual);
        this.pottingText = (TextView) findViewById(R.id.txtPotting);
        this.lendsCheck = (CheckBox) findViewById(R.id.chkLends);
        this.labelCheck = (CheckBox) findViewById(R.id.chkLabel);
        this.pottingCheck = (CheckBox) findViewById(R.id.chkPotting);

        this.scrollView = (ScrollView) findViewById(R.id.scroll);

        this.startButton = (Button) findViewById(R.id.start_button);

        ((FloatingActionButton) findViewById(R.id.fab)).setVisibility(View.INVISIBLE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Both receivers stay registered for the activity's whole life, until onDestroy, so FOUND
        // and BOND_STATE_CHANGED events reach them between runs as well.
        IntentFilter discoveryFilter = new IntentFilter("android.bluetooth.device.action.FOUND");
        registerReceiver(this.foundReceiver, discoveryFilter);
        IntentFilter bondFilter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
        registerReceiver(this.bondReceiver, bondFilter);

        // Restores the selections and the employee number that onStop saves.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.receiverSpinner.setSelection(prefs.getInt("Inspect_Receiver", 0));
        this.diagTypeSpinner.setSelection(prefs.getInt("Inspect_diagType", 0));
        this.deviceNumSpinner.setSelection(prefs.getInt("Inspect_DeviceNum", 0));
        this.employeeNumEdit.setText(prefs.getString("Inspect_Employee", ""));
        // The inspection server: the test-mode page's address when set, else the factory LAN's.
        SocketClient lanServer = (SocketClient) this.lockClient.target;
        // The cast needs lockClient's initial target to be a SocketClient. Because it is replaced
        // here, every later lock, unlock and register command uses the host and port built here.
        this.lockClient.target = new SocketClient(prefs.getString("PREF_INSPECT_HOST", lanServer.host),
                NumberParser.parseInt(prefs.getString("PREF_INSPECT_PORT", Integer.toString(lanServer.port))));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.foundReceiver);
        unregisterReceiver(this.bondReceiver);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through onBackPressed, so it also stops a running inspection.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends register command 5 with the current level, the serial and a potting flag, then plays a
     * success or failure tone for 2 s with the button disabled. A DelayedGattTask holding the
     * button is posted for when the tone ends.
     */
    public void onRegisterButtonClick(View view) {
        view.setEnabled(false);
        ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        int level = this.state.level;
        String serial = this.serialEdit.getText().toString();
        int potting = 0;
        boolean result = false;
        // Potting is sent as 1 only in stage 4. For example, level 3 with serial "1234" in stage 4
        // sends "3,1234,1".
        if (this.state.stage == 4) {
            potting = 1;
        }
        SocketClient client = (SocketClient) this.lockClient.target;
        if (client.sendCommand(5, String.format("%d,%s,%d", new Object[]{Integer.valueOf(level), serial, Integer.valueOf(potting)}))) {
            // Success needs both a response and "result=1" in it. Anything else plays the failure
            // tone.
            if (client.response.indexOf("result=1") >= 0) {
                result = true;
            }
        }
        if (result) {
            tg.startTone(25, 2000);
        } else {
            tg.startTone(36, 2000);
        }
        this.uiHandler.postDelayed(new DelayedGattTask(this, 16, view), 2000);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Builds the service Intent on each start. lockAndBond creates its own Intent for
        // bindService.
        this.serviceIntent = new Intent(this, JalteTorLocationService.class);
    }

    /**
     * Toggles the run. When discoveryState.running is false, it checks the form, resets all run
     * state, loads the test setting and starts discovery. Otherwise it begins the stop sequence.
     */
    public void onStartButtonClick(View view) {
        Button button = (Button) view;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ((!this.discoveryState.running ? 1 : 0) != 0) {
            this.pendingSetup = false;
            // A missing or zero employee number refuses the start without any message.
            if (NumberParser.parseInt(this.employeeNumEdit.getText().toString()) == 0) {
                return;
            }
            int stage = this.state.stage;
            // Stages 1 and 2 also need a serial of at least 100 and the LED, lends, label and
            // visual boxes checked; potting is not required. For example, serial "99" is refused
            // and "100" passes.
            if (stage == 1 || stage == 2) {
                String serialNum = this.serialEdit.getText().toString();
                if (serialNum.equals("") || NumberParser.parseInt(serialNum) < 100) {
                    return;
                }
                if (!this.ledCheck.isChecked()) {
                    return;
                }
                if (!this.lendsCheck.isChecked()) {
                    return;
                }
                if (!this.labelCheck.isChecked()) {
                    return;
                }
                if (!this.visualCheck.isChecked()) {
                    return;
                }
            }
            // The button is disabled before loadTestSetting so that its enabled state afterwards
            // reflects only the load result, which the check below reads.
            button.setEnabled(false);
            button.setText("Stop");
            // Clearing all callbacks and messages drops any task still queued from the previous
            // run.
            this.uiHandler.removeCallbacksAndMessages(null);
            this.state.bluetoothLink = false;
            this.state.satelliteLock = false;
            this.state.clockSync = false;
            this.state.almanac = false;
            this.state.ephemeris = false;
            this.state.ionosphere = false;
            this.state.troposphere = false;
            this.state.dataRate = false;
            this.state.multipath = false;
            this.state.cycleSlip = false;
            this.state.packetOk = false;
            this.state.rawData = false;
            this.state.pvtValid = false;
            this.state.carrierPhase = false;
            this.state.velocityOk = false;
            this.state.timeOk = false;
            this.state.reserved = false;
            this.state.positionOk = false;
            this.state.bluetoothFound = false;
            this.state.label = "";
            this.state.title = "";
            this.state.speedLimit = 0.0;
            this.state.distanceLimit = 0.0;
            this.state.accuracyLimit = 0.0;
            this.state.headingLimit = 0.0;
            this.state.timeLimit = 0.0;
            this.state.ageLimit = 0.0;
            this.state.rateLimit = 0.0;
            // statusLocked is cleared here so that the load status and the new run's messages can
            // show.
            this.statusLocked = false;
            this.errorCount = 0;
            this.timeoutCount = 0;
            this.startTime = 0L;
            this.lastIndex = 0;
            this.progressCount = 0;
            this.dotCount = 0;
            this.discoveryState.discovering = false;
            this.discoveryState.pendingIndex = -1;
            this.discoveryState.pendingCount = -1;
            this.lockedDevice = null;
            this.bondingDevice = null;
            this.bondPending = false;
            // running is set before the load, so a failed load has to undo it, as done below.
            this.discoveryState.running = true;

            loadTestSetting();
            // A failed load leaves the button disabled and a red, locked status. The run is undone
            // and the button goes back to Start.
            if (!button.isEnabled()) {
                this.discoveryState.running = false;
                button.setText("Start");
                return;
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            int num = NumberParser.parseInt((String) this.deviceNumSpinner.getSelectedItem());
            editor.putString("PREF_WIFI_IP_ADDR", String.format("192.168.0.%d", new Object[]{Integer.valueOf(num + 184)}));
            editor.commit();
            this.rateGraph.setCLAS(this.state.satelliteLock);
            boolean pottingChecked = this.pottingCheck.isChecked();
            // These three flags are turned back on after the reset above, and reserved follows the
            // potting box.
            this.state.velocityOk = true;
            this.state.timeOk = true;
            this.state.positionOk = true;
            this.state.reserved = pottingChecked;

            // Discovery starts only after the form checks and a successful load. Its return value
            // is not recorded here, unlike in restartDiscovery.
            adapter.startDiscovery();
            this.discoveryState.discovering = true;
            setStatusText("Discovering...");
            setDefaultText(this.sdText);
            setDefaultText(this.fixModeText);
            setDefaultText(this.ntripText);
            setDefaultText(this.gnssFwText);
            setDefaultText(this.hostFwText);
            setDefaultText(this.dmpText);
            setDefaultText(this.satellitesText);
            setDefaultText(this.signalsText);
            setDefaultText(this.cnoText);
            setDefaultText(this.clasText);
            setDefaultText(this.mbText);
            setDefaultText(this.bluetoothText);
            // The graph is emptied and redrawn for the new run before polling starts.
            this.rateGraph.entries.clear();
            this.rateGraph.invalidate();
            this.uiHandler.post(this.pollTask);
            // The button has been disabled since the checks passed and works as the Stop control
            // from here on.
            button.setEnabled(true);
            stage = this.state.stage;
            // scrollToDescendant exists only from API 29, so older devices skip scrolling to the
            // graph. Stages above 2 other than 5 never scroll.
            if ((stage <= 2 || stage == 5) && Build.VERSION.SDK_INT >= 29) {
                this.scrollView.scrollToDescendant(this.rateGraph);
                return;
            }
            return;
        }
        // Stop path: stopDiscoveryTask is posted to run after this click returns, discovery is
        // cancelled right away, and DiagnosticTask(3) follows about 100 ms later.
        button.setEnabled(false);
        button.setText("Please Wait for Stopped ...");
        this.uiHandler.post(this.stopDiscoveryTask);
        this.discoveryState.discovering = false;
        adapter.cancelDiscovery();
        this.uiHandler.postDelayed(new DiagnosticTask(this, 3), 100);
    }

    @Override
    public final void onStop() {
        // Unbinds only if lockAndBond bound the service, then saves the form for onCreate to
        // restore.
        if (this.serviceBound) {
            if (this.serviceConnection != null) {
                unbindService(this.serviceConnection);
            }
            this.serviceBound = false;
        }
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Each spinner's position is stored as getLastVisiblePosition returns it.
        prefs.putInt("Inspect_Receiver", this.receiverSpinner.getLastVisiblePosition());
        prefs.putInt("Inspect_diagType", this.diagTypeSpinner.getLastVisiblePosition());
        prefs.putInt("Inspect_DeviceNum", this.deviceNumSpinner.getLastVisiblePosition());
        prefs.putString("Inspect_Employee", this.employeeNumEdit.getText().toString());
        prefs.commit();
        super.onStop();
    }

    /**
     * Loads the XML test setting chosen by state.level through DeviceNameUtil. The start button is
     * enabled only on success, and a green or red status is shown.
     */
    public final void loadTestSetting() {
        Button button = (Button) findViewById(R.id.start_button);
        boolean result = false;
        String value = "";
        // Levels 0 and 6 share test_rws.xml. Any level outside 0 to 6 keeps the empty name, skips
        // the load and counts as a failure.
        switch (this.state.level) {
            case 0:
            case 6:
                value = "test_rws.xml";
                break;
            case 1:
                value = "test_rws.dc.xml";
                break;
            case 2:
                value = "test_rws.dcm.xml";
                break;
            case 3:
                value = "test_rzs.d.xml";
                break;
            case 4:
                value = "test_rzs.dc.xml";
                break;
            case 5:
                value = "test_dg-pro1s.xml";
                break;
        }
        if (!value.equals("")) {
            result = DeviceNameUtil.load(this, value, true);
        }
        button.setEnabled(result);
        if (result) {
            setStatus(Color.GREEN, "TEST Setting Loaded");
        } else {
            button.setEnabled(false);
            // A red status locks the status line, so later plain updates are ignored until a start
            // clears statusLocked.
            setStatus(Color.RED, "TEST Setting Not Loaded");
        }
    }

    /**
     * Shows a dialog with the default theme (0) that only the OK button can dismiss. OK has no
     * listener, so it just closes the dialog.
     */
    public final void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
        builder.setTitle("エラー");
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Ignored while the status is locked or text is null. A red color locks it, so a red error
     * stays until statusLocked is cleared.
     */
    public final void setStatus(int color, String text) {
        if (!this.statusLocked && text != null) {
            boolean z;
            if (color == Color.RED) {
                z = true;
            } else {
                z = false;
            }
            this.statusLocked = z;
            // Any text containing "Inspecting ..." is rewritten with the dot counter; for example,
            // dotCount 3 gives "Inspecting ...3".
            if (text.indexOf("Inspecting ...") >= 0) {
                text = "Inspecting ..." + this.dotCount;
            }
            this.statusText.setTextColor(color);
            this.statusText.setText(text);
        }
    }

    /**
     * Always yellow and never changes statusLocked, but still suppressed while the status is
     * locked.
     */
    public final void setStatusText(String text) {
        if (!this.statusLocked) {
            this.statusText.setTextColor(Color.YELLOW);
            this.statusText.setText(text);
        }
    }

    /**
     * Releases what lockAndBond took: asks the server with command 3 to unlock lockedDevice, and
     * removes the bond of bondingDevice.
     */
    public final void unlockAndUnbond() {
        if (this.lockedDevice != null) {
            // Stage 5 never takes a lock in lockAndBond, so no unlock is sent and lockedDevice is
            // kept.
            switch (this.state.stage) {
                case 5:
                    break;
                default:
                    SocketClient client = (SocketClient) this.lockClient.target;
                    // lockedDevice is cleared only on "result=1". Otherwise it stays set and a
                    // dialog reports the failure.
                    if (client.sendCommand(3, this.lockedDevice.getAddress()) && client.response.indexOf("result=1") >= 0) {
                        this.lockedDevice = null;
                        break;
                    }
                    showErrorDialog(String.format("MAC %sのロック解除ができませんでした。", new Object[]{this.lockedDevice}));
                    break;
            }
        }
        // Failures of removeBond are swallowed. The pairing fields are cleared below either way.
        if (this.bondingDevice != null) {
            try {
                // removeBond は非公開APIのためリフレクションで呼び出す
                ((Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(this.bondingDevice)).booleanValue();
            } catch (Exception e) {
            }
        }
        this.bondingDevice = null;
        this.bondPending = false;
    }

    static {
        DEFAULT_FLAG = 0;
    }
}

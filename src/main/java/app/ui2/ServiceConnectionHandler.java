/*
 * Connects three kinds of activity to the location service, chosen by kind: 0 for MainActivity, 1
 * for SDFileActivity, and any other value for RecieverDiagnosticActivity. On connection it takes
 * the service from the ServiceBinder and stores it on the activity. For kind 0 and the diagnostic
 * kind, it also subscribes the activity's observers to the service's shared state holders, each
 * tied to the activity's lifecycle. It then turns on power saving, starts the foreground service
 * when needed, and applies the running state to the window. Disconnection and binding death clear
 * the stored reference, which is why callers test it for null before issuing service calls.
 */
package app.ui2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

import androidx.lifecycle.Observer;

import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.StateHolder;

import app.config.GpsService;
import app.config.ReceiverSettings;

import app.store.BundleHolder;

import app.gnss.ControlMessage;
import app.gnss.ExtendedLocation;
import app.gnss.NameList;
import app.gnss.SvInfo;

import status.GpsFixState;

import jp.garmerix.jaltetor.JalteTorLocationService;
import jp.garmerix.jaltetor.MainActivity;
import jp.garmerix.jaltetor.SDFileActivity;
import jp.garmerix.jaltetor.inspect.RecieverDiagnosticActivity;

import app.map.StatusViews;

public final class ServiceConnectionHandler implements ServiceConnection {
    /**
     * Must match the concrete type of host, because every callback casts host by kind and a
     * mismatch throws ClassCastException.
     */
    public final int kind;
    public final AppCompatActivity host;

    public ServiceConnectionHandler(AppCompatActivity baseActivity, int kind) {
        this.kind = kind;
        this.host = baseActivity;
    }

    @Override
    public void onBindingDied(ComponentName componentName) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.host;
                mainActivity.serviceBound = false;
                mainActivity.locationService = null;
                return;

            case 1:
                ((SDFileActivity) this.host).service = null;
                return;

            default:
                ((RecieverDiagnosticActivity) this.host).locationService = null;
                return;
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        switch (this.kind) {
            case 0: {
                ServiceBinder serviceBinder = (ServiceBinder) iBinder;
                MainActivity mainActivity = (MainActivity) this.host;
                // Stored first, because the null checks and the startup branch further down read
                // it.
                mainActivity.locationService = serviceBinder.service;
                // outputMessage feeds the status codes (mode 3) and inputMessage the input errors (mode 2).
                ActivityEventHandler activityEventHandler = mainActivity.satEventHandler;
                ActivityEventHandler activityEventHandler2 = mainActivity.statusEventHandler;
                GpsService gpsService = JalteTorLocationService.state;
                StateHolder outputMessage = gpsService.outputMessage;
                // The service may not have created this holder's LiveData yet, so it is created
                // here before observe. The same check-then-create step repeats for each holder
                // below.
                if (outputMessage.liveData == null) {
                    outputMessage.liveData = new androidx.lifecycle.MutableLiveData();
                }
                // Using the activity as LifecycleOwner drops these observers when the activity is
                // destroyed, so a rebind after recreation attaches fresh ones.
                outputMessage.liveData.observe(mainActivity, activityEventHandler);
                StateHolder inputMessage = gpsService.inputMessage;
                if (inputMessage.liveData == null) {
                    inputMessage.liveData = new androidx.lifecycle.MutableLiveData();
                }
                inputMessage.liveData.observe(mainActivity, activityEventHandler2);
                GpsFixState gpsFixState = JalteTorLocationService.syncGpsState().fixState;
                StatusViews statusViews = mainActivity.statusViews;
                if (gpsFixState.liveData == null) {
                    gpsFixState.liveData = new androidx.lifecycle.MutableLiveData();
                }
                gpsFixState.liveData.observe(mainActivity, statusViews.clockObserver);
                // Posting the current fix state makes the clock observer render it right after
                // binding, even if no new fix arrives.
                gpsFixState.liveData.postValue(gpsFixState);
                JalteTorLocationService.state.portConfig.register(mainActivity, mainActivity.statusPanel.statusObserver);
                JalteTorLocationService.state.navConfig.register(mainActivity, mainActivity.statusPanel.levelObserver);
                JalteTorLocationService.state.measureConfig.register(mainActivity, mainActivity.statusPanel.satelliteObserver);
                ExtendedLocation extendedLocation = JalteTorLocationService.state.timeConfig;
                ActivityEventHandler activityEventHandler3 = mainActivity.levelEventHandler;
                if (extendedLocation.liveData == null) {
                    extendedLocation.liveData = new androidx.lifecycle.MutableLiveData();
                }
                extendedLocation.liveData.observe(mainActivity, activityEventHandler3);
                JalteTorLocationService.syncGpsState().fixEvent.register(mainActivity, statusViews.satObserver);
                // updateTask and labelG are cast to Observer for register, so each must implement
                // it or this line throws.
                JalteTorLocationService.state.statusCache.register(mainActivity, (Observer) mainActivity.ntripHolder.updateTask);
                JalteTorLocationService.syncGpsState().statusFrame.register(mainActivity, (Observer) mainActivity.svinHolder.labelG);
                NameList nameList = JalteTorLocationService.syncGpsState().nameList;
                if (nameList.liveData == null) {
                    nameList.liveData = new androidx.lifecycle.MutableLiveData();
                }
                nameList.liveData.observe(mainActivity, statusViews.posObserver);
                SvInfo svInfo = JalteTorLocationService.syncGpsState().svInfo;
                if (svInfo.liveData == null) {
                    svInfo.liveData = new androidx.lifecycle.MutableLiveData();
                }
                svInfo.liveData.observe(mainActivity, statusViews.solutionObserver);
                ControlMessage controlMessage = JalteTorLocationService.syncGpsState().controlMessage;
                if (controlMessage.liveData == null) {
                    controlMessage.liveData = new androidx.lifecycle.MutableLiveData();
                }
                controlMessage.liveData.observe(mainActivity, statusViews.timeObserver);
                JalteTorLocationService.state.sbasConfig.register(mainActivity, mainActivity.skyPanel.skyListener);
                JalteTorLocationService.state.rateConfig.register(mainActivity, mainActivity.skyPanel.almanacListener);
                JalteTorLocationService.state.portConfig.register(mainActivity, mainActivity.skyPanel.ephemerisListener);
                ReceiverSettings receiverSettings = JalteTorLocationService.state.navState;
                receiverSettings.liveState.observe(mainActivity, mainActivity.skyPanel.satelliteListener);
                ReceiverSettings receiverSettings2 = JalteTorLocationService.state.navState;
                ActivityEventHandler activityEventHandler4 = mainActivity.posEventHandler;
                // navState's liveState feeds both the sky panel and posEventHandler, so receiver
                // settings also reach an ActivityEventHandler.
                receiverSettings2.liveState.observe(mainActivity, activityEventHandler4);
                statusViews.updateFlags(mainActivity.locationService);
                if (mainActivity.locationService != null) {
                    boolean running = JalteTorLocationService.state.running;
                    JalteTorLocationService.setPowerSaving(true);
                    // A start the user requested that finds the service not running is handled as
                    // a lost connection. Otherwise, if a Bluetooth name is set, the service is
                    // toggled on and, while lastStartCode is still -1, started in the foreground
                    // with the START action.
                    if (mainActivity.startRequested && !running) {
                        mainActivity.onConnectionLost();
                    } else {
                        if (!mainActivity.getBluetoothName().equals("")) {
                            JalteTorLocationService.state.toggleService(-1, true, false);
                            if (GpsService.lastStartCode == -1) {
                                mainActivity.startForegroundService(mainActivity.serviceIntent.setAction("jp.garmerix.JalteTor.START"));
                            }
                        }
                        // For a running receiver this shows status 1000 and keeps the screen on
                        // with flag 128, the same steps as code 1000 in ActivityEventHandler.
                        if (running) {
                            statusViews.showStatus(1000, 0);
                            mainActivity.getWindow().addFlags(128);
                            if (mainActivity.locationService != null) {
                                ReceiverSettings receiverSettings3 = JalteTorLocationService.state.navState;
                                // In NTRIP server mode the device picker is hidden, server mode is
                                // set, and MainTask kind 1 runs 2000 ms later on the activity's
                                // handler.
                                if (receiverSettings3 != null && receiverSettings3.gnssState.isNtripServer()) {
                                    mainActivity.deviceSelectLayout.setVisibility(View.GONE);
                                    mainActivity.setServerMode(true);
                                    mainActivity.handler.postDelayed(new MainTask(mainActivity, 1), 2000L);
                                }
                            }
                        }
                    }
                }
                return;
            }

            case 1: {
                ServiceBinder serviceBinder = (ServiceBinder) iBinder;
                // The SD file screen only keeps the service reference and subscribes to no state.
                if ((((SDFileActivity) this.host).service = serviceBinder.service) != null) {
                    boolean running = JalteTorLocationService.state.running;
                }
                return;
            }

            default: {
                ServiceBinder serviceBinder2 = (ServiceBinder) iBinder;
                // The diagnostic screen attaches its own task observers to a set of the same
                // holders used by kind 0, also with lazy LiveData creation.
                RecieverDiagnosticActivity recieverDiagnosticActivity = (RecieverDiagnosticActivity) this.host;
                recieverDiagnosticActivity.locationService = serviceBinder2.service;
                GpsService service2State = JalteTorLocationService.state;
                StateHolder outputMessage = service2State.outputMessage;
                if (outputMessage.liveData == null) {
                    outputMessage.liveData = new androidx.lifecycle.MutableLiveData();
                }
                outputMessage.liveData.observe(recieverDiagnosticActivity, recieverDiagnosticActivity.retryTask);
                StateHolder inputMessage = service2State.inputMessage;
                if (inputMessage.liveData == null) {
                    inputMessage.liveData = new androidx.lifecycle.MutableLiveData();
                }
                inputMessage.liveData.observe(recieverDiagnosticActivity, recieverDiagnosticActivity.tickTask);
                JalteTorLocationService.state.portConfig.register(recieverDiagnosticActivity, recieverDiagnosticActivity.checkTask);
                NameList nameList2 = JalteTorLocationService.syncGpsState().nameList;
                if (nameList2.liveData == null) {
                    nameList2.liveData = new androidx.lifecycle.MutableLiveData();
                }
                nameList2.liveData.observe(recieverDiagnosticActivity, recieverDiagnosticActivity.statusTask);
                SvInfo svInfo2 = JalteTorLocationService.syncGpsState().svInfo;
                if (svInfo2.liveData == null) {
                    svInfo2.liveData = new androidx.lifecycle.MutableLiveData();
                }
                svInfo2.liveData.observe(recieverDiagnosticActivity, recieverDiagnosticActivity.lockTask);
                JalteTorLocationService.state.navConfig.register(recieverDiagnosticActivity, recieverDiagnosticActivity.unlockTask);
                JalteTorLocationService.state.statusCache.register(recieverDiagnosticActivity, recieverDiagnosticActivity.timeoutTask);
                JalteTorLocationService.state.rateConfig.register(recieverDiagnosticActivity, recieverDiagnosticActivity.resultTask);
                JalteTorLocationService.syncGpsState().fixEvent.register(recieverDiagnosticActivity, recieverDiagnosticActivity.readyTask);
                JalteTorLocationService.state.measureConfig.register(recieverDiagnosticActivity, recieverDiagnosticActivity.finishTask);
                BundleHolder messageBundleEvent = JalteTorLocationService.state.satelliteConfig;
                if (messageBundleEvent.liveData == null) {
                    messageBundleEvent.liveData = new androidx.lifecycle.MutableLiveData();
                }
                messageBundleEvent.liveData.observe(recieverDiagnosticActivity, recieverDiagnosticActivity.registerTask);
                // Unlike kind 0, this skips the startRequested and Bluetooth name checks and
                // always toggles the service on. A running receiver only keeps the screen on.
                if (recieverDiagnosticActivity.locationService != null) {
                    boolean running = JalteTorLocationService.state.running;
                    JalteTorLocationService.setPowerSaving(true);
                    JalteTorLocationService.state.toggleService(-1, true, false);
                    if (GpsService.lastStartCode == -1) {
                        recieverDiagnosticActivity.startForegroundService(recieverDiagnosticActivity.serviceIntent.setAction("jp.garmerix.JalteTor.START"));
                    }
                    if (running) {
                        recieverDiagnosticActivity.getWindow().addFlags(128);
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        switch (this.kind) {
            case 0:
                ((MainActivity) this.host).locationService = null;
                return;

            case 1:
                ((SDFileActivity) this.host).service = null;
                return;

            default:
                ((RecieverDiagnosticActivity) this.host).locationService = null;
                return;
        }
    }
}

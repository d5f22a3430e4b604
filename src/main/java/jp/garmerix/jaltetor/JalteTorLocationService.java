/*
 * Runs the foreground location service, which owns one GpsService held in the static state field.
 * onCreate builds that GpsService, with its decoders, fix state and compass sensor, only while
 * state is still null, so later service instances reuse it; it then posts the foreground
 * notification. onStartCommand posts the notification again and reads the intent action. It copies
 * preference extras and worker commands into the service, then either hands the ServiceHelper to
 * state and toggles it on or shuts down. The static helpers act on state and throw
 * NullPointerException if onCreate has not run.
 */
package jp.garmerix.jaltetor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import app.config.CompassSensor;
import app.config.GpsService;
import app.config.MessageDecoder;
import app.config.ReceiverSettings;
import app.config.HeadingFilter;
import app.config.NtripStatus;
import app.config.ToneController;
import app.config.TrackLogger;

import app.gnss.ConfigMessage;
import app.gnss.ControlMessage;
import app.gnss.DeviceInfo;
import app.gnss.EmptyMessage;
import app.gnss.ExtendedLocation;
import app.gnss.GnssConfig;
import app.gnss.GnssDataParser;
import app.gnss.ModuleInfo;
import app.gnss.NameList;
import app.gnss.PortConfig;
import app.gnss.SatListParser;
import app.gnss.SatelliteList;
import app.gnss.StatusFrame;
import app.gnss.StatusMessage;
import app.gnss.SvInfo;

import app.bluetooth.StateHolder;

import status.GpsFixState;
import status.PositionFixEvent;

import app.sensor.OrientationState;

import app.service.ServiceHelper;

import app.store.BundleHolder;

import app.ui2.ServiceBinder;

import e.AppBroadcastReceiver;

import app.window.insets.ContentInfoCompatImpl;

import java.util.Iterator;

import jp.garmerix.jaltetor.madoca.R;

import androidx.core.app.NotificationCompat;

public class JalteTorLocationService extends Service {

    /**
     * Static, so it outlives each service instance; onDestroy only clears dataHolder, and the same
     * GpsService is reused when the service is created again in the same process.
     */
    public static GpsService state;
    public ServiceHelper helper;
    public final ServiceBinder binder = new ServiceBinder(this);

    /**
     * The wanted mode is navState.gnssState.mode while fixTimer is set, and 0 otherwise. It is
     * written and published only when it differs from fixState.mode, so repeated calls with no
     * change publish nothing. bluetoothStatus is returned even when handler or navState is null,
     * and it may itself be null.
     */
    public static MessageDecoder syncGpsState() {
        GpsService gpsService2 = state;
        MessageDecoder gpsStatus = gpsService2.bluetoothStatus;
        if (gpsStatus != null && gpsService2.handler != null && gpsService2.navState != null) {
            int i = gpsService2.fixTimer != null ? gpsService2.navState.gnssState.mode : 0;
            if (gpsStatus.fixState.mode != i) {
                gpsStatus.fixState.mode = i;
                gpsStatus.fixState.publish();
            }
        }
        return gpsStatus;
    }

    public static void setFlags(int i) {
        state.extras.updateFlags(i);
    }

    /**
     * Passes the pair to state.setExtra unchanged; onStartCommand uses code 512 for worker tasks.
     */
    public static void sendCommand(int i, int i2) {
        state.setExtra(i, i2);
    }

    /**
     * Sets started, then passes two flag values: true gives 128 and 1048576, false gives 8192 and
     * 2097152.
     */
    public static void setPowerSaving(boolean z) {
        state.started = z;
        state.extras.updateFlags(z ? 128 : 8192);
        state.extras.updateFlags(z ? 1048576 : 2097152);
    }

    @Override
    public void onCreate() {
        // This block runs once per process. A later onCreate, after the service was destroyed,
        // skips it and only makes a new helper and notification.
        if (state == null) {
            Context applicationContext = getApplication().getApplicationContext();
            GpsService gpsService2 = new GpsService();
            gpsService2.running = false;
            gpsService2.started = false;
            gpsService2.dataHolder = null;
            gpsService2.statusCache = new NtripStatus();
            gpsService2.channelHolder = null;
            gpsService2.configHolder = new ToneController();
            gpsService2.flags = 0;
            gpsService2.outputMessage = new StateHolder();
            gpsService2.inputMessage = new StateHolder();
            gpsService2.extras = new ContentInfoCompatImpl(gpsService2, 0);
            gpsService2.portConfig = new GnssDataParser();
            gpsService2.navConfig = new ModuleInfo();
            StatusMessage statusMessage = new StatusMessage();
            statusMessage.accuracyC = 0;
            statusMessage.svId = 0;
            statusMessage.subMessage = null;
            gpsService2.measureConfig = statusMessage;
            gpsService2.rateConfig = new SatelliteList();
            BundleHolder bundleHolder = new BundleHolder();
            bundleHolder.source = null;
            bundleHolder.bundle = new Bundle();
            bundleHolder.result = null;
            gpsService2.satelliteConfig = bundleHolder;
            ExtendedLocation extendedLocation = new ExtendedLocation("gps");
            extendedLocation.liveData = null;
            gpsService2.timeConfig = extendedLocation;
            gpsService2.sbasConfig = new SatListParser();
            MessageDecoder gpsStatus = new MessageDecoder();
            GpsFixState gpsFixState = new GpsFixState();
            gpsFixState.liveData = null;
            gpsFixState.enabled = false;
            gpsFixState.primaryPlaying = false;
            gpsFixState.primaryReady = false;
            gpsFixState.secondaryPlaying = false;
            gpsFixState.notified = false;
            gpsFixState.fixActive = false;
            gpsFixState.panelVisible = false;
            gpsFixState.secondaryLocked = false;
            gpsFixState.mode = 0;
            gpsStatus.fixState = gpsFixState;
            PositionFixEvent positionFixEvent = new PositionFixEvent();
            positionFixEvent.active = false;
            positionFixEvent.mockActive = false;
            positionFixEvent.timeBase = 0L;
            positionFixEvent.timeTick = 0L;
            positionFixEvent.histogram = new int[10];
            positionFixEvent.histIndex = 0;
            positionFixEvent.pending = false;
            gpsStatus.fixEvent = positionFixEvent;
            gpsStatus.svInfo = new SvInfo();
            gpsStatus.nameList = new NameList();
            gpsStatus.controlMessage = new ControlMessage();
            gpsStatus.portConfig = new PortConfig();
            gpsStatus.configMessage = new ConfigMessage();
            gpsStatus.gnssConfig = new GnssConfig();
            EmptyMessage emptyMessage = new EmptyMessage();
            emptyMessage.msgClass = 113;
            emptyMessage.length = 40;
            gpsStatus.emptyMessage = emptyMessage;
            gpsStatus.statusFrame = new StatusFrame();
            gpsStatus.deviceInfo = new DeviceInfo();
            gpsService2.bluetoothStatus = gpsStatus;
            gpsService2.powerConfig = null;
            gpsService2.receiverCallback = new AppBroadcastReceiver(2, gpsService2);
            gpsService2.context = applicationContext;
            gpsService2.navState = new ReceiverSettings(applicationContext);
            Context applicationContext2 = applicationContext.getApplicationContext();
            // CompassSensor is a process-wide singleton; if it already exists, that instance and
            // its refCount are kept and only linked as statusListener.
            if (CompassSensor.instance == null) {
                CompassSensor compassSensor = new CompassSensor();
                compassSensor.orientation = null;
                compassSensor.refCount = 0;
                compassSensor.speedGating = false;
                compassSensor.smoothingEnabled = true;
                compassSensor.headingFilter = new HeadingFilter(compassSensor);
                compassSensor.sensorManager = (SensorManager) applicationContext2.getSystemService("sensor");
                compassSensor.context = applicationContext2;
                OrientationState orientationState = new OrientationState();
                orientationState.context = applicationContext2;
                orientationState.azimuth = 0.0f;
                orientationState.pitch = 0.0f;
                compassSensor.orientation = orientationState;
                CompassSensor.instance = compassSensor;
            }
            gpsService2.statusListener = CompassSensor.instance;
            TrackLogger.openedFiles.clear();
            // state is assigned last, so the static helpers see it only after every field above is
            // set.
            state = gpsService2;
        }
        // A new helper for each service instance; its startId and exitRequested belong to this
        // instance, while state is shared.
        this.helper = new ServiceHelper(this);
        try {
            Context context = state.context;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            String string = context.getString(R.string.app_title);
            Notification notification = null;
            try {
                // The channel id is the app title string, so a changed or translated title creates
                // a separate channel; a channel is created only when none has that id.
                if (notificationManager.getNotificationChannel(string) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(string, "Serive Start and connected", 2);
                    notificationChannel.setDescription("Channel description");
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(-16776961);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Resources resources = context.getApplicationContext().getResources();
                String packageName = context.getApplicationContext().getPackageName();
                // getIdentifier returns 0 for a missing drawable. Any exception in this block
                // leaves notification null, and its message is read and discarded.
                int identifier = resources.getIdentifier("ic_notify2", "drawable", packageName);
                int identifier2 = resources.getIdentifier("ic_app2", "drawable", packageName);
                Context applicationContext = context.getApplicationContext();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, string);
                builder.setAutoCancel(false);
                builder.setSmallIcon(identifier);
                builder.setLargeIcon(BitmapFactory.decodeResource(resources, identifier2));
                builder.setContentTitle(string + " Location Service");
                builder.setContentText("Service started");
                notification = builder.build();
            } catch (Exception e3) {
                if (e3.getMessage() != null) {
                    e3.getMessage();
                }
            }
            // Fall back to a notification without custom icons
            if (notification == null) {
                Context applicationContext2 = context.getApplicationContext();
                NotificationCompat.Builder builder2 = new NotificationCompat.Builder(applicationContext2, string);
                builder2.setAutoCancel(false);
                builder2.setContentTitle(string + " Location Service");
                builder2.setContentText("Service started");
                notification = builder2.build();
            }
            // Id 1 is also used by onStartCommand, so its repeat replaces this notification
            // instead of adding a second. Any exception here, including from startForeground, is
            // ignored.
            startForeground(1, notification);
        } catch (Exception unused) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onDestroy() {
        // Clears the helper link and notifications but keeps state for the next onCreate;
        // resetting exitRequested stops a later shutdown through this helper from calling
        // System.exit.
        state.dataHolder = null;
        state.cancelNotifications();
        this.helper.exitRequested = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean z;
        boolean z2;
        try {
            // Repeats the notification steps of onCreate on every start request, so each one
            // promotes the service to the foreground under id 1; state must already be set, which
            // onCreate ensures.
            Context context = state.context;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            String string = context.getString(R.string.app_title);
            Notification notification = null;
            try {
                if (notificationManager.getNotificationChannel(string) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(string, "Serive Start and connected", 2);
                    notificationChannel.setDescription("Channel description");
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(-16776961);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Resources resources = context.getApplicationContext().getResources();
                String packageName = context.getApplicationContext().getPackageName();
                int identifier = resources.getIdentifier("ic_notify2", "drawable", packageName);
                int identifier2 = resources.getIdentifier("ic_app2", "drawable", packageName);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), string);
                builder.setAutoCancel(false);
                builder.setSmallIcon(identifier);
                builder.setLargeIcon(BitmapFactory.decodeResource(resources, identifier2));
                builder.setContentTitle(string + " Location Service");
                builder.setContentText("Service started");
                notification = builder.build();
            } catch (Exception e3) {
                if (e3.getMessage() != null) {
                    e3.getMessage();
                }
            }
            if (notification == null) {
                NotificationCompat.Builder builder2 = new NotificationCompat.Builder(context.getApplicationContext(), string);
                builder2.setAutoCancel(false);
                builder2.setContentTitle(string + " Location Service");
                builder2.setContentText("Service started");
                notification = builder2.build();
            }
            startForeground(1, notification);
        } catch (Exception unused) {
        }
        boolean z3 = false;
        boolean z4 = true;
        // A null intent or action, as the system sends when it restarts a sticky service, still
        // starts the service, but with z false, so no extras are read.
        if (intent == null || intent.getAction() == null) {
            z = false;
            z2 = true;
        } else {
            intent.getAction();
            // When the early return below does not apply, this action falls through. It is neither
            // "DroggerGpsService" nor the START action, so z2 becomes false and the service shuts
            // down.
            if (intent.getAction().equals("DroggerGpsServicePreConnect")) {
                GpsService gpsService2 = state;
                // Already running and not connecting: nothing to do
                if (gpsService2 != null && ((gpsService2.handler == null || !gpsService2.handler.inAttempt) && gpsService2.running)) {
                    return 1;
                }
            }
            z = intent.getAction().equals("DroggerGpsService");
            if (z && state != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    try {
                        if (extras.keySet() != null) {
                            // Copy known preference keys from the extras into the shared preferences
                            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                            Iterator<String> it = extras.keySet().iterator();
                            z3 = false;
                            while (it.hasNext()) {
                                String next = it.next();
                                // A key is copied only if it starts with "PREF_" or
                                // "FIRM_UPDATE_TARGET" and already exists in the preferences, so
                                // extras never add new keys. String and Boolean values are
                                // written; other types are skipped but still set z3. The get calls
                                // before each put read the old value and discard it.
                                if ((next.indexOf("PREF_") == 0 || next.indexOf("FIRM_UPDATE_TARGET") == 0) && defaultSharedPreferences.contains(next)) {
                                    Object obj = extras.get(next);
                                    if (obj instanceof String) {
                                        defaultSharedPreferences.getString(next, "");
                                        edit.putString(next, (String) obj);
                                    } else if (obj instanceof Boolean) {
                                        defaultSharedPreferences.getBoolean(next, false);
                                        edit.putBoolean(next, ((Boolean) obj).booleanValue());
                                    }
                                    z3 = true;
                                }
                            }
                            // commit writes synchronously, so reloadPreferences below reads the
                            // new values.
                            edit.commit();
                        }
                    } catch (Exception unused2) {
                    }
                }
                boolean z5 = z3;
                GpsService gpsService3 = state;
                // Preferences are reloaded and flag 1 is passed to updateFlags only when at least
                // one key matched.
                if (z5 && gpsService3.navState != null) {
                    gpsService3.navState.reloadPreferences();
                    gpsService3.extras.updateFlags(1);
                }
                // Worker commands are read only while state.running is true; otherwise they are
                // dropped.
                if (state.running) {
                    Bundle extras2 = intent.getExtras();
                    if (extras2 != null) {
                        try {
                            if (extras2.keySet() != null) {
                                for (String next2 : extras2.keySet()) {
                                    if (next2.equals("WORKER_TASK_RESET")) {
                                        // The value must be an Integer; another type or a missing
                                        // value throws, the catch swallows it, and the remaining
                                        // keys are skipped. Example: WORKER_TASK_RESET = 3 calls
                                        // setExtra(512, 3).
                                        sendCommand(512, ((Integer) extras2.get(next2)).intValue());
                                    }
                                    if (next2.equals("WORKER_TASK_EXT_FIRM_UPD")) {
                                        Object obj2 = extras2.get(next2);
                                        if (obj2 instanceof String) {
                                            // The value is stored under its own key before the
                                            // command is sent; 512 with 0 is sent even when the
                                            // value is not a String.
                                            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(next2, (String) obj2).commit();
                                        }
                                        sendCommand(512, 0);
                                    }
                                }
                            }
                        } catch (Exception unused3) {
                        }
                    }
                }
            }
            // z2 is true for the START action or for "DroggerGpsService"; every other non-null
            // action, including a PreConnect that fell through, takes the shutdown branch.
            if (!intent.getAction().equals("jp.garmerix.JalteTor.START") && !z) {
                z2 = false;
            } else {
                z2 = true;
            }
        }
        if (z2) {
            ServiceHelper serviceHelper = this.helper;
            // startId is kept on the helper so that shutdown can pass the same id to toggleService
            // later. dataHolder is set before toggleService runs.
            serviceHelper.startId = startId;
            state.dataHolder = serviceHelper;
            state.toggleService(startId, z2, z);
            String.format("onStartCommand Intent=%s", intent != null ? intent.toString() : "null");
        } else {
            // stopForeground(true) removes the notification; z4 is then cleared, so 2 is returned.
            stopForeground(z4);
            String.format("%s flags=%d startId = %d", intent != null ? intent.toString() : "null", Integer.valueOf(flags), Integer.valueOf(startId));
            shutdown();
            z4 = false;
        }
        return z4 ? 1 : 2;
    }

    /**
     * Detaches the helper from state, calls toggleService with the last saved startId and both
     * flags false, then stops the service. If exitRequested was set, it clears the flag and ends
     * the whole process with System.exit(0), which also discards state.
     */
    public final void shutdown() {
        state.dataHolder = null;
        state.toggleService(this.helper.startId, false, false);
        stopSelf();
        ServiceHelper serviceHelper = this.helper;
        if (serviceHelper.exitRequested) {
            serviceHelper.exitRequested = false;
            System.exit(0);
        }
    }
}

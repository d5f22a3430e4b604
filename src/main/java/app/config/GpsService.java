/*
 * Holds the runtime state of a GNSS receiver service and switches it on and off. A call to
 * toggleService with start set builds the receiver settings, picks a Bluetooth connection and a
 * device driver from them, and starts a worker HandlerThread driven by a GpsSession. A call with
 * start cleared cancels these, waits for the thread to end and reports the outcome. Status codes
 * reach observers by writing two integer keys into a shared bundle and posting its holder through
 * LiveData. refreshStatus reads navState and handler, so it needs a prior start.
 */
package app.config;

import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Map;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ClassicConnection;
import app.bluetooth.GattManager;
import app.bluetooth.StateHolder;
import app.gnss.ChannelList;
import app.gnss.ExtendedLocation;
import app.gnss.GnssDataParser;
import app.gnss.ModuleInfo;
import app.gnss.SatListParser;
import app.gnss.SatelliteList;
import app.gnss.StatePacket;
import app.gnss.StatusMessage;
import e.AppBroadcastReceiver;
import app.window.insets.ContentInfoCompatImpl;
import app.store.BundleHolder;
import app.service.ServiceHelper;
import jp.garmerix.jaltetor.JalteTorLocationService;
import app.device.ReceiverDevice;

public final class GpsService {
   /**
    * Last start id passed to toggleService other than -1. It is static, so it is shared across
    * instances, and a stop resets it to -1.
    */
   public static int lastStartCode = -1;
   /**
    * Set true by a start and false by a stop. A second start while it is true only updates flags,
    * and handleStatusCode returns its negation.
    */
   public boolean running;
   public boolean started;
   public int flags;
   public Looper looper;
   public HandlerThread workerThread;
   public GpsSession handler;
   public BluetoothConnection gpsDevice;
   public ReceiverSettings navState;
   public ToneController configHolder;
   public ChannelList channelHolder;
   public ServiceHelper dataHolder;
   public NtripStatus statusCache;
   public StatePacket powerConfig;
   public CompassSensor statusListener;
   public GnssDataParser portConfig;
   public SatListParser sbasConfig;
   public ModuleInfo navConfig;
   public SatelliteList rateConfig;
   public ExtendedLocation timeConfig;
   public StatusMessage measureConfig;
   public BundleHolder satelliteConfig;
   public MessageDecoder bluetoothStatus;
   public StateHolder inputMessage;
   public StateHolder outputMessage;
   public ReceiverDevice fixTimer;
   public ContentInfoCompatImpl extras;
   public WaypointLogger ubxSender;
   public Context context;
   /**
    * Registered for screen-on and screen-off broadcasts on start and unregistered on stop, so each
    * start needs a matching stop.
    */
   public AppBroadcastReceiver receiverCallback;

   /**
    * Fills statusCache from navState, creating the cache if it is null. The fields come from one
    * of two NTRIP field sets, and peer-to-peer mode overrides them last.
    */
   public static void refreshStatus(GpsService service) {
      NtripStatus status = service.statusCache;
      if(status == null) {
         service.statusCache = new NtripStatus();
      } else {
         status.resetSatellites();
         status.startTime = status.lastTime = System.currentTimeMillis();
      }

      status = service.statusCache;
      if(status != null) {
         ReceiverSettings settings = service.navState;
         int mode = settings.gnssState.mode;
         status.enabled = settings.connState.connected;
         status.mode = mode;
         status.resetSatellites();
         status.startTime = status.lastTime = System.currentTimeMillis();
         settings = service.navState;
         FixStatus connState = settings.connState;
         // The host text is the wifi first line only while connected; otherwise it is set to an
         // empty string rather than left stale.
         if(connState.connected) {
            service.statusCache.hostText = (String)connState.wifi.lineOne;
         } else {
            service.statusCache.hostText = "";
         }

         // Server mode uses the srv* fields and client mode the plain host, port and mountpoint
         // fields. Both branches write hostName, port and statusText.
         if(settings.gnssState.isNtripServer()) {
            status = service.statusCache;
            ReceiverSettings current = service.navState;
            NtripSettings gnssSettings = current.gnssState;
            status.hostName = gnssSettings.srvHost;
            status.port = gnssSettings.srvPort;
            String mountpoint = status.statusText = gnssSettings.srvMountpoint;
            // With a connected link, the bizNtripSrv option set and an empty server mountpoint,
            // formatDeviceCode is asked of the worker handler, which exists only after a start.
            if(current.connState.connected && gnssSettings.bizNtripSrv && mountpoint.equals("")) {
               service.handler.formatDeviceCode();
            }
         } else {
            status = service.statusCache;
            NtripSettings gnssSettings = service.navState.gnssState;
            status.hostName = gnssSettings.host;
            status.port = gnssSettings.port;
            status.statusText = gnssSettings.mountpoint;
         }

         // Peer mode runs last, so it overrides either branch. For example, peerId "abc" gives
         // hostName "P2P:abc", port 0 and empty status text.
         if(service.navState.gnssState.p2pEnabled) {
            service.statusCache.hostName = "P2P:" + service.navState.gnssState.peerId;
            status = service.statusCache;
            status.port = 0;
            status.statusText = "";
         }
      }

   }

   /**
    * Posts an error through inputMessage, not outputMessage, always with 0 as the second code. The
    * bundle is reused, so an empty message leaves any earlier ErrorMsg in place.
    */
   public static void sendErrorCode(GpsService service, int code, String message) {
      StateHolder holder = service.inputMessage;
      BaseBundle bundle = holder.bundle;
      bundle.putInt("jp.garmerix.KEY_EXTRA_CODE1", code);
      bundle.putInt("jp.garmerix.KEY_EXTRA_CODE2", 0);
      if(message != "" && !message.equals("")) {
         bundle.putString("ErrorMsg", message);
      }

      androidx.lifecycle.MutableLiveData liveData = holder.liveData;
      if(liveData != null) {
         // postValue hands the holder to the main thread. Posts made before it runs are merged
         // into the latest one, so observers read the bundle's current codes.
         liveData.postValue(holder);
      }

   }

   /**
    * Runs shutdown on the helper's own handler thread instead of the caller's. Any exception
    * during lookup or posting is swallowed.
    */
   public static void shutdownService(GpsService service) {
      try {
         ServiceHelper helper = service.dataHolder;
         if(helper != null) {
            helper.handler.post(() -> ((JalteTorLocationService) helper.service).shutdown());
         }
      } catch (Exception ignored) {
      }

   }

   public final void onData(Object state) {
   }

   public final void onStatus(int status) {
   }

   public final void onReset() {
   }

   /**
    * Maps 0, 1, -1 and -2 to output codes 8, 9, 10 and 205; other values post nothing. The return
    * is true once the service has stopped.
    */
   public final boolean handleStatusCode(int status) {
      if(status == 0) {
         this.sendCodes(8, 0);
      } else if(status == 1) {
         this.sendCodes(9, 0);
      } else if(status == -1) {
         this.sendCodes(10, 0);
      } else if(status == -2) {
         this.sendCodes(205, 0);
      }

      return !this.running;
   }

   /**
    * Cancels every notification this app has posted, using the notification system service. A
    * failure is ignored.
    */
   public final void cancelNotifications() {
      try {
         ((NotificationManager)this.context.getSystemService("notification")).cancelAll();
      } catch (Exception ignored) {
      }

   }

   /**
    * The key is used both as a bit ORed into source and as the map key. For example, key 4 with
    * value 7 sets bit 4 and stores 4→7. The lock on the table keeps both updates together.
    */
   public final void setExtra(int key, int value) {
      ContentInfoCompatImpl table = this.extras;
      synchronized(table) {
         table.source |= key;
         ((Map)table.linkUri).put(key, value);
      }
   }

   public final void notifyState(int code, int detail) {
      StateHolder holder = this.outputMessage;
      BaseBundle bundle = holder.bundle;
      bundle.putInt("jp.garmerix.KEY_EXTRA_CODE1", code);
      bundle.putInt("jp.garmerix.KEY_EXTRA_CODE2", detail);
      androidx.lifecycle.MutableLiveData liveData = holder.liveData;
      if(liveData != null) {
         liveData.postValue(holder);
      }

   }

   /**
    * Does the same as notifyState, writing both codes into the outputMessage bundle and posting
    * it.
    */
   public final void sendCodes(int code, int detail) {
      StateHolder holder = this.outputMessage;
      BaseBundle bundle = holder.bundle;
      bundle.putInt("jp.garmerix.KEY_EXTRA_CODE1", code);
      bundle.putInt("jp.garmerix.KEY_EXTRA_CODE2", detail);
      androidx.lifecycle.MutableLiveData liveData = holder.liveData;
      if(liveData != null) {
         liveData.postValue(holder);
      }

   }

   /**
    * With start set, this builds the whole session once; with it cleared, it tears the session
    * down. Failures in the stop path are swallowed.
    */
   public final void toggleService(int startId, boolean start, boolean externalStart) {
      AppBroadcastReceiver screenReceiver = this.receiverCallback;
      Context ctx = this.context;
      // stays 1 unless the worker thread is seen to stop while waiting
      int stopResult = 0;
      if(start) {
         int wasRunning = this.running ? 1 : 0;
         if(startId != -1) {
            lastStartCode = startId;
         }

         // Only a first start builds objects. A repeated start while running falls to
         // updateFlags(2) and keeps the existing session.
         if(wasRunning == 0) {
            this.running = true;
            new Handler();
            ReceiverSettings settings = new ReceiverSettings(ctx);
            this.navState = settings;
            // A start from outside forces autoConnect to 1 in the newly loaded settings.
            if(externalStart) {
               settings.autoConnect = 1;
            }

            // When pairedIsBle is set, a ClassicConnection is used, and it gets a GattManager
            // built with this context's adapter if it has no connector yet. Otherwise a
            // PairedDeviceConnection matches by name and address and accepts "RNBT-" modules only
            // in factory mode.
            if(settings.pairedIsBle) {
               ClassicConnection connection = new ClassicConnection(settings.pairedDeviceAddress);
               if(connection.connector == null) {
                  GattManager manager = new GattManager();
                  manager.closed = false;
                  manager.state = 0;
                  manager.handler = new Handler();
                  manager.callback = null;
                  manager.address = "";
                  manager.context = ctx;
                  manager.adapter = ((BluetoothManager)ctx.getSystemService("bluetooth")).getAdapter();
                  connection.connector = manager;
               }

               this.gpsDevice = connection;
            } else {
               ReceiverSettings current = this.navState;
               String deviceName = current.pairedDeviceName;
               boolean factoryMode = current.factoryMode;
               PairedDeviceConnection connection = new PairedDeviceConnection(deviceName);
               connection.deviceAddress = current.pairedDeviceAddress;
               connection.connector = null;
               connection.rnbtFound = false;
               connection.allowRnbt = factoryMode;
               this.gpsDevice = connection;
            }

            // The driver depends on the mode: mode 0 uses the base ReceiverDevice, and other modes
            // choose by the isRzsD flag, then the isRwsReceiver flag, with UbxDevice as the
            // fallback.
            if(this.navState.isMode(0)) {
               this.fixTimer = new ReceiverDevice(this.navState, this.gpsDevice);
            } else {
               ReceiverSettings current = this.navState;
               if(current.isRzsD) {
                  this.fixTimer = new ReceiverCommandSender(current, this.gpsDevice);
               } else if(current.isRwsReceiver) {
                  this.fixTimer = new NavSession(current, this.gpsDevice);
               } else {
                  this.fixTimer = new UbxDevice(current, this.gpsDevice);
               }
            }

            ctx.registerReceiver(screenReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
            ctx.registerReceiver(screenReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
            (this.workerThread = new HandlerThread("WorkerThred", -4)).start();
            // getLooper blocks until the thread started above (priority -4, above the default 0)
            // has its looper ready. The GpsSession then runs on that thread.
            this.looper = this.workerThread.getLooper();
            GpsSession workerHandler = new GpsSession(this, this.looper);
            this.handler = workerHandler;
            // An empty first message starts the session's processing on the worker thread.
            workerHandler.sendMessage(workerHandler.obtainMessage());
         } else {
            this.extras.updateFlags(2);
         }

         String.format("startCommand Pocess=%d, startId=%d started=%d isExternalStart=%d", Integer.valueOf(android.os.Process.myPid()), Integer.valueOf(startId), Integer.valueOf(wasRunning), Integer.valueOf(externalStart ? 1 : 0));
      } else {
         // Stop order matters. The driver and connection are cancelled first so their loops end
         // before the thread is quit and waited on.
         try {
            this.running = false;
            ReceiverDevice timer = this.fixTimer;
            if(timer != null) {
               timer.cancelled = true;
            }

            lastStartCode = -1;
            BluetoothConnection device = this.gpsDevice;
            if(device != null) {
               device.cancel();
            }

            waitForWorker: {
               try {
                  // If the thread was never created, the resulting exception is caught here and
                  // the wait is skipped.
                  if(this.workerThread.isAlive()) {
                     this.workerThread.quit();
                     this.workerThread.interrupt();

                     // Each round polls up to 100 times at 10 ms, so the wait lasts at most about
                     // two seconds. A thread that ends after 250 ms breaks out in the first round.
                     for(int tries = 0; tries < 100; ++tries) {
                        if(!this.workerThread.isAlive()) {
                           break waitForWorker;
                        }

                        BluetoothConnection.sleep(10);
                     }

                     // A second interrupt before the second round, for a thread that missed the
                     // first one while between blocking calls.
                     this.workerThread.interrupt();

                     for(int tries = 0; tries < 100; ++tries) {
                        if(!this.workerThread.isAlive()) {
                           break waitForWorker;
                        }

                        BluetoothConnection.sleep(10);
                     }
                  }
               } catch (Exception ignored) {
               }

               stopResult = 1;
            }

            this.bluetoothStatus.reset();
            this.cancelNotifications();
            // State 3 carries stopResult as its detail: 0 if the thread was seen to end during the
            // wait, and 1 otherwise.
            this.notifyState(3, stopResult);
            ctx.unregisterReceiver(screenReceiver);
            TrackLogger.openedFiles.clear();
            StatePacket packet = this.powerConfig;
            if(packet != null) {
               packet.reset();
            }
         } catch (Exception ignored) {
         }
      }

   }
}

/*
 * Runs the main screen of a GNSS receiver app. It binds to JalteTorLocationService, shows
 * position, satellites, receiver status, NTRIP and survey-in panels, and hosts a Google or
 * OpenStreetMap map presenter. onCreate wires the views, restores view preferences and asks for
 * missing permissions. While that request is pending (permissionPending), onStart and onResume
 * hold back; onRequestPermissionsResult then binds the service and calls startReceiver, which
 * refreshes the Bluetooth device list, registers for platform location updates and starts a poll
 * timer. Receiver state is read through JalteTorLocationService's static members, and commands go
 * back as numeric flag or command values. onStop unbinds and writes the view settings back to the
 * default SharedPreferences.
 */
package jp.garmerix.jaltetor;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.emoji2.text.UploadProgressDialog;
import androidx.core.view.MenuCompat;
import androidx.lifecycle.Observer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.datepicker.BleScanner;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.maps.util.ParcelUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.ui2.ActivityEventHandler;
import app.ui2.DialogClickListener;
import app.ui2.DialogClickListener2;
import main.EulaCancelListener;
import main.InsetsConfigurator;
import main.LevelLongClickListener;
import main.LocationUtils;
import app.ui2.MainTask;
import app.ui2.MapActionModeCallback;
import app.ui2.SatelliteListAdapter;
import app.ui2.ScheduledTask;
import app.ui2.ScrollListener;
import app.ui2.ServiceConnectionHandler;
import app.ui2.VisibilityAnimListener;

import app.menu.CoordinateHelper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import app.layers.MeshTileManager;


import app.ui3.DelayedGattTask;
import dialogs.DmpOffsetClickListener;
import app.ui3.HelpClickListener;
import app.ui3.MultiCallbackHandler;

import firmware.FirmwareUpdateState;
import firmware.SheetSettleRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import jp.garmerix.jaltetor.inspect.RecieverDiagnosticActivity;
import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.jaltetor.view.BarGraph;
import jp.garmerix.jaltetor.view.CompassView;
import jp.garmerix.jaltetor.view.LevelView;
import jp.garmerix.jaltetor.view.LockableScrollView;
import jp.garmerix.jaltetor.view.NonScrollListView;
import jp.garmerix.jaltetor.view.SkyView;

import app.config.NtripSettings;
import app.config.ReceiverSettings;
import app.config.StatusViewHolder;
import app.config.TrackLogger;


import util.NumberParser;

import display.AppHost;
import app.map.CubeRenderer;
import app.map.FirmwareTargetSelectionListener;
import app.map.LocationSearch;
import app.map.MapFragment;
import app.map.MapPresenter;
import app.map.MapViewController;
import app.map.ScrollLayoutHolder;
import app.map.SkyPanelHolder;
import app.map.SatelliteListObserver;
import app.map.StatusPanel;
import app.map.StatusObserver;
import app.map.StatusViews;
import app.map.SurveyDialogHolder;
import app.map.WaypointDialogController;

import app.bluetooth.DeviceScanCallback;
import app.bluetooth.FirmwareDownloader;
import app.bluetooth.ScannedDevice;

import app.gnss.ModuleInfo;
import app.gnss.SatListParser;
import app.gnss.SatelliteList;

import app.ui.Dispatcher;

import org.osmdroid.views.MapView;
import overlay.OverlayHolder;

import track.TrackSink;
import track.TrackSource;

import com.google.android.material.snackbar.Snackbar;

/**
 * The activity registers itself as the listener for the LocationManager, both spinners, the seek
 * bars and fab2's long press. setMapType also passes it to the map presenter as trackOverlay,
 * trackSource and searchThread, so map taps arrive in onMapClick and onMapLongClick.
 */
public class MainActivity extends AppCompatActivity implements AppHost, LocationListener, AdapterView.OnItemSelectedListener,
    SeekBar.OnSeekBarChangeListener, TrackSink, TrackSource, LocationSearch, View.OnLongClickListener
{
/**
 * onCreate checks each entry with checkSelfPermission, and any missing one leads to a single
 * requestPermissions call with request code 1. onRequestPermissionsResult turns the grants into
 * permissionFlags bits: 1 for either Bluetooth permission, 2 for either location permission, 4 for
 * storage.
 */
public static final String[] REQUIRED_PERMISSIONS = new String[]{
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_SCAN
};

/**
 * Set to true at the end of startReceiver and false in onPause. setMapType and the map spinner use
 * it to decide whether a newly built presenter must be started and resumed at once, and
 * onLocationChanged passes it to the presenter.
 */
public static boolean isRunning = false;
// Set once Bluetooth enabling has been asked for, so the request is not repeated.
public static boolean btRequested = false;
// Set once the mock-location permission error has been shown (ActivityEventHandler code 100).
public boolean mockErrorShown = false;
// Set by the service's exit report (code 108): the process ends once the stop is handled.
public boolean exitRequested = false;
// The status scroll is locked by the user (setStatusScrollLocked); map offset mode keeps it.
public boolean scrollLocked = false;
public Switch ntripSwitch;
public Switch baselineSwitch;
public String copyrightUrl;
public Switch traceLogSwitch;
public LinearLayout deviceSelectLayout;
public LinearLayout statusLayout;
public LinearLayout satellitesLayout;
/**
 * Records which raw-log button opened the raw data dialog: 1 for onRowLogStartBtnClick, 33 for the
 * SD-card variant.
 */
public int rawLogRequest;
public LinearLayout receiverLayout;
public LinearLayout changeToBaseLayout;
public LinearLayout baseLineLayout;
public LinearLayout mbLayout;
public LinearLayout creditLayout;
public SeekBar latSeek;
public SeekBar lonSeek;
public LinearLayout headerLayout;
public CompassView ortCompass;
/**
 * Keeps the reset argument of the last connectService call: true from onStart and the permission
 * result, false from the Start button.
 */
public boolean startRequested;
public CompassView headCompass;
public FrameLayout mapLayout;
public Spinner deviceSpinner;
public Spinner mapSpinner;
public Button startButton;
public LockableScrollView statusScroll;
public FloatingActionButton fab;
public FloatingActionButton fab2;
/**
 * Built in onCreate for JalteTorLocationService. The Stop button puts the STOP action on it and
 * sends it with startForegroundService after unbinding.
 */
public Intent serviceIntent;
/**
 * Set to true by connectService as soon as bindService is called and false by disconnectService
 * after unbinding. Most receiver commands require both this flag and a non-null locationService.
 */
public boolean serviceBound;
public LocationManager locationManager;
public TextView deviceNameText;
public TextView latLonText;
public Switch versionSwitch;
public Switch motionSwitch;
/**
 * When non-null, onConnectionLost shows a connection error in this dialog.
 */
public WaypointDialogController positionDialog;
/**
 * This flag and the next two are read from preferences in onCreate and written back in onStop
 * under the same keys.
 */
public boolean satellitesVisible = true;
public boolean versionVisible = true;
public boolean baselineVisible = false;
public final StatusPanel statusPanel = new StatusPanel();
public final SkyPanelHolder skyPanel;
public final StatusViews statusViews;
public final ScrollLayoutHolder ntripHolder;
public final StatusViewHolder svinHolder;
public boolean motionVisible;
public MapPresenter mapPresenter;
/**
 * Matches the mapSpinner position: 0 no map, 1 Google map, 2 OpenStreetMap. The constructor sets
 * it to -1, so the first setMapType call never returns early.
 */
public byte mapType;
/**
 * Bit 1 is Bluetooth, bit 2 location and bit 4 storage. refreshDeviceList does nothing unless bit
 * 1 is set, and onCreate sets all three (7) when nothing needs requesting.
 */
public int permissionFlags;
/**
 * Read from the FACTORY_BLE_USE preference in startReceiver. It selects an active BLE scan over
 * the bonded-device list in refreshDeviceList, and it also makes onConnectionLost rescan.
 */
public boolean bleUse;
public int scrollPosition;
public final ScrollListener scrollListener;
/**
 * Restored from the "MapViewBundleKey" entry of the saved state. It goes to each new presenter's
 * onCreate and receives the old presenter's state when setMapType swaps maps.
 */
public Bundle mapViewBundle;
/**
 * While true, updatePositionDisplay ignores map taps. It is persisted in onStop, set by
 * setServerMode and cleared when the Google map is selected.
 */
public boolean disableBaseMode;
/**
 * Toggled by a long press on fab2, and only on the OpenStreetMap view. While set, the status
 * scroll is locked and the track is hidden.
 */
public boolean clearTraceOn;
/**
 * Runs in parallel with the deviceSpinner adapter. Index 0 is an empty ScannedDevice for the
 * "None" entry, and every later entry belongs to the name at the same spinner position, so
 * onItemSelected can look devices up by position.
 */
public final ArrayList deviceList;
/**
 * refreshDeviceList returns without scanning if it was last run less than 2000 ms ago; for
 * example, two calls 1500 ms apart produce one scan.
 */
public long lastScanTime;
public FirmwareUpdateState firmwareUpdate;
public UploadProgressDialog fileTransfer;
public final Handler handler;
/**
 * True while the permission request from onCreate is outstanding. onStart, onResume and
 * updateLocationUpdates skip binding, receiver start and location registration while it is set.
 * onRequestPermissionsResult clears it, and so does activity result 100.
 */
public boolean permissionPending;
/**
 * 1 while this activity is registered with the LocationManager, 0 otherwise. requestLocation and
 * onPause use it to remove the old registration first.
 */
public int locationRequestState;
/**
 * Set before MainTask 2 is posted, so further taps on the add-point button are ignored while it
 * stays set.
 */
public boolean addPointPending;
public final MapActionModeCallback mapActionCallback;
/**
 * The fine-position action mode opened by a long press on the map. While it is non-null,
 * onLocationChanged stops moving the map, and clearTrace and onChangeToBaseButtonClick finish it.
 */
public ActionMode actionMode;
public boolean traceLogVisible;
public final Handler uiHandler;
public final MainTask deferredTask;
/**
 * Created lazily in startReceiver as a daemon Timer and cancelled and dropped in onPause, since a
 * cancelled Timer cannot take new tasks.
 */
public Timer pollTimer;
public final ActivityEventHandler posEventHandler;
public boolean modeFlag;
public final ActivityEventHandler levelEventHandler;
public final ActivityEventHandler statusEventHandler;
public final ActivityEventHandler satEventHandler;
/**
 * Most handlers send nothing to the service unless this is non-null; the commands themselves go
 * through static methods of JalteTorLocationService.
 */
public JalteTorLocationService locationService;
public final ServiceConnectionHandler serviceConnection;

    /**
     * Builds the helper holders and listeners before any view exists. onCreate later fills their
     * view references. The observers made with indexes 0 to 3 (or 0 to 4) all share the holder
     * they are given.
     */
    public MainActivity()
    {
      SkyPanelHolder sky = new SkyPanelHolder();
      sky.satelliteAdapter = null;
      sky.satelliteListener = new SatelliteListObserver(sky, 0);
      sky.skyListener = new SatelliteListObserver(sky, 1);
      sky.referenceSolution = null;
      sky.ephemerisListener = new SatelliteListObserver(sky, 2);
      sky.almanacListener = new SatelliteListObserver(sky, 3);
      sky.skyAngle = 15.0f;
      skyPanel = sky;
      StatusViews views = new StatusViews();
      views.clockObserver = new StatusObserver(views, 0);
      views.satObserver = new StatusObserver(views, 1);
      views.posObserver = new StatusObserver(views, 2);
      views.solutionObserver = new StatusObserver(views, 3);
      views.timeObserver = new StatusObserver(views, 4);
      views.graphVisible = true;
      statusViews = views;
      ScrollLayoutHolder ntrip = new ScrollLayoutHolder();
      // The NTRIP button starts with the pause icon. onCreate copies the icon id into the button's
      // tag, and onNtripControl compares that tag with this drawable to choose between its two
      // commands.
      ntrip.playIcon = android.R.drawable.ic_media_pause;
      ntrip.ntripMessageCount = 0;
      ntrip.updateTask = new Dispatcher(13, ntrip);
      ntripHolder = ntrip;
      StatusViewHolder svin = new StatusViewHolder();
      svin.visible = false;
      svin.labelF = null;
      svin.labelG = new Dispatcher(15, svin);
      svinHolder = svin;
      motionVisible = false;
      mapPresenter = null;
      // -1 matches no spinner position, so restoring the saved map type in onCreate always builds
      // a presenter.
      mapType = -1;
      permissionFlags = 0;
      bleUse = false;
      scrollPosition = 0;
      scrollListener = new ScrollListener(this);
      mapViewBundle = null;
      disableBaseMode = false;
      clearTraceOn = false;
      deviceList = new ArrayList<>();
      lastScanTime = 0L;
      firmwareUpdate = null;
      fileTransfer = null;
      handler = new Handler();
      permissionPending = false;
      locationRequestState = 0;
      addPointPending = false;
      mapActionCallback = new MapActionModeCallback(this);
      actionMode = null;
      traceLogVisible = false;
      uiHandler = new Handler();
      deferredTask = new MainTask(this, 3);
      pollTimer = null;
      posEventHandler = new ActivityEventHandler(this, 0);
      modeFlag = false;
      levelEventHandler = new ActivityEventHandler(this, 1);
      statusEventHandler = new ActivityEventHandler(this, 2);
      satEventHandler = new ActivityEventHandler(this, 3);
      locationService = null;
      serviceConnection = new ServiceConnectionHandler(this, 0);
    }

    /**
     * Shows a message with an OK button whose listener wraps onOk. Any exception while building or
     * showing the dialog is swallowed, and then no dialog appears.
     */
    public static void showAlert(MainActivity activity, String message, androidx.activity.ActionRunnable onOk)
    {
      try
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setPositiveButton("OK", new DialogClickListener(activity, 0, onOk));
        builder.show();
      }
      catch(Exception ex)
      {
      }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // permitAll lifts StrictMode checks on this thread, so the many synchronous
      // SharedPreferences commits and file checks on the main thread are not reported.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
      Context context = getApplicationContext();
      try {
        // osmdroid reads its settings from the default SharedPreferences; this has to happen
        // before setMapType creates an OpenStreetMap MapView. A failure here is ignored.
        org.osmdroid.config.Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
      } catch (Exception e) {
      }
      setContentView(R.layout.activity_main);

      int flag = getWindow().getDecorView().getSystemUiVisibility();

      GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
      int availabilityCode = instance.isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);

      // A nonzero result means Play services are missing or unusable. The platform error dialog is
      // shown with request code 21, and startup continues either way.
      if (availabilityCode != 0) {
        instance.showErrorDialogFragment(this, availabilityCode, 21, null);
      }

      // Migrates stored preferences before anything below reads them.
      ReceiverSettings.migratePreferences(this);

      deviceSelectLayout = (LinearLayout)findViewById(R.id.lyDeviceSelect);

      deviceNameText = (TextView)findViewById(R.id.txtDeviceName);
      deviceSpinner = (Spinner)findViewById(R.id.spnDevices);
      mapSpinner = (Spinner)findViewById(R.id.spnMap);

      // The three entries are added in map-type order, so the selected position can go straight to
      // setMapType as a byte.
      ArrayAdapter<String> mapAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_item);
      mapAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
      mapAdapter.add("No map");
      mapAdapter.add("Google Map");
      mapAdapter.add("Open street Map");
      mapSpinner.setAdapter(mapAdapter);
      mapSpinner.setOnItemSelectedListener(this);

      startButton = (Button)findViewById(R.id.start_button);
      changeToBaseLayout = (LinearLayout)findViewById(R.id.lyChangeToBase);
      statusScroll = (LockableScrollView)findViewById(R.id.layStatus);
      statusLayout = (LinearLayout)findViewById(R.id.lyStatus);
      satellitesLayout = (LinearLayout)findViewById(R.id.lySatellites);
      receiverLayout = (LinearLayout)findViewById(R.id.lyReceiver);
      headerLayout = (LinearLayout)findViewById(R.id.lyHeader);
      baseLineLayout = (LinearLayout)findViewById(R.id.lyBaseLine);
      mbLayout = (LinearLayout)findViewById(R.id.lyMbBaseLine);

      latSeek = (SeekBar)findViewById(R.id.sbLat);
      lonSeek = (SeekBar)findViewById(R.id.sbLon);

      fab = (FloatingActionButton)findViewById(R.id.fab);
      fab2 = (FloatingActionButton)findViewById(R.id.fab2);
      // A long press on fab2 ends in onLongClick, which toggles clearTraceOn.
      fab2.setOnLongClickListener(this);

      TextView link = (TextView)findViewById(R.id.txtCreditlink);
      link.setText(Html.fromHtml(getString(R.string.open_street_map)));
      LevelView lvView = (LevelView)findViewById(R.id.levelView);
      lvView.setOnLongClickListener(new LevelLongClickListener(this));

      creditLayout = (LinearLayout)findViewById(R.id.lyCredit);

      latLonText = (TextView)findViewById(R.id.txtLatLon);

      ortCompass = (CompassView)findViewById(R.id.ortCompass);
      headCompass = (CompassView)findViewById(R.id.headCompass);
      ntripSwitch = (Switch)findViewById(R.id.swNtrip);

      //
      // Motion view
      //
      ViewGroup motionView = (ViewGroup)findViewById(R.id.lyMotionView);

      // The GL view is built in code and added to the motion layout. RENDERMODE_WHEN_DIRTY draws a
      // frame only when a render is requested, not continuously.
      GLSurfaceView surView = new GLSurfaceView(this);
      CubeRenderer cr = new CubeRenderer();
      cr.vertexBuffer = new Dispatcher(12);

      surView.setRenderer(cr);
      surView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

      motionView.addView(surView);

      LevelView levelView = (LevelView)findViewById(R.id.levelView);

      this.statusPanel.glView = surView;
      this.statusPanel.attitude = cr;
      this.statusPanel.levelView = levelView;

        //
        // Status view
        //
        this.statusPanel.coordinateHelper = new CoordinateHelper(9);

        this.statusPanel.titleText = (TextView)findViewById(R.id.txtNaviTitle);
        this.statusPanel.timeText = (TextView)findViewById(R.id.txtTime);
        this.statusPanel.latitudeLabel = (TextView)findViewById(R.id.txtLatTitle);
        this.statusPanel.longitudeLabel = (TextView)findViewById(R.id.txtLonTitle);
        this.statusPanel.altitudeLabel = (TextView)findViewById(R.id.txtAltitudeTitle);
        this.statusPanel.latitudeText = (TextView)findViewById(R.id.txtLatitude);
        this.statusPanel.longitudeText = (TextView)findViewById(R.id.txtLongitude);
        this.statusPanel.heightText = (TextView)findViewById(R.id.txtEllipsoid);
        this.statusPanel.altitudeText = (TextView)findViewById(R.id.txtAltitude);
        this.statusPanel.speedText = (TextView)findViewById(R.id.txtSpeed);
        this.statusPanel.rangeText = (TextView)findViewById(R.id.txtAccuracy);
        this.statusPanel.stdDevText = (TextView)findViewById(R.id.txtDop);
        TextView txtEllipsoidTitle = (TextView)findViewById(R.id.txtEllipsoidTitle);
        this.statusPanel.ageText = (TextView)findViewById(R.id.txtBearing);
        this.statusPanel.hdopText = (TextView)findViewById(R.id.txtBearingAcc);
        this.statusPanel.statusText = (TextView)findViewById(R.id.txtFixtype);
        this.statusPanel.satCountText = (TextView)findViewById(R.id.txtUsedSatellites);

        this.statusPanel.levelLayout = (LinearLayout)findViewById(R.id.lyMotionValue);
        this.statusPanel.compassView = (CompassView)findViewById(R.id.headCompass);
        this.statusPanel.yawText = (TextView)findViewById(R.id.txtHead);
        this.statusPanel.rollText = (TextView)findViewById(R.id.txtRoll);
        this.statusPanel.pitchText = (TextView)findViewById(R.id.txtPitch);
        this.statusPanel.directionText = (TextView)findViewById(R.id.txtDmpOffset);
        this.statusPanel.fixStatusText = (TextView)findViewById(R.id.txtFixMode);
        this.statusPanel.defaultColor = this.statusPanel.pitchText.getTextColors();

        this.statusPanel.rtkLayout = (LinearLayout)findViewById(R.id.lyBaseLine);
        this.statusPanel.detailLayout = (LinearLayout)findViewById(R.id.lyMbBaseLine);
        this.statusPanel.northText = (TextView)findViewById(R.id.txtRelPosN);
        this.statusPanel.eastText = (TextView)findViewById(R.id.txtRelPosE);
        this.statusPanel.verticalText = (TextView)findViewById(R.id.txtRelPosD);
        this.statusPanel.extraText = (TextView)findViewById(R.id.txtRelPosLen);
        this.statusPanel.distanceText = (TextView)findViewById(R.id.txtRelPosHead);
        this.statusPanel.xValueText = (TextView)findViewById(R.id.txtMbRelPosN);
        this.statusPanel.yValueText = (TextView)findViewById(R.id.txtMbRelPosE);
        this.statusPanel.zValueText = (TextView)findViewById(R.id.txtMbRelPosD);
        this.statusPanel.wValueText = (TextView)findViewById(R.id.txtMbRelPosLen);
        this.statusPanel.vValueText = (TextView)findViewById(R.id.txtMbRelPosHead);
        this.statusPanel.infoText = (TextView)findViewById(R.id.txtRelStatus);
        this.statusPanel.totalDistanceText = (TextView)findViewById(R.id.txtRelPosHeadAcc);
        this.statusPanel.fixRatioText = (TextView)findViewById(R.id.txtRelMsg);
        LinearLayout lyMbMsgTotal = (LinearLayout)findViewById(R.id.lyMbMsgTotal);
        LinearLayout lyMbFixType = (LinearLayout)findViewById(R.id.lyMbFixMode);
        LinearLayout lyMbHeadAcc = (LinearLayout)findViewById(R.id.lyMbHeadAcc);
        // Two text colour spans (green, yellow) kept on the status panel for colouring its texts.
        this.statusPanel.colorSpans[0] = new ForegroundColorSpan(Color.GREEN);
        this.statusPanel.colorSpans[1] = new ForegroundColorSpan(Color.YELLOW);

            // Sets the navigation labels once the panel's TextViews are bound; onActivityResult
            // repeats this after the settings screen returns.
            this.statusPanel.updateLabels(this);

            //
            // Satellites Sky view
            //
              this.skyPanel.satelliteList = (NonScrollListView)this.findViewById(R.id.lstSatellites);
              this.skyPanel.skyView = (SkyView)findViewById(R.id.skyView);
              SatelliteListAdapter satAdapter = new SatelliteListAdapter();
              satAdapter.snapshot = new SatelliteList();
              satAdapter.ruleSet = new SatListParser();
              satAdapter.colorSpans = new ForegroundColorSpan[5][5];
              satAdapter.text = new SpannableStringBuilder();
              satAdapter.levels = new int[4];
              satAdapter.colors = new int[4];
              satAdapter.ids = new int[4];
              satAdapter.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

              // The span table is 5 by 5, but only rows 0 to 3 are replaced. In each of them,
              // index 0 stays null and indexes 1 to 4 get the four colours. The null assignment on
              // row 0 is overwritten by the first loop.
              satAdapter.colorSpans[0] = null;
              for(int i = 0; i < 4; i++)
              {
                satAdapter.colorSpans[i] = new ForegroundColorSpan[5];
              }
              for(int i = 0; i < 4; i++)
              {
                satAdapter.colorSpans[i][1] = new ForegroundColorSpan(Color.GREEN);
                satAdapter.colorSpans[i][2] = new ForegroundColorSpan(Color.RED);
                satAdapter.colorSpans[i][3] = new ForegroundColorSpan(Color.YELLOW);
                satAdapter.colorSpans[i][4] = new ForegroundColorSpan(0x800000);
              }
              this.skyPanel.satelliteAdapter = satAdapter;
              this.skyPanel.satelliteList.setAdapter(satAdapter);

              //
              // Status View
              //
              this.statusViews.timeText = (TextView)findViewById(R.id.txtUpdateRateCaption);
              this.statusViews.frequencyText = (TextView)findViewById(R.id.txtUpdateRate);
              this.statusViews.intervalText = (TextView)findViewById(R.id.txtPowerMode);
              this.statusViews.latitudeText = (TextView)findViewById(R.id.txtSwVer);
              this.statusViews.longitudeText = (TextView)findViewById(R.id.txtHwVer);
              this.statusViews.altitudeText = (TextView)findViewById(R.id.txtExtInfo);
              this.statusViews.sourceText = (TextView)findViewById(R.id.txtMockMode);
              this.statusViews.fixText = (TextView)findViewById(R.id.txtLogginng);
              this.statusViews.detailLayout = (LinearLayout)findViewById(R.id.lyPowerMode);
              this.statusViews.graphLayout = (LinearLayout)findViewById(R.id.lyMsgNum);
              this.statusViews.sampleText = (TextView)findViewById(R.id.txtMsgNum);
              this.statusViews.barGraph = (BarGraph)findViewById(R.id.barAvailable);
              this.statusViews.flagsText = (TextView)findViewById(R.id.txtDevFunc);
              this.statusViews.signalLayout = (LinearLayout)findViewById(R.id.lyBtStatus);
              this.statusViews.statusText = (TextView)findViewById(R.id.txtBtStatus);
              this.statusViews.skyIcon = (ImageView)findViewById(R.id.imgBtStatus);
              this.statusViews.hardwareText = (TextView)findViewById(R.id.txtWifiDmpInfo);
              LinearLayout lyMonitoringMode = (LinearLayout)findViewById(R.id.lyMonitoringMode);

              this.statusViews.profileText = (TextView)findViewById(R.id.txtMonitoringMode);
              this.statusViews.sensorLayout = (LinearLayout)findViewById(R.id.lyLogSD);
              this.statusViews.leftLabel = (TextView)findViewById(R.id.txtRawLogStat);
              this.statusViews.rightLabel = (TextView)findViewById(R.id.txtNmeaLogStat);
              this.statusViews.primaryLabel = (TextView)findViewById(R.id.txtRawLogStatSD);
              this.statusViews.secondaryLabel = (TextView)findViewById(R.id.txtNmeaLogStatSD);
              this.statusViews.flagsLayout = (LinearLayout)findViewById(R.id.lyRawLog);
              this.statusViews.rightButton = (ImageView)findViewById(R.id.nmeaButton);
              this.statusViews.secondaryButton = (ImageView)findViewById(R.id.nmeaButtonSD);
              this.statusViews.leftButton = (ImageView)findViewById(R.id.imgRowData);
              this.statusViews.primaryButton = (ImageView)findViewById(R.id.imgRowDataSD);
              this.statusViews.profileText.setText("");
              this.statusViews.barGraph.setMax(2048);
              this.statusViews.barGraph.setRText("Full");
              this.statusViews.defaultTextColor = this.statusViews.timeText.getTextColors();
              this.statusViews.setGraphVisible(false);
              this.statusViews.updateProfileName();
              // Each log play state is set to true and then to false, so both paths of the two
              // setters run once and the buttons end in the false state.
              this.statusViews.setPrimaryPlayState(true);
              this.statusViews.setSecondaryPlayState(true);
              this.statusViews.setPrimaryPlayState(false);
              this.statusViews.setSecondaryPlayState(false);

          //
          // NTRIP view
          //
            ntripHolder.scrollView =  (LockableScrollView)findViewById(R.id.layStatus);
            ntripHolder.traceLogLayout = (LinearLayout)findViewById(R.id.lyTraceLog);
            ntripHolder.ntripTypeText = (TextView)findViewById(R.id.txtNtripType);
            ntripHolder.localAddrText = (TextView)findViewById(R.id.txtNtripLocalAddr);
            ntripHolder.hostText = (TextView)findViewById(R.id.txtNtripHost);
            ntripHolder.mountPointText = (TextView)findViewById(R.id.txtNtripMountPoint);
            ntripHolder.statusText = (TextView)findViewById(R.id.txtNtripStatus);
            ntripHolder.localAddrLayout = (LinearLayout)findViewById(R.id.lyLoacalAddress);
            ntripHolder.hostLayout = (LinearLayout)findViewById(R.id.lyNtripHost);
            ntripHolder.mountPointLayout = (LinearLayout)findViewById(R.id.lyNtripMountPoint);
            ntripHolder.stateText = (TextView)findViewById(R.id.txtNtripState);
            ntripHolder.msgRateText = (TextView)findViewById(R.id.txtNtripMsgRate);
            ntripHolder.ntripSwitch = (Switch)findViewById(R.id.swNtrip);
            // The NTRIP holder itself is the switch's click listener, so switch taps are handled
            // there, not in this activity.
            this.ntripHolder.ntripSwitch.setOnClickListener(this.ntripHolder);
            ntripHolder.errorLayout = (LinearLayout)findViewById(R.id.lyNtripError);
            ntripHolder.errorText = (TextView)findViewById(R.id.txtNtripError);
            ntripHolder.errorText.setTextColor(Color.RED);
            ntripHolder.ntripLayout = (LinearLayout)findViewById(R.id.lyNtrip);
            ntripHolder.wifiLayout = (LinearLayout)findViewById(R.id.lyWiFiSSID);
            ntripHolder.wifiSsidText = (TextView)findViewById(R.id.txtWiFiSSID);
            ntripHolder.progressBar = (ProgressBar)findViewById(R.id.pgSmall);
            ntripHolder.serviceButton = (ImageButton)findViewById(R.id.btnServiceControl);
            // The tag holds the drawable id currently shown, because an ImageButton cannot report
            // its image resource id; onNtripControl reads this tag.
            ntripHolder.serviceButton.setImageResource(ntripHolder.playIcon);
            ntripHolder.serviceButton.setTag(Integer.valueOf(ntripHolder.playIcon));
            // Survey-In Control View
            svinHolder.labelF = this;
            svinHolder.panel = (LinearLayout)findViewById(R.id.lySvin);
            svinHolder.lineOne = (TextView)findViewById(R.id.txtSvinStatus);
            svinHolder.lineTwo = (TextView)findViewById(R.id.txtSvinTime);
            svinHolder.lineThree = (TextView)findViewById(R.id.txtSvinAcc);
            svinHolder.visible = false;

            this.traceLogSwitch = (Switch)findViewById(R.id.swTraceLog);

            this.versionSwitch = (Switch)findViewById(R.id.swVersion);

            this.motionSwitch = (Switch)findViewById(R.id.swMotion);
            // The motion switch and its values start hidden; the preference block below shows them
            // only if motionVisible was saved as true.
            this.motionSwitch.setVisibility(View.GONE);

            LinearLayout lyMotionValue = (LinearLayout)findViewById(R.id.lyMotionValue);
            lyMotionValue.setVisibility(View.GONE);

            this.baselineSwitch = (Switch)findViewById(R.id.swBaseline);

            final TextView txtVersion = (TextView)findViewById(R.id.txtVersion);

            serviceIntent = new Intent(this, JalteTorLocationService.class);
            // Acquire a reference to the system Location Manager
            locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

            mapLayout = (FrameLayout)findViewById(R.id.lyMap);
            // The map is 400 × scaledDensity pixels high; with a scaledDensity of 2.0 that is 800
            // px.
            mapLayout.getLayoutParams().height = (int)(getResources().getDisplayMetrics().scaledDensity * 400.0f);

          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          // Normalises the auto-connect interval. The int read through ParcelUtils and the string
          // read from the package-name "_preferences" file come from the same store that
          // getDefaultSharedPreferences uses. The value is rounded into the list below and written
          // back as a string only when it differs.
          if (sp.contains("PREF_AUTO_MATIC_CONNECT")) {
            int reconnectInterval = ParcelUtils.getIntPref(sp, "PREF_AUTO_MATIC_CONNECT", 0);

            SharedPreferences sp3 = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
            int listVal = 0;
            if (sp3.contains("PREF_AUTO_MATIC_CONNECT")) {
              String defaultValue = "0";
              try {
                defaultValue = Integer.toString(0);
              } catch (Exception e) {
              }
              String prefString = sp3.getString("PREF_AUTO_MATIC_CONNECT", defaultValue);
              int currentTimeout = 0;

              try {
                currentTimeout = Integer.parseInt(prefString);
              } catch (Exception e) {
                currentTimeout = 0;
              }
              listVal = currentTimeout;
            }
            // Round the stored interval up to the nearest selectable value
            int[] values = {0, 10, 20, 30, 60, 120, 240};
            // A stored 45 stops at 60 (45 > 30, 45 ≤ 60); a stored 500 exceeds every entry and
            // ends as the last value, 240; a negative value ends as 0.
            for (int i = 0; i < values.length; i++) {
              if (listVal <= values[i]) {
                listVal = values[i];
                break;
              }
              if (i == values.length - 1) {
                listVal = values[i];
              }
            }

            // Nothing is written when the rounded value already matches the int read through
            // ParcelUtils, so repeated starts leave the preference untouched.
            if (reconnectInterval != listVal) {
              SharedPreferences.Editor editor = sp.edit();
              editor.putString("PREF_AUTO_MATIC_CONNECT", Integer.toString(listVal));
              editor.commit();
            }
          }

            ActionBar actionBar = getActionBar();
            UiModeManager uiModeMan = (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);
            boolean isTV = uiModeMan.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

            // The in-layout toolbar is shown only when an action bar exists and the device runs in
            // television UI mode.
            if(actionBar != null && isTV)
            {
              ((LinearLayout)findViewById(R.id.toolBar)).setVisibility(View.VISIBLE);
            }
            applyViewSettings();
            txtVersion.setText("Ver:" + NumberParser.getAppVersion(this));

            if(savedInstanceState != null)
            {
                // The saved map state must be available before setMapType below, because the new
                // presenter's onCreate receives mapViewBundle.
                mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
            }
            try
            {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                disableBaseMode = pref.getBoolean("disableBaseMode", false);
                // Defaults to 1 (Google map), and only the low 8 bits are kept. setSelection fires
                // onItemSelected later, and the setMapType call it makes then returns early
                // because the type already matches.
                byte savedType = (byte)(pref.getInt("mapType", 1) & 0xff);
                mapSpinner.setSelection(savedType);
                setMapType(savedType);
                boolean mapPictureVisible = pref.getBoolean("mapPictureVisible", false);
                if(mapPresenter != null)
                {
                  if(mapPictureVisible)
                  {
                    // Bit 1 of followMode mirrors the saved mapPictureVisible preference, which
                    // onStop derives from the same bit. initMap runs again so the presenter
                    // applies the changed bit.
                    mapPresenter.followMode |= 1;
                  }
                  else
                  {
                    mapPresenter.followMode &= ~1;
                  }
                  mapPresenter.initMap();
                }
                satellitesVisible = pref.getBoolean("satellitesVisible", true);
                versionVisible = pref.getBoolean("versionVisible", false);
                baselineVisible = pref.getBoolean("baselineVisible", false);
                motionVisible = pref.getBoolean("motionVisible", false);
                if(motionVisible) motionSwitch.setVisibility(View.VISIBLE);
                motionSwitch.setChecked(motionVisible);
                LinearLayout lyMotion = (LinearLayout)findViewById(R.id.lyMotionValue);
                lyMotion.setVisibility(motionVisible ? View.VISIBLE : View.GONE);
                ortCompass.setRotateScale(pref.getBoolean("compassRotateScale", false));
                headCompass.setRotateScale(pref.getBoolean("headCompassRotateScale", false));
                ntripSwitch.setChecked(pref.getBoolean("ntripViewVisible", false));
                Switch baselineSwitch = (Switch)findViewById(R.id.swBaseline);
                baselineSwitch.setChecked(baselineVisible);
                baselineSwitch.setVisibility(baselineVisible ? View.VISIBLE : View.GONE);
                baseLineLayout.setVisibility(baselineVisible ? View.VISIBLE : View.GONE);
                mbLayout.setVisibility(baselineVisible ? View.VISIBLE : View.GONE);
                traceLogSwitch.setChecked(pref.getBoolean("logControlViewVisible", false));
                // Calling the switch handler directly replays its fade-in, so the trace log view
                // matches the restored switch.
                if(traceLogSwitch.isChecked())
                {
                  onLogBtnClick(traceLogSwitch);
                }
                versionSwitch.setChecked(versionVisible);
                receiverLayout.setVisibility(versionVisible ? View.VISIBLE : View.GONE);
                // Only the hidden case needs work here, since the satellites layout is visible by
                // default. The service flag is sent only if a service is already attached.
                if(!satellitesVisible)
                {
                  Switch chkSatellites = (Switch)findViewById(R.id.swSatellites);
                  chkSatellites.setChecked(satellitesVisible);
                  satellitesLayout.setVisibility(satellitesVisible ? View.VISIBLE : View.GONE);

                  if(locationService != null) JalteTorLocationService.setFlags(8192);
                }
                SkyView skyView = (SkyView)findViewById(R.id.skyView);
                if(skyView != null) skyView.setRotateMode(pref.getBoolean("skyViewRotateMode", false));
            }
            catch(Exception ex)
            {
            }

            // Request battery permission
            try {
              // Asks once per start to exempt the app from battery optimisation, using request
              // code 16. Any failure, such as a missing PowerManager or no activity for the
              // intent, is ignored.
              if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
                Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 16);
              }
            } catch (Exception e) {
            }

          boolean alterDlg = false;
          boolean neverAsked = false;
          try {
            // alterDlg is set if any permission is missing. neverAsked is set when, for a missing
            // permission, the platform says no rationale should be shown, which holds both on the
            // first request and after a permanent denial.
            for(String perm : REQUIRED_PERMISSIONS)
            {
              if(checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
              {
                alterDlg = true;
                if(!shouldShowRequestPermissionRationale(perm))
                {
                  neverAsked = true;
                }
              }
            }

            if(neverAsked)
            {
              try
              {
                SharedPreferences altPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                int state = altPref.getInt("APP_ALT", 0);
                // APP_ALT goes from 0 to 1 only once; later starts find 1 and leave it.
                if(state == 0)
                {
                  SharedPreferences.Editor editor = altPref.edit();
                  editor.putInt("APP_ALT", state + 1);
                  editor.commit();
                }
              }
              catch(Exception ex)
              {
              }
            }
          } catch (Exception ex) {
          }
          if(alterDlg)
          {
            // Request code 1 sends the answer to onRequestPermissionsResult, which performs the
            // startup that permissionPending held back.
            requestPermissions(REQUIRED_PERMISSIONS, 1);
          }
          permissionPending = alterDlg;
          // With everything granted, all three permission bits are set and no result callback will
          // come.
          if(!alterDlg) permissionFlags = 0x7;

          statusViews.updateProfileName();
        }

        @Override
        public final void onPause()
        {
          super.onPause();

          // Cancelling stops the ScheduledTask polling; the next startReceiver builds a fresh
          // Timer because this field is null again.
          if(pollTimer != null)
          {
            pollTimer.cancel();
            pollTimer = null;
          }

          isRunning = false;
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          if(mapPresenter != null)
          {
            mapPresenter.onPause();
          }
            try
            {
                // Only removes updates if requestLocation registered them, then marks the activity
                // as unregistered.
                if(locationManager != null && locationRequestState > 0)
                {
                    locationRequestState = 0;
                    locationManager.removeUpdates(this);
                }
            }
            catch(Exception ex)
            {
            }
        }

    public void onAddPoint(View view)
    {
      // Ignores taps while an earlier add-point task is pending; the task is posted, not run
      // inline.
      if(addPointPending) return;
      addPointPending = true;
      handler.post(new MainTask(this, 2));
    }

    @Override
    public final void onBackPressed()
    {
      super.onBackPressed();
      try
      {
        // Blocks the UI thread for 200 ms after the default back handling, then finishes the
        // activity.
        Thread.sleep(200L);
      }
      catch(InterruptedException ex)
      {
        ex.printStackTrace();
      }
      finish();
    }

    public void onBaseLineBtnClick(View view)
      {
        Switch baseLineSwitch = (Switch)view;
        // The baseline panel counts as visible only if the switch is both checked and shown; a
        // hidden switch always hides the panel.
        baselineVisible = baseLineSwitch.isChecked() && baseLineSwitch.getVisibility() == View.VISIBLE;
        baseLineLayout.setVisibility(baselineVisible ? View.VISIBLE : View.GONE);
        animateVisibility(baseLineLayout, baselineVisible);
        if(locationService != null)
        {
          // Sends command value 8388608 to the service with 1 when the baseline panel is shown and
          // 0 when hidden.
          JalteTorLocationService.sendCommand(8388608, baselineVisible ? 1 : 0);
        }
      }

        public void onBtnLogfilesClick(View view)
        {
            Intent intent = new Intent(MainActivity.this, DataActivity.class);

            startActivity(intent);
        }

        public void onBtnSettingClick(View view)
            {
                Intent intent = new Intent(MainActivity.this, PrefActivity.class);

                // Request code 10: onActivityResult refreshes the profile name and labels, posts
                // MainTask 4 after 500 ms and reapplies the view settings.
                startActivityForResult(intent, 10);
            }

            public void onChangeToBaseButtonClick(View view)
            {
              if(mapPresenter == null) return;
              if(actionMode != null)
              {
                actionMode.finish();
              }

              LatLng latLng = mapPresenter.getPosition();
              // The current position needs a service, a presenter position, a non-empty ellipsoid
              // height text, and a latitude and longitude that are both non-zero. Otherwise the
              // snackbar error is shown and nothing is stored.
              if(locationService != null && latLng != null
                && !statusPanel.heightText.getText().toString().equals("")
                && latLng.latitude != 0.0
                && latLng.longitude != 0.0)
              {
                String height = statusPanel.heightText.getText().toString();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                // Coordinates are written with eight decimals in Locale.US so the decimal
                // separator is always a dot; for example 35.12345678 stays "35.12345678" on any
                // device locale.
                editor.putString("PREF_TMODE_LAT", String.format(Locale.US, "%.8f", latLng.latitude));
                editor.putString("PREF_TMODE_LON", String.format(Locale.US, "%.8f", latLng.longitude));
                editor.putString("PREF_TMODE_HEIGHT", height);
                editor.putString("PREF_TMMODE_ANT_HEIGHT", "0");
                editor.putBoolean("PREF_SURVEYIN_MODE", false);
                byte fixFlags = statusPanel.fixFlags;
                // Maps the panel's fix flags to the stored position-info code: 0 gives "0", 1
                // gives "3", 2 gives "1", and any other value gives "2".
                editor.putString("PREF_TMODE_POS_INFO", fixFlags == 0 ? "0" : fixFlags == 1 ? "3" : fixFlags == 2 ? "1" : "2");

                editor.commit();
                // The P2P checkbox picks the flag sent next: 4096 when checked, 2048 otherwise.
                // Both are sent only after the commit, so the stored base position is already
                // saved.
                int e = ((CheckBox)findViewById(R.id.chkP2P)).isChecked() ? 4096 : 2048;

                JalteTorLocationService.setFlags(e);
                applyFollow(true);
                changeToBaseLayout.setVisibility(View.GONE);
              }
              else
              {
                showSnackbar("Error! Invalid current position.");
              }
            }

        @Override
        public final boolean onContextItemSelected(MenuItem item) {

          // Item 301 opens the log screen in mode 1002 for a result; onActivityResult loads the
          // returned "filename" as waypoints.
          AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

          switch (item.getItemId()) {
            case 301:
              Intent intent = new Intent(MainActivity.this, DataActivity.class);
              intent.putExtra("mode", 1002);
              startActivityForResult(intent, 1002);
              return true;
            case 302:
              try
              {
                // An empty name with false clears the waypoint target; failures, such as a missing
                // presenter, are ignored.
                mapPresenter.toggleTarget("", false);
              }
              catch (Exception e)
              {
              }
              return true;
            case 303:
              // The checked state is flipped by hand because the menu does not toggle checkable
              // items. Unchecking hides the current marker and loads an empty target file.
              boolean checked = !item.isChecked();
              item.setChecked(checked);
              try {
                if(checked)
                {
                  mapPresenter.loadTargets(true);
                }
                else
                {
                  mapPresenter.showCurMarker = false;
                  mapPresenter.targetFile.loadFile("", false);
                  mapPresenter.onTargetsLoaded(false);
                }
              } catch (Exception e) {
              }
              return true;
          }
          return super.onContextItemSelected(item);
        }

        public void onCopyrightClick(View view) {

          try {

            TextView txt_credit = (TextView) view;
            if (!copyrightUrl.equals("")) {
              Uri uri = Uri.parse(copyrightUrl);
              Intent intent = new Intent(Intent.ACTION_VIEW, uri);
              startActivity(intent);
            }
          } catch (Exception ex) {
            showSnackbar("Can not start web browser");
          }

        }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
          super.onCreateContextMenu(menu, v, menuInfo);

          // Only the fab has a context menu, and setMapType registers it only for map types 1 and
          // 2. The waypoint items exist only on OpenStreetMap; on the Google map a toast appears
          // instead.
          if (v == this.fab) {

          if ( mapType == 2) {

            menu.add(0, 301, 1, R.string.context_load_waypoint_title);
            menu.add(0, 302, 2, R.string.context_clear_waypoint_title);
            MenuItem mi = menu.add(0, 303, 3, R.string.context_show_current_waypoint_title);
            mi.setCheckable(true);
            // The check mark reflects whether the presenter currently shows the current-waypoint
            // marker.
            mi.setChecked(mapPresenter.showCurMarker);
          } else {
              Toast.makeText(MainActivity.this, "Waypoints cannot be displayed on Google Maps.", Toast.LENGTH_LONG).show();
            }
          }

        }

        @Override
        public final boolean onCreateOptionsMenu(Menu menu)
        {

            super.onCreateOptionsMenu(menu);

            //
            // Common
            //
            MenuCompat.setGroupDividerEnabled(menu, true);
            // Item ids here are the cases handled in onOptionsItemSelected, and the order values
            // set their position in the menu.
            MenuItem settingItem = menu.add(0, 10, 1001, "Settings");
            settingItem.setIcon(2131230913);
            settingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem helpItem = menu.add(0, 3, 999, "Help");
            helpItem.setIcon(2131230914);
            helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            MenuItem logsItem = menu.add(0, 11, 1002, R.string.title_activity_log_list);
            logsItem.setIcon(2131230912);
            logsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            //
            // Receiver Control
            //
            Menu rc = menu.addSubMenu(0, 20, 2000, R.string.menu_reciever);
            rc.add(0, 1, 1900, R.string.menu_reciever_hotstart);
            rc.add(0, 2, 1901, R.string.mene_reciever_restart_host_cpu);
            rc.add(0, 21, 1902, getString(R.string.menu_clear_dmp_offsets) + "...");
            // Items 17, 19, 21, 22, 23 to 27 and 18 are enabled or disabled on each display by
            // onPrepareOptionsMenu, based on the receiver state.
            rc.add(1, 23, 1903, "SD Card ...");
            rc.add(1, 24, 1903, "SD Semidynamic updaload");
            rc.add(1, 25, 1903, "SD Geoid updaload");

            rc.add(4, 19, 1904, getString(R.string.menu_btn_suffix) + "...");
            rc.add(4, 18, 1905, getString(R.string.menu_reciever_startup) + "...");
            rc.add(2, 17, 1906, getString(R.string.menu_dmp_firmupdate) + "...");

            rc.add(2, 22, 1907, getString(R.string.menu_reset_gnss_default) + "...");
            rc.add(2, 27, 1907, getString(R.string.menu_gnss_fw_update) + "...");
            rc.add(4, 26, 1908, getString(R.string.menu_bt_disable));
            //
            // Shutdown
            //
            Menu ss = menu.addSubMenu(3, 0, 3000, R.string.menu_shutdown);
            ss.add(0, 12, 2001, R.string.menu_nmea_enable).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            boolean isFactoryMode = ParcelUtils.getBooleanPref(sp, "FACTORY_MODE", false);
            // The receiver diagnostic item is added only when the FACTORY_MODE preference is true;
            // the menu is rebuilt each time it is created.
            if(isFactoryMode)
            {
              ss.add(0, 30, 2002, "Reciever Diagnostic").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            ss.add(0, 15, 2003, R.string.menu_exit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            return true;
        }

        @Override
        public final void onDestroy()
        {
          if(mapPresenter != null) mapPresenter.destroy();

          super.onDestroy();
        }

        public void onDmpSetOffset(View v)
        {
          if(locationService == null) return;

          LayoutInflater inflater = LayoutInflater.from(this);
          View dialogView = inflater.inflate(R.layout.dmp_offset_dialog, null, false);

          AlertDialog.Builder builder = new AlertDialog.Builder(this,
          R.style.TransparentDialogTheme);
          builder.setTitle(getString(R.string.dlg_dmp_offset_title));
          builder.setView(dialogView).setCancelable(false);
          builder.setMessage(getString(R.string.dlg_dmp_offset_message));

          final CheckBox chkCompas = (CheckBox)dialogView.findViewById(R.id.chkCompass);
          final CheckBox chkRoll = (CheckBox)dialogView.findViewById(R.id.chkRoll);
          final CheckBox chkPitch = (CheckBox)dialogView.findViewById(R.id.chkPitch);
          final ProgressBar progress = (ProgressBar)dialogView.findViewById(R.id.pb);
          // The checkboxes are passed in the order compass, pitch, roll, which differs from the
          // order in which they are found above.
          builder.setPositiveButton("OK", new DmpOffsetClickListener(this, chkCompas, chkPitch, chkRoll));
          builder.setNegativeButton("Cancel", null);

          Dialog dialog = builder.create();
          dialog.show();
        }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
      if(parent == deviceSpinner)
      {
        // For the device spinner, the selected position indexes both the adapter names and
        // deviceList, which refreshDeviceList fills in lockstep.
        int selected = deviceSpinner.getSelectedItemPosition();

        if(!((String)deviceSpinner.getSelectedItem()).equals("None"))
        {
          String name = (String)deviceSpinner.getSelectedItem();
          ScannedDevice device = (ScannedDevice)deviceList.get(selected);
          BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter(); // Check for BT on device
          // The selection is stored only while Bluetooth is on. The saved name, address and the
          // device's seen flag (kept as BluetoothPairedIsBLE) are what getBluetoothName and
          // selectDefaultDevice read later.
          if(btAdapt != null && btAdapt.isEnabled())
          {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("BluetoothPairedName", name);
            editor.putString("BluetoothPairedAddress", device.address);
            editor.putBoolean("BluetoothPairedIsBLE", device.seen);
            editor.commit();
            deviceNameText.setText(name);
            PrefActivity.storeReceiverType(getApplication());
          }
        }
      }
      else if(parent == mapSpinner)
      {
        // If no presenter existed before, the new one also needs location updates registered,
        // because updateLocationUpdates only registers when a presenter exists.
        boolean initPending = mapPresenter == null;
        setMapType((byte)position);
        if(isRunning)
        {
          if(mapPresenter != null)
          {
            mapPresenter.onStart();
            mapPresenter.onResume();
            if(initPending) updateLocationUpdates();
          }
        }

      }
    }

        public void onLayerEditClick(View v)
        {
            Intent i = new Intent(this, LayerListActivity.class);
            i.putExtra("isGoogleMap", mapType == 1);
            // Request code 1001 makes onActivityResult reload the presenter's layers; the flag
            // tells the layer list whether the Google map is active.
            startActivityForResult(i, 1001);
        }

        @Override
        public final void onLocationChanged(Location location)
        {
          try
          {
            // A fix with a bearing turns the orientation compass even while the map is not being
            // fed.
            if(location.hasBearing()) ortCompass.setSensorData(location.getBearing());
            // While the fine-position action mode is open, fixes are not passed to the map, so the
            // seek-bar-edited position is not overwritten.
            if(mapPresenter != null && actionMode == null)
            {
              mapPresenter.updateLocation(location, isRunning, ortCompass.rotateScale, statusPanel.compassView.rotateScale);
            }
          }
          catch(Exception ex)
          {
          }
        }

      public void onLogBtnClick(View view)
      {
        Switch logSwitch = (Switch) view;
        traceLogVisible = (logSwitch.isChecked() && logSwitch.getVisibility() == View.VISIBLE);
        animateVisibility(findViewById(R.id.lyTraceLog), traceLogVisible);
      }

        @Override
        public final boolean onLongClick(final View v)
        {
            if(v == this.fab2)
            {
              if(mapType == 2)
              {
                // Only the OpenStreetMap view toggles the locked trace mode; on the other map
                // types a long press always switches it off.
                clearTraceOn = !clearTraceOn;
              }
              else
              {
                clearTraceOn = false;
              }
              setStatusScrollLocked(clearTraceOn);
              if(clearTraceOn)
              {
                fab2.setImageResource(R.drawable.clear_trace5);
              }
              else
              {
                fab2.setImageResource(R.drawable.clear_trace6);
              }
              // Returning true consumes the long press so no click follows it.
              return true;
            }
            return false;
        }

    @Override
    public final void onLowMemory()
            {
            super.onLowMemory();

            if(mapPresenter != null) mapPresenter.onLowMemory();
            }

        public void onMotionBtnClick(View view)
        {
            Switch motionSwitch = (Switch)view;
            motionVisible = (motionSwitch.isChecked() && motionSwitch.getVisibility() == View.VISIBLE);
            animateVisibility(findViewById(R.id.lyMotionValue), motionVisible);
            // Sends flag 1048576 when the motion view is shown and 2097152 when it is hidden, and
            // only while a service is attached.
            if(locationService != null) JalteTorLocationService.setFlags(motionVisible ? 1048576 : 2097152);
        }

  public void onNmeaLogStartBtnClickSD(View v) {
    if (locationService != null && serviceBound) {
      // Logging needs a bound service whose fixEvent reports more than 10 s elapsed; for example
      // 11 passes and 10 does not.
      boolean logEnabled = JalteTorLocationService.syncGpsState() != null
          && JalteTorLocationService.syncGpsState().fixEvent.elapsedSec > 10L;

      ReceiverSettings st = JalteTorLocationService.state.navState;
      // This reads as (st != null && logEnabled) ? st.connState.sdCardReady : logEnabled. With settings
      // present and the receiver up for more than 10 s, the SD-card active flag decides.
      if (st != null && logEnabled ? st.connState.sdCardReady : logEnabled) {
        // If secondaryPlaying is false, command argument 51 is sent and the buttons are left for
        // later state updates. Otherwise 49 is sent and the SD NMEA button is set to play state
        // true at once.
        if (!JalteTorLocationService.syncGpsState().fixState.secondaryPlaying) {
          JalteTorLocationService.sendCommand(16777216, 51);
          return;
        }
        JalteTorLocationService.sendCommand(16777216, 49);
        statusViews.setSecondaryPlayState(true);
        return;
      }
    }
    showSnackbar("Can not start NMEA log as this receiver or state");
  }

        public void onNmeaLogStartBtnClick(View v)
        {
          // The same more-than-10 s rule as the SD variant, but without the SD-card check.
          if(locationService != null && serviceBound && JalteTorLocationService.syncGpsState() != null
            && JalteTorLocationService.syncGpsState().fixEvent.elapsedSec > 10L)
          {
            // fixActive decides between argument 19 and argument 3; only the second path updates
            // the play-state button at once.
            if(!JalteTorLocationService.syncGpsState().fixState.fixActive)
            {
              JalteTorLocationService.sendCommand(16777216, 19);
              return;
            }
            JalteTorLocationService.sendCommand(16777216, 3);
            statusViews.setSecondaryPlayState(false);
            return;
          }
          showSnackbar("Can not start NMEA log as this receiver or state");
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent)
            {

            }

        public void onNtripControl(View v)
        {
            if(locationService != null)
            {
                // The button tag holds the icon shown. The pause icon sends flag 32768; any other
                // icon sends 524288, clears the NTRIP view and swaps the button for the progress
                // bar until the service reports back.
                if(((Integer)v.getTag()).intValue() == android.R.drawable.ic_media_pause)
                {
                    JalteTorLocationService.setFlags(32768);
                }
                else
                {
                    JalteTorLocationService.setFlags(524288);
                    ntripHolder.reset();
                    ntripHolder.statusText.setText("");
                    ntripHolder.serviceButton.setVisibility(View.GONE);
                    ntripHolder.progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
        {
            AlertDialog.Builder builder;
            Intent intent;
            View view;
            int itemId = item.getItemId();
            switch(itemId)
            {
            case 10:
              onBtnSettingClick(null);
                break;
            case 3:
                try
                {
                    Uri uri = Uri.parse(getString(R.string.help_url));
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                catch(Exception ex)
                {
                    showSnackbar("Can not start web browser");
                }
                break;
            // Each case matches an item id added in onCreateOptionsMenu; unhandled ids fall
            // through and still return true.
            case 11:  // Log
              onBtnLogfilesClick(null);
                break;
            case 23:
              startActivity(new Intent(this, SDFileActivity.class));
              break;
            case 30:
              intent = new Intent(this, RecieverDiagnosticActivity.class);
              startActivity(intent);
              break;
            case 12:
            if(locationService != null)
            {
              JalteTorLocationService.setFlags(256);
              skyPanel.resetSky();
            }
            break;
            case 15:
            // With a bound service, exit goes through the service with flag 1024; without one, the
            // process is ended at once.
            if(locationService != null && serviceBound)
            {
              JalteTorLocationService.setFlags(1024);
            }
            else
            {
              System.exit(0);
            }
            break;
            case 17:
              if(locationService != null && serviceBound)
              {
                firmwareUpdate = null;
                FirmwareUpdateState update = new FirmwareUpdateState(1);
                firmwareUpdate = update;
                JalteTorLocationService service = locationService;
                // The firmware-update state observes FirmwareDownloader.appState tied to this
                // activity's lifecycle, so its observer stops when the activity is destroyed.
                FirmwareDownloader.appState.observe(this, (Observer)update.observer);
                update.view = LayoutInflater.from(this).inflate(R.layout.firm_update_dialog, null, false);
                builder = new AlertDialog.Builder(this, 0);
                builder.setTitle(getString(R.string.menu_dmp_firmupdate));
                builder.setView((View)update.view).setCancelable(false);
                TextView curVerText = (TextView)((View)update.view).findViewById(R.id.txtCurVer);
                Spinner spinner = (Spinner)((View)update.view).findViewById(R.id.spinner);
                update.progressText = (TextView)((View)update.view).findViewById(R.id.txtProgress);
                update.progressBar = (ProgressBar)((View)update.view).findViewById(R.id.progressBar1);
                if(service != null && JalteTorLocationService.syncGpsState() != null)
                {
                  curVerText.setText(JalteTorLocationService.syncGpsState().svInfo.text);
                }
                FirmwareDownloader downloader = new FirmwareDownloader(this);
                byte receiverType;
                if(service != null && JalteTorLocationService.syncGpsState() != null)
                {
                  receiverType = JalteTorLocationService.syncGpsState().svInfo.type;
                }
                else
                {
                  // Without receiver state, receiver type 3 is used for the firmware lookups.
                  receiverType = 3;
                }
                // Fetch the firmware list and the latest version, waiting for each
                ArrayList list = new ArrayList<>();
                // Each worker thread is started and joined at once, so the UI thread waits for the
                // firmware list and then for the latest name; the list object is filled by the
                // first thread.
                Thread listThread = new Thread(new androidx.activity.KindRunnable(downloader, receiverType, list, 6));
                listThread.start();
                try
                {
                  listThread.join();
                }
                catch(Exception ex)
                {
                }
                // lastPath is emptied first, so if the second lookup sets nothing, latest stays ""
                // and no list entry is preselected.
                downloader.lastPath = "";
                Thread versionThread = new Thread(new SheetSettleRunnable(receiverType, 4, downloader));
                versionThread.start();
                try
                {
                  versionThread.join();
                }
                catch(Exception ex)
                {
                }
                String latest = downloader.lastPath;
                int sel = -1;
                // Scanning from the end and overwriting sel means the lowest index that equals the
                // latest name wins; with list ["a","b","a"] and latest "a", sel ends at 0.
                for(int i = list.size() - 1; i >= 0; i--)
                {
                  if(latest.equals(list.get(i))) sel = i;
                }
                ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
                adapter.addAll(list);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                spinner.setAdapter(adapter);
                if(list.size() > 0)
                {
                  spinner.setSelection(sel);
                }
                ((ProgressBar)update.progressBar).setMax(100);
                builder.setNegativeButton("Cancel", null);
                // Start gets a null listener at first and its own OnClickListener after show,
                // because AlertDialog buttons exist only once the dialog is shown. Replacing the
                // listener also stops the dialog from dismissing itself on Start.
                builder.setPositiveButton("Start", null);
                Dialog dialog = builder.create();
                update.dialog = dialog;
                dialog.show();
                Button startBtn = ((AlertDialog)update.dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // Start stays invisible until the spinner's selection listener decides a target
                // was chosen.
                startBtn.setVisibility(View.INVISIBLE);
                spinner.setOnItemSelectedListener(new FirmwareTargetSelectionListener(startBtn, service, adapter, this));
                startBtn.setOnClickListener(new HelpClickListener(update, 3, service));
              }
              break;
            case 22:
              if(locationService != null)
              {
                builder = new AlertDialog.Builder(this, 0);
                builder.setTitle("Reset GNSS module settings");
                builder.setMessage(R.string.menu_reset_f9p_msg);
                builder.setPositiveButton("OK", new DialogClickListener2(1, this));
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
              }
              break;
            case 27:
              if(locationService != null && serviceBound)
              {
                AlertDialog.Builder buillder = new AlertDialog.Builder(this, 0);
                buillder.setTitle("Update GNSS F/W");

                String sfusPath;
                // The update file is one of two fixed names, chosen by the clas flag of the
                // connection state, and is inserted into the message and handed to the listener.
                if(JalteTorLocationService.state.navState.connState.clas)
                {
                  sfusPath = "mosaic-CLAS-4.14.4.suf";
                }
                else
                {
                  sfusPath = "mosaic-X5-4.14.4.suf";
                }
                buillder.setMessage(String.format(getString(R.string.menu_gnss_fw_update_msg), sfusPath));
                buillder.setPositiveButton("OK", new DialogClickListener(this, 2, sfusPath));
                buillder.setNegativeButton("Cancel", null);
                buillder.create().show();
              }
              break;
            case 18:
              if(locationService != null)
              {
                view = LayoutInflater.from(this).inflate(R.layout.startup_settings_dialog, null, false);

                builder = new AlertDialog.Builder(this, 0);
                builder.setTitle(getString(R.string.menu_reciever_startup));
                builder.setView(view).setCancelable(false);
                RadioButton currentRb = (RadioButton)view.findViewById(R.id.rb_startup_user);
                RadioButton saveRb = (RadioButton)view.findViewById(R.id.rb_save_dmp);
                RadioButton noRb = (RadioButton)view.findViewById(R.id.rb_no_save_dmp);
                RadioGroup group = (RadioGroup)view.findViewById(R.id.rbg_dmp);
                if(locationService != null && JalteTorLocationService.syncGpsState() != null)
                {
                  // Receivers whose version text sorts below the given string in String.compareTo
                  // order are forced to the "no save" option, and the choice is hidden; without
                  // receiver state the group is hidden too.
                  if(JalteTorLocationService.syncGpsState().svInfo.text.compareTo("1.3.17") < 0)
                  {
                    noRb.setChecked(true);
                    group.setVisibility(View.GONE);
                  }
                }
                else
                {
                  group.setVisibility(View.GONE);
                }
                builder.setPositiveButton("OK", new DialogClickListener2(this, saveRb, currentRb, 1));
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
              }
                break;
            case 19:
              if(locationService != null)
              {
                view = LayoutInflater.from(this).inflate(R.layout.btn_suffix_dialog, null, false);
                builder = new AlertDialog.Builder(this, 0);
                builder.setTitle(getString(R.string.menu_btn_suffix));
                builder.setMessage(R.string.dialog_btnsuffix_message);
                builder.setView(view).setCancelable(false);
                final EditText edtSuffix = (EditText)view.findViewById(R.id.edtSuffix);
                builder.setPositiveButton("OK", new DialogClickListener(this, 1, edtSuffix));
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
              }
                break;
            case 26:
              JalteTorLocationService.sendCommand(131072, 4);
              break;
            case 21:
              if(locationService != null)
              {
                builder = new AlertDialog.Builder(this, 0);
                builder.setTitle(getString(R.string.menu_clear_dmp_offsets));
                builder.setMessage(R.string.menu_clear_dmp_offsets_msg);
                builder.setPositiveButton("OK", new DialogClickListener2(0, this));
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
              }
                break;
            case 1:
            case 2:
              if(locationService != null && serviceBound)
              {
                // Hot start (1) and host CPU restart (2) both send command value 512, with the
                // menu id as the argument.
                JalteTorLocationService.sendCommand(512, itemId);
              }
              break;
            case 24:
              if(locationService != null && serviceBound)
              {
                JalteTorLocationService.sendCommand(16384, itemId);
              }
              // The upload progress dialog is reused if one exists, and it is shown whether or not
              // the command could be sent.
              if(fileTransfer == null) fileTransfer = new UploadProgressDialog();
              fileTransfer.show(this, MeshTileManager.getCurrentFileName(this));
              break;
            case 25:
              if(locationService != null && serviceBound)
              {
                JalteTorLocationService.sendCommand(16384, itemId);
              }
              if(fileTransfer == null) fileTransfer = new UploadProgressDialog();
              fileTransfer.show(this, "jgeoid2.2.bin");
              break;
            }
            return true;
        }

        @Override
        public final boolean onPrepareOptionsMenu(Menu menu)
        {
          // Substring checks on the saved Bluetooth name separate the two receiver families that
          // enable item 12, 17 and 19.
          String btInfo = getBluetoothName();
          boolean drogger = btInfo.indexOf("DROGGER-GPS") != -1;
          boolean dgPro1s = btInfo.indexOf("DG-PRO1S") != -1;
          MenuItem item = menu.findItem(12);
          if(item != null)
            item.setEnabled(locationService != null && serviceBound && drogger);

          boolean droggerEnabled = false;
          boolean dgPro1sEnabled = false;
          boolean rwsEnabled = false;
          boolean rawEnabled = false;
          boolean sdEnabled = false;
          boolean clasEnabled = false;
          // Every capability flag needs a bound service with live state; navState flag bits 8, 32
          // and 1024 and the SD-card flag then decide the individual items.
          if(locationService != null && JalteTorLocationService.syncGpsState() != null)
          {
            droggerEnabled = serviceBound && drogger;
            dgPro1sEnabled = serviceBound && dgPro1s;
            rwsEnabled = serviceBound && JalteTorLocationService.state.navState.hasFlag(8);
            rawEnabled = serviceBound && JalteTorLocationService.state.navState.hasFlag(32);
            sdEnabled = serviceBound && JalteTorLocationService.state.navState.connState.sdCardReady;
            clasEnabled = serviceBound && JalteTorLocationService.state.navState.hasFlag(1024);
          }

            MenuItem hotstart = menu.findItem(1);
            boolean hotstartEnabled = false;
            if(locationService != null && JalteTorLocationService.syncGpsState() != null)
            {
              // Hot start needs more than 10 s of elapsed receiver time and at least one of the
              // four capabilities.
              hotstartEnabled = JalteTorLocationService.syncGpsState().fixEvent.elapsedSec > 10L
                && (droggerEnabled | dgPro1sEnabled | rwsEnabled | rawEnabled);
            }
            hotstart.setEnabled(hotstartEnabled);

            MenuItem item1 = menu.findItem(2);
            item1.setEnabled(true);

            // Items 17 and 19 share one rule; 18, 21 and 22 need the flag-8 capability; 26 needs
            // it without flag 1024.
            boolean suffixEnabled = dgPro1sEnabled | rwsEnabled;
            item1 = menu.findItem(17);
            item1.setEnabled(suffixEnabled);

            item1 = menu.findItem(18);
            item1.setEnabled(rwsEnabled);
            item1 = menu.findItem(19);
            item1.setEnabled(suffixEnabled);

            item1 = menu.findItem(26);
            item1.setEnabled(rwsEnabled && !clasEnabled);

            item1 = menu.findItem(23);
            item1.setEnabled(sdEnabled);

            String meshFile = MeshTileManager.getCurrentFileName(this);
            item1 = menu.findItem(24);
            // Mesh upload needs the SD card and a non-empty current file name from
            // MeshTileManager.
            item1.setEnabled(sdEnabled && !meshFile.equals(""));

            // The geoid upload is offered only if the file exists in the log directory; the path
            // is the directory string with the file name appended directly.
            String geoidFile = TrackLogger.getLogDirectory(this) + "jgeoid2.2.bin";
            File file = new File(geoidFile);
            item1 = menu.findItem(25);
            item1.setEnabled(sdEnabled && file.exists());

            item1 = menu.findItem(21);
            item1.setEnabled(rwsEnabled);

            item1 = menu.findItem(22);
            item1.setEnabled(rwsEnabled);

          item1 = menu.findItem(27);
          item1.setEnabled(clasEnabled);

            return super.onPrepareOptionsMenu(menu);
        }

      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // Both seek bars are centred at 50, meaning no offset. One step on latSeek is
        // 8.983148616e-8 degrees, which is 360 / (2π × 6378137) / 100, one centimetre along a
        // meridian.
        double latOffset = (latSeek.getProgress() - 50) * 8.983148616e-08;
        // The longitude step shrinks with the cosine of the saved latitude to keep one step near
        // one centimetre; at 60°, cos is 0.5, so a step is 1.797e-7 degrees, twice the equator
        // value.
        double lonSteps = lonSeek.getProgress() - 50;
        MapActionModeCallback saved = mapActionCallback;
        // Meters on the parallel of this latitude converted to degrees of longitude
        double lonOffset = 360.0 / (Math.cos(saved.savedLatitude * Math.PI / 180.0) * 6378137.0 * 6.283185307179586) / 100.0 * lonSteps;

        // Offsets are always added to the position saved by mapActionCallback, not to the last
        // shown one, so moving a bar back to 50 returns exactly to the saved point.
        LatLng latLng = new LatLng(saved.savedLatitude + latOffset, saved.savedLongitude + lonOffset);
        mapPresenter.setPosition(latLng);

        latLonText.setText(String.format("%.8f\r\n%.8f", latLng.latitude, latLng.longitude));
      }

        @Override
        public final void onProviderDisabled(String provider)
            {

            }

        @Override
        public final void onProviderEnabled(String provider)
            {
                if(provider.equals(LocationManager.GPS_PROVIDER))
                {
                    // When the GPS provider comes back, MainTask 0 runs after a 2000 ms delay on
                    // the UI handler.
                    uiHandler.postDelayed(new MainTask(this, 0), 2000L);
                    String reqState = Integer.toString(locationRequestState);
                }
            }

      @Override
      public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
      {

        if(requestCode == 1)
        {
          permissionPending = false;

          // Below API 31 the two Bluetooth permissions are not runtime permissions, so the
          // Bluetooth bit is granted up front.
          if(Build.VERSION.SDK_INT < 31) permissionFlags |= 1;
          for(int i = 0; i < grantResults.length; i++)
          {
            // Either location permission sets bit 2 and either Bluetooth permission sets bit 1, so
            // partial grants still enable that part.
            if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED ) permissionFlags |= 4;
            if(permissions[i].equals(Manifest.permission.BLUETOOTH_CONNECT) && grantResults[i] == PackageManager.PERMISSION_GRANTED ) permissionFlags |= 1;
            if(permissions[i].equals(Manifest.permission.BLUETOOTH_SCAN) && grantResults[i] == PackageManager.PERMISSION_GRANTED ) permissionFlags |= 1;
            if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED ) permissionFlags |= 2;
            if(permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED ) permissionFlags |= 2;
          }
          // Runs the startup that onStart and onResume skipped while permissionPending was set:
          // start the map, bind, start the receiver and register for locations.
          if(mapPresenter != null) mapPresenter.onStart();
          connectService(true);
          startReceiver();
          updateLocationUpdates();

          // Eula Auto dialog
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
          // Until the EULA preference is true, the agreement dialog appears after each permission
          // result; it cannot be dismissed without choosing.
          if(!sp.getBoolean("EULA", false))
          {
            LayoutInflater inflater = LayoutInflater.from(this);
            View dialogView = inflater.inflate(R.layout.eula_dialog, null, false);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
            builder.setTitle(R.string.eula_title);
            builder.setView(dialogView).setCancelable(false);
            builder.setPositiveButton(R.string.eula_agree, new DialogClickListener2(2, sp));
            builder.setNegativeButton(R.string.eula_disagree, new EulaCancelListener());
            builder.create().show();
          }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

        @Override
        public final void onResume()
        {
          super.onResume();

          // The view settings are reapplied on every resume, so changes made in the settings
          // screen take effect.
          applyViewSettings();

          if(!permissionPending) startReceiver();
        }

      public void onRowLogStartBtnClickSD(View v)
      {
        if(locationService != null && serviceBound)
        {
          // The SD raw log additionally needs navState flag 8; the condition below then reads like
          // the NMEA SD variant, where sdCardReady decides when settings exist.
          boolean logEnabled = JalteTorLocationService.syncGpsState() != null
            && JalteTorLocationService.syncGpsState().fixEvent.elapsedSec > 10L
            && JalteTorLocationService.state.navState.hasFlag(8);

          ReceiverSettings st = JalteTorLocationService.state.navState;
          if(st != null && logEnabled ? st.connState.sdCardReady : logEnabled)
          {
            // If the primary log is not playing, the raw data dialog opens and rawLogRequest is
            // set to 33; otherwise command argument 32 is sent.
            if(!JalteTorLocationService.syncGpsState().fixState.primaryPlaying)
            {
              new MultiCallbackHandler(23).showRawDataDialog(this, locationService);
              rawLogRequest = 33;
              return;
            }
            JalteTorLocationService.sendCommand(16777216, 32);
            return;
          }
        }
        showSnackbar("Can not start Raw log as this receiver or state");
      }

      public void onRowLogStartBtnClick(View v)
      {
        // Either capability (navState flag 32 or 8) allows the raw log, both requiring a bound
        // service with more than 10 s elapsed.
        boolean rawEnabled = locationService != null && serviceBound && JalteTorLocationService.syncGpsState() != null
          && JalteTorLocationService.syncGpsState().fixEvent.elapsedSec > 10L
          && JalteTorLocationService.state.navState.hasFlag(32);
        boolean rwsEnabled = locationService != null && serviceBound && JalteTorLocationService.syncGpsState() != null
          && JalteTorLocationService.syncGpsState().fixEvent.elapsedSec > 10L
          && JalteTorLocationService.state.navState.hasFlag(8);

        if(!rwsEnabled && !rawEnabled)
        {
          showSnackbar("Can not start Raw log as this receiver or state");
          return;
        }

        // When the notified flag is clear, the raw data dialog is shown and rawLogRequest is set
        // to 1; otherwise command argument 0 is sent and the primary button is reset.
        if(!JalteTorLocationService.syncGpsState().fixState.notified)
        {
          new MultiCallbackHandler(23).showRawDataDialog(this, locationService);
          rawLogRequest = 1;
        }
        else
        {
          JalteTorLocationService.sendCommand(16777216, 0);
          statusViews.setPrimaryPlayState(false);
        }
      }

        public void onSatellitesBtnClick(View view)
        {
            satellitesVisible = ((Switch)view).isChecked();
            animateVisibility(satellitesLayout, satellitesVisible);
            // Flag 128 when satellites are shown and 8192 when hidden; onCreate sends the same
            // 8192 when the saved state is hidden.
            if(locationService != null) JalteTorLocationService.setFlags(satellitesVisible ? 128 : 8192);
        }

    @Override
    public final void onSaveInstanceState(Bundle outState)
            {
            super.onSaveInstanceState(outState);

            // The bundle under "MapViewBundleKey" is reused or created, so the presenter always
            // writes into the entry onCreate reads back.
            Bundle mapViewSaveState = outState.getBundle("MapViewBundleKey");

            if(mapViewSaveState == null)
            {
                mapViewSaveState = new Bundle();
                outState.putBundle("MapViewBundleKey", mapViewSaveState);
            }
            if(mapPresenter != null) mapPresenter.onSaveInstanceState(mapViewSaveState);
            }

        @Override
        public final void onStart()
            {
            super.onStart();

            // While permissions are pending, binding waits for onRequestPermissionsResult.
            if(!permissionPending)
            {
              if(mapPresenter != null) mapPresenter.onStart();
              connectService(true);
            }
            }

        public void onStartOnceButtonClick(View v)
        {
          // The button's own text selects the action: "Start" binds the service; anything else
          // stops it.
          if(startButton.getText().toString().equals("Start"))
          {
            connectService(false);
            statusViews.showStatus(0, 0);
          }
          else
          {
            // The service is unbound first and then sent the STOP action through
            // startForegroundService; state 1 hides both the button and the spinner.
            this.serviceIntent.setAction("jp.garmerix.JalteTor.STOP");
            disconnectService();
            startForegroundService(this.serviceIntent);
            statusViews.showStatus(16, 0);
            setButtonState(1);
          }
        }

      @Override
      public final void onStartTrackingTouch(SeekBar seekBar)
      {

      }

      @Override
      public final void onStatusChanged(String provider, int status, Bundle extras)
      {

        }

      @Override
      public final void onStop()
            {
            // The map is stopped and the service unbound before the settings are written, and the
            // button state returns to 0.
            if(mapPresenter != null) mapPresenter.onStop();
            disconnectService();
            setButtonState(0);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();

            // Map picture visibility is bit 1 of the presenter's followMode; with no presenter it
            // is saved as false.
            boolean mapPictureVisible = mapPresenter != null && (mapPresenter.followMode & 1) != 0;

            editor.putInt("mapType", mapType);
            editor.putBoolean("satellitesVisible", satellitesVisible);
            editor.putBoolean("mapPictureVisible", mapPictureVisible);
            editor.putBoolean("versionVisible", versionVisible);
            editor.putBoolean("motionVisible", motionVisible);
            editor.putBoolean("compassRotateScale", ortCompass.rotateScale);
            editor.putBoolean("headCompassRotateScale", headCompass.rotateScale);
            editor.putBoolean("ntripViewVisible", ntripSwitch.isChecked());
            editor.putBoolean("baselineVisible", baselineVisible);
            editor.putBoolean("disableBaseMode", disableBaseMode);
            editor.putBoolean("logControlViewVisible", traceLogVisible);
            SkyView skyView = (SkyView)findViewById(R.id.skyView);
            if(skyView != null) editor.putBoolean("skyViewRotateMode", skyView.getRotateMode());

            // commit writes synchronously, so the settings are on disk before super.onStop runs.
            editor.commit();
            if(mapPresenter != null) mapPresenter.saveSettings();

            super.onStop();
            }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {

        }

        public void onTraceClear(View view)
        {
          clearTrace();
        }

      public void onTrackButtonClick(View view)
      {
        CheckBox trackCheckBox = (CheckBox)view;
        if(mapPresenter != null) mapPresenter.setTrackVisible(trackCheckBox.isChecked());
      }

        public void onVersionBtnClick(View view)
        {
            versionVisible = ((Switch)view).isChecked();
            animateVisibility(receiverLayout, versionVisible);
            // Only showing the receiver panel sends flag 2 and refreshes its flag text; hiding it
            // sends nothing.
            if(versionVisible)
            {
                if(locationService != null) JalteTorLocationService.setFlags(2);
                statusViews.updateFlags(locationService);
            }
        }

        @Override
        public final void onWindowFocusChanged(boolean hasFocus)
        {
            super.onWindowFocusChanged(hasFocus);
            if(hasFocus)
            {
                // The system bars are hidden again each time the window regains focus;
                // applyHideSystemBars itself checks the preference.
                applyHideSystemBars();
            }
        }

    public final void clearTrace()
    {
      if(mapPresenter != null)
      {
        mapPresenter.stop();

        // The lat/lon text is cleared only when the presenter's loaded flag is false.
        if (!mapPresenter.loaded) latLonText.setText("");

        if(actionMode != null)
        {
          actionMode.finish();
          actionMode = null;
        }
      }
      // The change-to-base panel is hidden even when no map exists.
      changeToBaseLayout.setVisibility(View.GONE);
    }

    public final void resetServices(boolean isConnected)
    {
      statusPanel.clearDisplay();
      // The receiver panel is cleared but stays on screen if the user has it switched on.
      if(!this.versionVisible) receiverLayout.setVisibility(View.GONE);
      skyPanel.resetSky();
      statusViews.clearDisplay(isConnected);
      ntripHolder.reset();
      svinHolder.resetView();
    }

    public final void setMapType(byte mapType)
    {
      // Selecting the current type again does nothing, so the spinner echo after setSelection in
      // onCreate is harmless.
      if(mapType == this.mapType) return;
      this.mapType = mapType;
      this.mapLayout.setVisibility(mapType != 0 ? View.VISIBLE : View.GONE);
      ViewGroup mapLayout = (ViewGroup)findViewById(R.id.lyMap);
      byte followMode;

      // The old presenter is torn down in lifecycle order: trace cleared, paused, state saved into
      // mapViewBundle, stopped, destroyed and its view removed. Its follow mode carries over to
      // the new map; the first map starts with 1.
      if(mapPresenter != null)
      {
        clearTrace();
        followMode = mapPresenter.followMode;
        mapPresenter.onPause();
        mapPresenter.onSaveInstanceState(mapViewBundle);
        mapPresenter.onStop();
        mapPresenter.destroy();
        mapLayout.removeView(mapPresenter.getView());
      }
      else
      {
        followMode = 1;
      }
      mapPresenter = null;

      View mainBtn = (ImageButton)findViewById(R.id.btnLayerEdit);
      View subBtn = (TextView)findViewById(R.id.txtLayerEdit);

      MapPresenter presenter;
      if(this.mapType == 1)
      {
        MapFragment fragment = new MapFragment();
        presenter = fragment;
        fragment.googleMap = null;
        fragment.marker = null;
        fragment.polyline = null;
        fragment.mapView = new com.google.android.gms.maps.MapView(this);
        creditLayout.setVisibility(View.GONE);

        // The Google map ignores the base-position lock and the locked trace mode, so both are
        // reset.
        disableBaseMode = false;
        clearTraceOn = false;
      }
      else if(this.mapType == 2)
      {
        MapViewController controller = new MapViewController();
        presenter = controller;
        controller.compassMarker = null;
        OverlayHolder overlayHolder = new OverlayHolder();
        overlayHolder.controller = controller;
        controller.frontOverlay = overlayHolder;
        controller.layerMarkers = new ArrayList<>();
        new ArrayList<>();
        controller.currentMarker = null;
        controller.locationMarker = null;
        controller.updating = false;
        controller.handler = new Handler();
        controller.trackLine = null;
        controller.followTarget = null;
        controller.cursorMarker = null;
        controller.dispatcher = new Dispatcher(14, presenter);
        controller.pointMarkers = new ArrayList<>();
        controller.pointOverlay = null;
        controller.track = new ArrayList<>();
        controller.layerOverlay = null;
        // The osmdroid user agent is set before the MapView is constructed, because osmdroid sends
        // it with tile requests.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("jp.garmerix.jaltetor.madoca");
        controller.mapView = new MapView(this);
        creditLayout.setVisibility(View.VISIBLE);
      }
      else
      {
        // With no map, the layer-edit controls are hidden and the method returns with mapPresenter
        // left null.
        mainBtn.setVisibility(View.GONE);
        subBtn.setVisibility(View.GONE);
        clearTraceOn = false;
        return;
      }
      registerForContextMenu(fab);

      setStatusScrollLocked(clearTraceOn);

      mainBtn.setVisibility(View.VISIBLE);
      subBtn.setVisibility(View.VISIBLE);
      presenter.followMode = followMode;

      // Index 0 places the map beneath any other children of the map layout, so they draw on top
      // of it.
      mapLayout.addView(presenter.getView(), 0, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
      presenter.trackOverlay = this;
      presenter.trackSource = this;
      presenter.initMap();
      // savePosition holds the map type the presenter was created for.
      presenter.savePosition = this.mapType;
      this.mapPresenter = presenter;
      presenter.searchThread = this;
      presenter.onCreate(getApplicationContext(), mapViewBundle);
      // If the activity is already running, the new map is started and resumed at once instead of
      // waiting for lifecycle calls.
      if(isRunning)
      {
        this.mapPresenter.onStart();
        this.mapPresenter.onResume();
      }
    }

  public final void applyHideSystemBars()
  {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    boolean on = pref.getBoolean("VIEW_HIDE_SYSTEM_BARS", false);
    // When the preference is off, nothing is changed, so bars hidden earlier are not restored
    // here.
    if(!on) return;
    int sdk = Build.VERSION.SDK_INT;
    // From API 28 the window may draw into the display cutout along the short edges.
    if(sdk >= 28)
    {
      getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    // API 30 and later hide the bars through WindowInsetsController; older versions use the legacy
    // immersive-sticky flags.
    if(sdk >= 30)
    {
      final WindowInsetsController insetsController = getWindow().getInsetsController();

      if(insetsController != null)
      {
        insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        InsetsConfigurator.apply(insetsController);
      }
    }
    else
    {
      getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      );
    }
  }

    public final void applyViewSettings()
    {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      if(pref.getBoolean("VIEW_HEADER_TRANSEPARENT", false))
      {
        // 0xA0 alpha is 160 of 255, about 63 % opaque, against a fully opaque header otherwise.
        headerLayout.setBackgroundColor(0xA0202020);
      }
      else
      {
        headerLayout.setBackgroundColor(0xFF202020);
      }

      if(pref.getBoolean("VIEW_AUTO_ACTIONBAR_HIDE", false))
      {
        // The scroll listener is attached only when auto-hiding the action bar is enabled;
        // otherwise it is removed.
        statusScroll.setOnScrollChangeListener(scrollListener);
      }
      else
      {
        statusScroll.setOnScrollChangeListener(null);
      }
      applyHideSystemBars();
    }

    public final void refreshDeviceList()
    {
      ArrayList list = deviceList;
      // Nothing is listed until the Bluetooth permission bit is set.
      if((permissionFlags & 1) > 0)
      {
        try
        {
          if(System.currentTimeMillis() - lastScanTime < 2000L) return;
          lastScanTime = System.currentTimeMillis();

          ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
          deviceSpinner.setAdapter(adapter);
          adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

          // The adapter and deviceList are rebuilt together, each starting with the "None"
          // placeholder, so positions keep matching.
          adapter.add("None");
          list.clear();
          list.add(new ScannedDevice());

          // In BLE mode the scanner fills the adapter and deviceList as devices are found, keeping
          // those whose names match the prefixes; selectDefaultDevice is called only in the bonded
          // branch.
          if(bleUse)
          {
            BleScanner scanner = new BleScanner();
            scanner.handler = new Handler();
            scanner.scanCallback = new DeviceScanCallback(scanner);
            scanner.stopTask = new androidx.activity.ActionRunnable(29, scanner);
            ArrayList names = new ArrayList<>();
            names.add("DG-PRO1RWS");
            names.add("RWS.");
            names.add("RZS.D");
            names.add("RZS.DC");
            DelayedGattTask onFound = new DelayedGattTask(this, 9, adapter);
            scanner.bluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            scanner.namePrefixes = names;
            scanner.nameAdapter = adapter;
            scanner.devices = list;
            scanner.onFound = onFound;
            scanner.scan(true);
          }
          else
          {
            BluetoothAdapter pairedAdapter = BluetoothAdapter.getDefaultAdapter();
            if(pairedAdapter != null)
            {
              for(BluetoothDevice bt : pairedAdapter.getBondedDevices())
              {
                String btName = bt.getName();
                // Bonded devices without a name, or whose name contains the given substring, are
                // skipped; each kept device adds its name and address in lockstep.
                if(btName == null || btName.indexOf("DROGGER-00") != -1) continue;

                adapter.add(btName);
                ScannedDevice dv = new ScannedDevice();
                dv.address = bt.getAddress();
                list.add(dv);
                adapter.notifyDataSetChanged();
              }
            }
            selectDefaultDevice();
          }

          deviceSpinner.setOnItemSelectedListener(this);
        }
        catch(SecurityException ex)
        {
          // A SecurityException from the Bluetooth calls leaves the freshly reset list and shows a
          // toast.
          Toast.makeText(this, "The app does not have access to Bluetooth. \nPlease add access rights.", Toast.LENGTH_LONG).show();
        }
      }
    }

    /** An NTRIP server (base station) keeps its position: taps on the map don't move it. */
    public final void setServerMode(boolean serverMode)
    {
      disableBaseMode = serverMode;
    }

    /** A scroll of the unpinned status panel closes the open options menu. */
    public final void setControlsVisible(boolean visible)
    {
      if(!visible) closeOptionsMenu();
    }

    public final void updatePositionDisplay(LatLng latLng)
    {
      try
      {
        // With the base position locked, map taps change nothing, neither the map nor the text.
        if(disableBaseMode) return;
        if(mapPresenter != null) mapPresenter.setPosition(latLng);
        if(locationService != null)
        {
          ReceiverSettings st = JalteTorLocationService.state.navState;
          if(st != null)
          {
            NtripSettings state = st.gnssState;

            // By Java operator precedence this reads (!isRwsReceiver && !isRzsD) ||
            // isNtripServer(), so the panel shows only for one of those two receiver kinds that is
            // not running as an NTRIP server.
            changeToBaseLayout.setVisibility(!st.isRwsReceiver && !st.isRzsD || state.isNtripServer() ? View.GONE : View.VISIBLE);
            if(changeToBaseLayout.getVisibility() == View.VISIBLE)
            {
              CheckBox p2p = (CheckBox)findViewById(R.id.chkP2P);

              // With P2P already enabled on the receiver, the P2P checkbox is unchecked and
              // locked.
              if(state.p2pEnabled) p2p.setChecked(false);
              p2p.setEnabled(!state.p2pEnabled);
            }
          }
        }

        // The coordinates are shown with eight decimals only while the presenter's track is
        // hidden.
        if(mapPresenter != null && !mapPresenter.trackVisible) this.latLonText.setText(String.format("%.8f\r\n%.8f", latLng.latitude, latLng.longitude));
      }
      catch(Exception ex)
      {
      }
    }

    /** A tap on the Google map places the position there (OverlayHolder does the same on OpenStreetMap). */
    @Override
    public final void onMapClick(LatLng latLng)
    {
      updatePositionDisplay(latLng);
    }

    /** A long press on the map opens the fine-position mode: two seek bars move the position from the last fix. */
    @Override
    public final void onMapLongClick(LatLng latLng)
    {
      if(actionMode == null && mapPresenter != null) startActionMode(mapActionCallback);
    }

    // A switch that cannot be used is disabled and greyed out.
    public static void setButtonEnabled(Switch button, boolean enabled)
    {
      button.setEnabled(enabled);
      button.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public static void animateVisibility(View view, boolean visible)
            {
            // Hiding fades alpha to 0 and leaves the rest to the listener. Showing sets VISIBLE
            // before fading in, so the fade can be seen.
            if(!visible)
            {
                view.animate().alpha(0.0f).setListener(new VisibilityAnimListener(view, 0)).start();
            }
            else
            {
                view.setVisibility(View.VISIBLE);
                view.animate().alpha(1.0f).setListener(new VisibilityAnimListener(view, 1)).start();
            }
            }

        public final void applyFollow(boolean modified)
        {
            boolean trackFlagChanged = false;
            if(mapPresenter != null)
            {
                // The presenter's loaded flag is compared before setFollow changes it; a change
                // means location updates must be registered or dropped.
                trackFlagChanged = mapPresenter.loaded != modified;
            }

            if(mapPresenter != null)
            {
              mapPresenter.setFollow(modified);
            }

            if(trackFlagChanged) updateLocationUpdates();
        }

    public final void saveOffsets(boolean cp, boolean pit, boolean rol)
        {
            if(locationService == null) return;
            // Offsets need the module configuration from the service state; without it nothing is
            // stored or sent.
            ModuleInfo info = JalteTorLocationService.state.navConfig;

            if(info != null)
            {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sp.edit();

                // The raw values are read from ModuleInfo's serialNumber, firmwareVersion and
                // hardwareVersion fields and divided by 100000 below.
                long compassValue = info.serialNumber;
                long rollValue = info.firmwareVersion;
                long pitchValue = info.hardwareVersion;

                if(cp)
                {
                  float diff = (float)ParcelUtils.getDoublePref(sp, "PREF_COMPASS_OFFSET");
                  // A stored offset beyond ±360 is treated as 0. With a raw compass value of
                  // 4500000 (45.0) and a stored offset of 10, the new offset is -(45 - 10) = -35.
                  if(diff > 360 || diff < -360) diff = 0;
                  float val = compassValue / 100000.0f;
                  float value = -(val - diff);
                  // Only the compass result wraps: a raw 20000000 (200.0) with offset 0 gives
                  // -200, which becomes 160. Roll and pitch are not wrapped.
                  if(value < -180) value += 360;
                  String offStr = "0";
                  try
                  {
                    // The float is widened to double before formatting, so -35.0f is stored as
                    // "-35.0".
                    offStr = Double.toString(value);
                  }
                  catch(Exception ex)
                  {
                  }
                  editor.putString("PREF_COMPASS_OFFSET", offStr);
                }
                if(rol)
                {
                  float diff = (float)ParcelUtils.getDoublePref(sp, "PREF_ROLL_OFFSET");
                  if(diff > 360 || diff < -360) diff = 0;
                  float val = rollValue / 100000.0f;
                  float value = -(val - diff);
                  String offStr = "0";
                  try
                  {
                    offStr = Double.toString(value);
                  }
                  catch(Exception ex)
                  {
                  }
                  editor.putString("PREF_ROLL_OFFSET", offStr);
                }
                if(pit)
                {
                  float diff = (float)ParcelUtils.getDoublePref(sp, "PREF_PITCH_OFFSET");
                  if(diff > 360 || diff < -360) diff = 0;
                  float val = pitchValue / 100000.0f;
                  float value = -(val - diff);
                  String offStr = "0";
                  try
                  {
                    offStr = Double.toString(value);
                  }
                  catch(Exception ex)
                  {
                  }
                  editor.putString("PREF_PITCH_OFFSET", offStr);
                }

                editor.commit();

                // The service is told to reload offsets only after the commit and only if at least
                // one axis was chosen.
                if((cp || rol || pit) && locationService != null) JalteTorLocationService.sendCommand(4194304, 1);
            }
        }

      public final void selectDefaultDevice()
      {
        try
        {
          String pairedName = getBluetoothName();
          String pairedAddress = "";

          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
          if(sp.contains("BluetoothPairedAddress"))
          {
            pairedAddress = sp.getString("BluetoothPairedAddress", "");
          }

          // sel ends at the last entry equal to the saved name or the saved address; dg records an
          // entry matching one of the name substrings. Index 0 is "None", so dg staying 0 means no
          // match.
          int sel = -1;
          int dg = 0;
          ArrayAdapter adapt = (ArrayAdapter)deviceSpinner.getAdapter();

          for(int i = 0; i < adapt.getCount(); i++)
          {
            String name = (String)adapt.getItem(i);
            name = (String)adapt.getItem(i);
            if(!pairedName.equals(name))
            {
              boolean drLegacy = dg == 0 && name.indexOf("RWS.") >= 0;    // DG-PRO1RWS New UART BT name
              drLegacy = drLegacy || dg == 0 && name.indexOf("RZS.D") >= 0;    // [DG-PRO1SF,DG-PRO1SF-dual] DC BT name
              drLegacy = drLegacy || dg == 0 && name.indexOf("RZS.DC") >= 0;
              // Precedence makes this drLegacy || (dg == 0 && first) || second || third: the first
              // four substrings keep only the first match, while the last two update dg on every
              // match.
              drLegacy = drLegacy || dg == 0 && name.indexOf("DROGGER-GPS") >= 0 || name.indexOf("DG-PRO1RW") >= 0 || name.indexOf("DG-PRO1S") >= 0;

              if(drLegacy)
              {
                dg = i;
                continue;
              }
              else if(!pairedAddress.equals(name))
              {
                continue;
              }
            }

            sel = i;
          }

          // With no saved match, the substring match wins; with no such match and exactly one real
          // device, that device is chosen only if its name contains the given substring. Otherwise
          // "None" stays selected.
          if(sel == -1)
          {
            if(dg != 0)
            {
              deviceSpinner.setSelection(dg);
            }
            else if(adapt.getCount() == 2)
            {
              String name = (String)adapt.getItem(1);
              if(name.indexOf("RNBT-") >= 0) deviceSpinner.setSelection(1);
              else deviceSpinner.setSelection(0);
            }
            else
            {
              deviceSpinner.setSelection(0);
            }
          }
          else
          {
            deviceSpinner.setSelection(sel);
          }
        }
        catch(Exception ex)
        {
        }
      }

      public final void setStatusScrollLocked(boolean locked)
      {
        scrollLocked = locked;
        LockableScrollView m_scroll1 = statusScroll;
        LinearLayout headerlayout = (LinearLayout)findViewById(R.id.lyHeader);
        // Scrolls so the bottom of the motion switch sits just under the header; with switch top
        // 900, height 60 and header 120 the scroll goes to 840.
        int bottom = motionSwitch.getTop() + motionSwitch.getMeasuredHeight() - headerlayout.getHeight();
        m_scroll1.scrollTo(0, bottom);

        // The track is hidden while the scroll is locked and shown again when unlocked.
        if(mapPresenter != null) mapPresenter.setTrackVisible(!locked);

        if(locked)
        {
          clearTrace();

          SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
          // With auto-hide on, locking also hides the action bar and resets the remembered scroll
          // position.
          if(pref.getBoolean("VIEW_AUTO_ACTIONBAR_HIDE", false))
          {
            androidx.appcompat.app.ActionBar f = getSupportActionBar();
            if(f != null)
            {
              if(f.isShowing())
              {
                f.hide();
              }
            }
            scrollPosition = 0;
          }
        }

        // Scrolling is disabled after the scrollTo above, so the programmatic scroll still takes
        // effect.
        m_scroll1.setScrollingEnabled(!locked);
      }

      public final void showSnackbar(String text)
      {
        // Before onCreate has bound the header there is no anchor, so the message is dropped.
        if(headerLayout == null) return;

        String title = getString(R.string.app_title);

        Snackbar.make(headerLayout, title + " " + text, Snackbar.LENGTH_LONG).show();
      }

      // Sets states of Buttons and Spinner:
      // 0 - Spinner + Start Button available
      // 1 - Spinner + Start Button not available
      // 2 - Stop Button available
      public final void setButtonState(int state)
      {
        if(state == 1)
        {
          startButton.setVisibility(View.INVISIBLE);
          deviceSpinner.setVisibility(View.GONE);
          deviceSelectLayout.setVisibility(View.GONE);
          deviceNameText.setVisibility(View.VISIBLE);
          statusLayout.setVisibility(View.VISIBLE);
        }
        else
        {
          StatusViews svs = statusViews;
          if(state == 0)
          {
            startButton.setVisibility(View.VISIBLE);
            deviceSpinner.setVisibility(View.VISIBLE);
            deviceSelectLayout.setVisibility(View.VISIBLE);
            deviceNameText.setVisibility(View.GONE);
            startButton.setText("Start");
            statusLayout.setVisibility(View.INVISIBLE);
            svs.setGraphVisible(false);
          }
          else if(state == 2)
          {
            startButton.setVisibility(View.VISIBLE);
            deviceSpinner.setVisibility(View.GONE);
            deviceSelectLayout.setVisibility(View.GONE);
            deviceNameText.setVisibility(View.VISIBLE);
            startButton.setText("Stop");
            statusLayout.setVisibility(View.VISIBLE);
            svs.setGraphVisible(true);
          }
        }

        // The Start button is enabled only while a Bluetooth adapter exists and is on; state 1
        // hides the button, so this check is skipped there.
        if(startButton.getVisibility() == View.VISIBLE && startButton.getText().toString().equals("Start"))
        {
          BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter(); // Check for BT on device
          startButton.setEnabled(btAdapt != null && btAdapt.isEnabled());
        }
      }

      @Override
      public final void onActivityResult(int requestCode, int resultCode, Intent data)
      {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 10)
        {
          statusViews.updateProfileName();
          statusPanel.updateLabels(this);

          // MainTask 4 runs 500 ms after the settings screen returns.
          handler.postDelayed(new MainTask(this, 4), 500L);
          applyViewSettings();
        }
        else if(requestCode == 100)
        {
          // Request code 100 only ends the pending-permission state; the receiver starts on the
          // next onResume.
          permissionPending = false;
        }
        else if(requestCode == 1001)
        {
          mapPresenter.reload();
        }
        else if(requestCode == 1002 && resultCode == RESULT_OK && data != null && data.hasExtra("filename"))
        {
          try
          {
            mapPresenter.toggleTarget(data.getStringExtra("filename"), true);
          }
          catch(Exception ex)
          {
            showSnackbar("Waypoint load Faild\n" + ex.getMessage());
          }
        }
      }

      public final void disconnectService()
      {
        // Any open survey dialog is dismissed and its static instance cleared before unbinding.
        SurveyDialogHolder dialog = SurveyDialogHolder.instance;
        if(dialog != null)
        {
          dialog.dismiss();
          SurveyDialogHolder.instance = null;
        }

        // Calling this again is harmless: after the first call serviceBound is false and nothing
        // more happens.
        if(serviceBound)
        {
          if(serviceConnection != null)
          {
            if(locationService != null)
            {
              // Power saving is switched off in the service before the connection is released.
              JalteTorLocationService.setPowerSaving(false);
            }
            unbindService(serviceConnection);
          }
          serviceBound = false;
          resetServices(true);
        }
      }

    public final void connectService(boolean reset)
    {
      startRequested = reset;

      // Binding needs a non-empty stored name; getBluetoothName returns the default name when none
      // is stored, so only an explicitly stored empty name blocks binding.
      if(!serviceBound && !getBluetoothName().equals(""))
      {
        resetServices(false);
        bindService(new Intent(this, JalteTorLocationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
        // Button state 2 shows Stop immediately, before the connection callback arrives.
        setButtonState(2);
      }
    }

      public final void startReceiver()
      {
        // The BLE mode preference is re-read on each start, so refreshDeviceList picks the current
        // mode.
        this.bleUse = ParcelUtils.getBooleanPref(PreferenceManager.getDefaultSharedPreferences(this), "FACTORY_BLE_USE", false);
        this.refreshDeviceList();

        if(mapPresenter != null) mapPresenter.onResume();
        this.updateLocationUpdates();
        BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter(); // Check for BT on device
        if(btAdapt != null)
        {
          if(!btAdapt.isEnabled())
          {
            // Enabling Bluetooth is asked for at most once per process through the static
            // btRequested; later starts with Bluetooth off only show status 15.
            if(!btRequested)
            {
              try
              {
                btRequested = true;
                Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(btIntent);
              }
              catch(Exception ex)
              {
                statusViews.showStatus(15, 0);
              }
            }
            else
            {
              statusViews.showStatus(15, 0);
            }
          }
        }
        else
        {
          statusViews.showStatus(15, 0);
        }

      // prevFlags is reset so the next status update treats every flag as new.
      statusPanel.prevFlags = 0;
      if(pollTimer == null)   {
        pollTimer = new Timer(true);
      }
      // Each call schedules a new ScheduledTask, first after 10000 ms and then every 3000 ms, on
      // the timer's daemon thread.
      pollTimer.schedule(new ScheduledTask(0, this), 10000L, 3000L);
      isRunning = true;

      uiHandler.post(new MainTask(this, 5));
    }

    public final void updateLocationUpdates()
    {
        if(!permissionPending)
        {
            try
            {
                if(locationManager != null)
                {
                    // The low four bits of the mock provider mask decide whether platform
                    // locations are used at all; with none set, updates are removed.
                    if((ReceiverSettings.readMockProviderMask(this) & 0xf) > 0)
                    {
                        // Registration also needs a presenter whose loaded flag is false;
                        // otherwise updates are removed.
                        if(mapPresenter != null && !mapPresenter.loaded)
                        {
                            requestLocation();
                        }
                        else
                        {
                            locationRequestState = 0;
                            locationManager.removeUpdates(this);
                        }
                    }
                    else
                    {
                         locationRequestState = 0;
                         locationManager.removeUpdates(this);
                    }
                }
            }
            catch(Exception ex)
            {
                showSnackbar("requestLocationUpdates Faild\n" + ex.getMessage());
            }
        }
        // The device name text is refreshed even while permissions are pending.
        deviceNameText.setText(getBluetoothName());
    }

    public final void requestLocation()
    {
              // The previous registration is removed first, so the activity never holds two.
              if(locationRequestState > 0) locationManager.removeUpdates(this);
              // From API 31, with the GPS provider off, the fused provider is used; otherwise bit
              // 1 of the mock mask chooses between "fused" (clear) and "gps" (set). Zero time and
              // distance ask for every update.
              if(Build.VERSION.SDK_INT >= 31 && !LocationUtils.isGpsEnabled(locationManager))
              {
                  locationManager.requestLocationUpdates("fused", 0L, 0.0f, this);
              }
              else if((ReceiverSettings.readMockProviderMask(this) & 1) == 0)
              {
                  locationManager.requestLocationUpdates("fused", 0L, 0.0f, this);
              }
              else
              {
                  locationManager.requestLocationUpdates("gps", 0L, 0.0f, this);
              }
              locationRequestState = 1;
    }

    public final void onConnectionLost()
    {
        // The service is unbound, the controls return to device selection and every panel is
        // cleared.
        disconnectService();
        setButtonState(0);

        resetServices(true);
        StatusViews sv = statusViews;
        // monitoringMode is static and is cleared before the profile name is redrawn.
        if(StatusViews.monitoringMode)
        {
          StatusViews.monitoringMode = false;
        }
        sv.updateProfileName();
        // Following is turned off, which can also change the location-update registration through
        // applyFollow.
        applyFollow(false);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Open upload and firmware dialogs are closed and dropped, so the next menu use creates
        // fresh ones.
        if(fileTransfer != null) fileTransfer.close();
        fileTransfer = null;
        if(firmwareUpdate != null) firmwareUpdate.close();
        firmwareUpdate = null;
        if(positionDialog != null)
        {
          String imessage = String.format("Error.\nReceiver connection was lost", positionDialog.title);
          positionDialog.showError(imessage);
        }
        // In BLE mode the device list is rescanned, subject to the 2 s throttle in
        // refreshDeviceList.
        if(bleUse)
        {
          refreshDeviceList();
        }
    }

    public final String getBluetoothName()
    {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
      // Without a stored name, the fixed default name is returned, so the result is never null.
      if(sp.contains("BluetoothPairedName"))
      {
        return sp.getString("BluetoothPairedName", "DROGGER-GPS");
      }
      return "DROGGER-GPS";
    }
}

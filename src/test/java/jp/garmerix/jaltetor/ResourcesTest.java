/*
 * Checks the resources against the code that uses them, with one table per resource kind. Each row
 * names a resource and the ids or keys the code reads from it, with the type the code casts to.
 * id() resolves a name to its resource id and fails when the name is missing; type() turns a type
 * name into a class by trying package prefixes, and returns null when none loads. Layouts are
 * inflated with the app theme and searched. Preference screens are walked for keys and inflated
 * when every element class loads. Assets are read with a pull parser. Arrays, format strings and
 * drawables are checked for length, argument fit and presence.
 */
package jp.garmerix.jaltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.garmerix.jaltetor.madoca.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The resources against the code that reads them: every layout inflates with the app theme and holds
 * the views the code looks up, of the type it casts them to; every preference screen holds the keys
 * the pref fragments, PrefActivity, ReceiverSettings and NtripSettings read, of the type they cast
 * to; arrays are as long as the code indexes them; format strings take the code's arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * The app's resource package, which differs from the test's Java package; getIdentifier looks
     * every name up in it.
     */
    private static final String PKG = "jp.garmerix.jaltetor.madoca";
    /**
     * The android: attribute namespace; getAttributeValue needs it to read android:onClick and
     * android:key from the resource XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** layout, then id:type for each view the code finds in it ("root" is the layout's root). */
    private static final String[][] LAYOUTS = {
            {"activity_data", "tabs:TabLayout view_pager:ViewPager fab:FloatingActionButton"},
            {"activity_layer_list", "textView:TextView lstLayers:ListView lyUpdown:LinearLayout"},
            {"activity_log_view", "txtData:TextView"},
            {"activity_main", "lyDeviceSelect:LinearLayout txtDeviceName:TextView spnDevices:Spinner start_button:Button toolBar:LinearLayout spnMap:Spinner btnLayerEdit:ImageButton txtLayerEdit:TextView lyChangeToBase:LinearLayout chkP2P:CheckBox lyMap:FrameLayout sbLat:SeekBar sbLon:SeekBar lyCredit:LinearLayout txtCreditlink:TextView txtCreditAfterk:TextView layStatus:LockableScrollView lyStatus:LinearLayout spcHeader:Space txtLatLon:TextView txtNaviTitle:TextView txtTime:TextView txtLatTitle:TextView txtLatitude:TextView txtLonTitle:TextView txtLongitude:TextView txtEllipsoidTitle:TextView txtEllipsoid:TextView txtAltitudeTitle:TextView txtAltitude:TextView txtSpeed:TextView txtAccuracy:TextView txtDop:TextView txtBearing:TextView txtBearingAcc:TextView txtFixtype:TextView txtFixMode:TextView txtUsedSatellites:TextView ortCompass:CompassView headCompass:CompassView levelView:LevelView swMotion:Switch lyMotionValue:LinearLayout txtHead:TextView txtRoll:TextView txtPitch:TextView txtDmpOffset:TextView lyMotionView:ViewGroup swBaseline:Switch lyBaseLine:LinearLayout txtRelPosN:TextView txtRelPosE:TextView txtRelPosD:TextView txtRelPosLen:TextView txtRelPosHead:TextView txtRelPosHeadAcc:TextView txtRelStatus:TextView txtRelMsg:TextView lyMbBaseLine:LinearLayout txtMbRelPosN:TextView txtMbRelPosE:TextView txtMbRelPosD:TextView txtMbRelPosLen:TextView txtMbRelPosHead:TextView lyMbMsgTotal:LinearLayout lyMbFixMode:LinearLayout lyMbHeadAcc:LinearLayout lySvin:LinearLayout txtSvinStatus:TextView txtSvinTime:TextView txtSvinAcc:TextView swNtrip:Switch lyNtrip:LinearLayout txtNtripType:TextView pgSmall:ProgressBar btnServiceControl:ImageButton lyWiFiSSID:LinearLayout txtWiFiSSID:TextView lyLoacalAddress:LinearLayout txtNtripLocalAddr:TextView lyNtripHost:LinearLayout txtNtripHost:TextView lyNtripMountPoint:LinearLayout txtNtripMountPoint:TextView txtNtripStatus:TextView txtNtripState:TextView txtNtripMsgRate:TextView lyNtripError:LinearLayout txtNtripError:TextView swTraceLog:Switch lyTraceLog:LinearLayout txtLogginng:TextView lyRawLog:LinearLayout imgRowData:ImageView txtRawLogStat:TextView nmeaButton:ImageView txtNmeaLogStat:TextView lyLogSD:LinearLayout imgRowDataSD:ImageView txtRawLogStatSD:TextView nmeaButtonSD:ImageView txtNmeaLogStatSD:TextView swVersion:Switch txtVersion:TextView lyReceiver:LinearLayout txtUpdateRateCaption:TextView txtUpdateRate:TextView lyPowerMode:LinearLayout txtPowerMode:TextView txtSwVer:TextView txtHwVer:TextView txtExtInfo:TextView txtMockMode:TextView lyMsgNum:LinearLayout txtMsgNum:TextView txtDevFunc:TextView lyBtStatus:LinearLayout imgBtStatus:ImageView txtBtStatus:TextView txtWifiDmpInfo:TextView lyMonitoringMode:LinearLayout txtMonitoringMode:TextView barAvailable:BarGraph swSatellites:Switch lySatellites:LinearLayout skyView:SkyView lstSatellites:NonScrollListView lyHeader:LinearLayout fab:FloatingActionButton fab2:FloatingActionButton"},
            {"activity_pref_list", "txtFolder:TextView lylist:LinearLayout lstLog:ListView progressBar:ProgressBar"},
            {"activity_reciever_diagnostic", "scroll:ScrollView spnReceiverName:Spinner spnDiagType:Spinner lyRegister:View edtEmployeeNum:EditText spnDevNum:Spinner lySerial:View edtSerial:EditText start_button:Button txtStatus:TextView mgrRate:MsgGraph lyReceiver:LinearLayout txtFWGnss:TextView txtFWHost:TextView txtFixMode:TextView txtCNO:TextView txtSatellites:TextView txtSignals:TextView txtBluetooth:TextView txtDefault:TextView lySD:View txtSd:TextView lyDMP:View txtDMP:TextView lyMB:View txtMB:TextView lyNtrip:LinearLayout txtNtrip:TextView lyCLAS:View txtCLAS:TextView lyFin:View chkLed:CheckBox chkLends:CheckBox txtLends:TextView chkLabel:CheckBox txtLabel:TextView chkVisual:CheckBox txtVisual:TextView chkPotting:CheckBox txtPotting:TextView fab:FloatingActionButton"},
            {"activity_semidyna_para_list", "params:ListView"},
            {"activity_way_point_edit", "lyValueType:LinearLayout listView:ListView lyCompute:LinearLayout txtAngleTitle:TextView txtDistTitle:TextView lstCompute:ListView fab:FloatingActionButton"},
            {"bluetooth_pause_dialog", "txtMsg:TextView"},
            {"bt_devaice_list_dialog", "list:ListView"},
            {"btn_suffix_dialog", "edtSuffix:EditText"},
            {"dmp_offset_dialog", "chkCompass:CheckBox chkRoll:CheckBox chkPitch:CheckBox pb:ProgressBar"},
            {"eula_dialog", ""},
            {"firm_update_dialog", "txtCurVer:TextView spinner:Spinner txtProgress:TextView progressBar1:ProgressBar"},
            {"fragment_data", "txtStaus:TextView lylist:LinearLayout lstLog:ListView progressBar:ProgressBar"},
            {"inspect_sd_dialog", "chkEjactSD:CheckBox chkSetSdCover:CheckBox"},
            {"listview_null_footer", ""},
            {"listview_wp_header", "txtRtkType:TextView txtrtkAnalysisMode:TextView txtStartNumber:TextView txtRoverReceiverName:TextView txtRoverReceiver:TextView txtRoverAntenna:TextView txtRefPosNumber:TextView txtRefPosName:TextView txtReceiverName:TextView txtReceiver:TextView txtAntenna:TextView txtInterval:TextView txtMinEle:TextView txtAntennaHeight:TextView"},
            {"mountpoint_select_dialog", "edtMaountPoint:EditText button:Button"},
            {"new_map_layer_dialog", "edtName:EditText edtUrl:EditText edtExtension:EditText edtorganization:EditText edtCopyrightUrl:EditText edtInvestigatorName:EditText"},
            {"pref_image_list_choice_line", "rbView:RadioButton imageView:ImageView"},
            {"progress_dialog", ""},
            {"progress_dialog_horiz", "progressBar2:ProgressBar txtStatus:TextView"},
            {"satellites_list_line", "txtValue:TextView graphCno:BarGraph"},
            {"save_filename_dialog", "txtFileName:EditText"},
            {"semi_dyna_add_dialog", "edtZipName:EditText edtVer:EditText edtYear:EditText"},
            {"semi_dyna_param_line", "chkLine:CheckBox txtFilename:TextView txtVer:TextView txtYear:TextView txtInstall:TextView"},
            {"settings_activity", ""},
            {"simple_spinner_item", "root:TextView"},
            {"spinner_dropdown_item", "root:TextView"},
            {"startup_settings_dialog", "rb_startup_user:RadioButton rbg_dmp:RadioGroup rb_save_dmp:RadioButton rb_no_save_dmp:RadioButton"},
            {"waypoint_dialog", "txtMsg:TextView lytimesec:View timesec:EditText lyinterval:View spnInterval:Spinner lywaypointName:View waypointName:EditText btnAutoName:ImageView lyPointNuber:View edtPointNuber:EditText lyAntennaNameSpn:LinearLayout spnAntennaName:Spinner imgAntenna:ImageView lyAntennaHeight:View antenna:TextView lyAntennaConst:View antennaConst:EditText lyAntennaBottom:View antennaBottom:EditText chkfixcheck:CheckBox chkBaseposCheck:CheckBox chkSurcheck:CheckBox imgHelp:ImageView lyProgress:View progressBar1:ProgressBar pb1:ProgressBar"},
            {"wp_comp_line", "txtTitle:TextView txtAngle:TextView txtHori:TextView txtHeight:TextView"},
            {"wp_document_dialog", "edtWorkerName:EditText edtSessionName:EditText spnRtkType:Spinner edtrtkAnalysisMode:EditText edtStartNumber:EditText edtRoverReceiverName:EditText edtRoverReceiver:EditText edtRoverAntenna:EditText edtRefPosNumber:EditText edtRefPosName:EditText edtReceiverName:EditText edtReceiver:EditText edtAntenna:EditText lyRefAntenna:View spnAntennaName:Spinner antennaConst:EditText antennaBottom:EditText edtAntennaHeight:TextView edtInterval:EditText edtMinEle:EditText"},
            {"wp_pos_line", "chkLine:CheckBox txtPointNum:TextView txtName:TextView txtCoordGen:TextView txtLat:TextView txtLon:TextView lyCoordinate:LinearLayout txtCoordinateType:TextView txtX:TextView txtY:TextView lyEle:LinearLayout txtEllipsoid:TextView txtEle:TextView txtGeoid:TextView txtGeoidSys:TextView txtAntennaHeightTitle:TextView txtAntennaHeightNote:TextView txtAntennaHeightMesure:TextView txtAntennaConst:TextView lyMesure:LinearLayout txtStart:TextView txtEnd:TextView txtEpocks:TextView txtSats:TextView txtSatMinEle:TextView txtSignals:TextView txtCarrSats:TextView txtFixMode:TextView txtStddevHrz:TextView txtStddevVrt:TextView txtlastHacc:TextView txtlastVacc:TextView txtlastDopH:TextView txtlastDopV:TextView txtlastDopP:TextView txtTiltCorrection:TextView lyBasePos:LinearLayout txtBasePos:TextView"},
            {"wp_sim_import_dialog", "spnGen:Spinner spinner:Spinner lyzone:LinearLayout edtZone:EditText spnEleType:Spinner"},
            {"wp_static_dialog", "edtSessionName:EditText edtPointNumber:EditText edtPointName:EditText spnReceiverName:Spinner lyReceiverName:LinearLayout edtReceiverName:EditText edtReceiverSN:EditText lyAntennaNameSpn:LinearLayout spnAntennaName:Spinner lyAntennaName:LinearLayout edtAntennaName:EditText imgAntenna:ImageView edtAntennaSN:EditText edtAntennaHeight:EditText spnInterval:Spinner"}
    };

    /** layout, then the android:onClick handlers its activity declares (MainActivity, LayerListActivity, RecieverDiagnosticActivity). */
    private static final String[][] HANDLERS = {
            {"activity_main", "onAddPoint onBaseLineBtnClick onBtnLogfilesClick onBtnSettingClick onChangeToBaseButtonClick"
                    + " onCopyrightClick onDmpSetOffset onLayerEditClick onLogBtnClick onMotionBtnClick onNmeaLogStartBtnClick"
                    + " onNmeaLogStartBtnClickSD onNtripControl onRowLogStartBtnClick onRowLogStartBtnClickSD"
                    + " onSatellitesBtnClick onStartOnceButtonClick onTraceClear onTrackButtonClick onVersionBtnClick"},
            {"activity_layer_list", "onBtnUpClick onBtnDownClick"},
            {"activity_reciever_diagnostic", "onStartButtonClick onRegisterButtonClick"},
    };

    /** preference screen, then key:type for each key the code reads from it. */
    private static final String[][] SCREENS = {
            {"pref_app_opt", "PREF_START_ON_BOOT:TwoStatePreference PREF_START_AFTER_CONNECTED:ListPreference PREF_APP_LAUNCH_DELAY:EditTextPreference PREF_NMEA_ON_AFTER_CONNECT:TwoStatePreference PREF_USEED_MOCK_PROVIDER:MultiSelectListPreference VIEW_HIDE_SYSTEM_BARS:TwoStatePreference VIEW_AUTO_ACTIONBAR_HIDE:TwoStatePreference VIEW_HEADER_TRANSEPARENT:TwoStatePreference VIEW_WPLOG_TRANSEPARENT:TwoStatePreference"},
            {"pref_bluetooth", "PREF_AUTO_MATIC_CONNECT:DialogPreference PREF_BT_INSECURE:TwoStatePreference PREF_BT_USE_PORT1:TwoStatePreference PREF_BT_KEEP_ALIVE:TwoStatePreference"},
            {"pref_dmp", "PREF_GRP_PURPOUS:Preference PREF_DMP_PACKAGE:ListPreference PREF_DMP_SURVEYPOLE:SwitchPreference PREF_GRP_HEADING:Preference PREF_USE_DMP_COMPASS:SwitchPreference PREF_USE_SENSOR_COMPASS:SwitchPreference PREF_USE_DMP_6AXIS:SwitchPreference PREF_USE_LPF_COG:TwoStatePreference PREF_COG_LPF_RATE:ListPreference PREF_COMPASS_OFFSET:EditTextPreference PREF_CAT_REC_LAYOUT:Preference PREF_DMP_MOUTING_BOTTOM:ImageListPreference PREF_DMP_MOUTING:ImageListPreference PREF_ROLL_OFFSET:EditTextPreference PREF_PITCH_OFFSET:EditTextPreference PREF_TILT_GRP:Preference PREF_TILT_COORECTION:SwitchPreference PREF_ANT_HEIGHT:EditTextPreference"},
            {"pref_general", "PREF_RECEIVER_TYPE:Preference PREF_BLUETOOTH:Preference PREF_POWER:Preference PREF_NMEA:Preference PREF_PAGE_WIFI_EXT:Preference PREF_CAT_NAVI:Preference PREF_GNSS:Preference PREF_MESURE_RATE:DialogPreference PREF_UBX_CFG_MINELEV:EditTextPreference PREF_UBX_CFG_CNOTHESH:EditTextPreference PREF_A-GNSS:TwoStatePreference PREF_PAGE_COG_SETTING:Preference PREF_GRP_RTK:Preference PREF_NTRIP:Preference PREF_MOVING_BASE:Preference PREF_LATLON_UNIT_P:Preference PREF_PAGE_LOG:Preference PREF_APP_OPT:Preference PREF_PAGE_TEST_MODE:Preference"},
            {"pref_latlon_unit", "PREF_LATLON_UNIT:ListPreference PREF_JUNIT_NUM:ListPreference PREF_USE_JPN_GEOID:SwitchPreference PREF_SEMIDYNA_TO_JGD2011:SwitchPreference PREF_SEMIDYNA_MANAGE:Preference"},
            {"pref_logging", "PREF_LOG_TYPE:ListPreference PREF_LOG_CYCLE:ListPreference PREF_LOG_TOTAL_LOGSIZE:EditTextPreference PREF_LOG_LIMIT:EditTextPreference PREF_LOG_SPEED_FILTER:EditTextPreference PREF_LOG_WRITE_SPEED_HEAD:TwoStatePreference PREF_LOG_WRITE_ACC:TwoStatePreference"},
            {"pref_mb", "PREF_MOVING_BASE_ROLE:ListPreference PREF_MOVING_BASE_CHANNLE:ListPreference PREF_MOVING_BASE_ROVER_DIRECTION:ListPreference PREF_MB_RTCM_BT_OUT:TwoStatePreference"},
            {"pref_nav", "PREF_GNSS_GPS:SwitchPreference PREF_GNSS_GLONASS:SwitchPreference PREF_GNSS_Galileo:TwoStatePreference PREF_GNSS_BeiDo:SwitchPreference PREF_GNSS_SBAS:TwoStatePreference PREF_GNSS_IMES:SwitchPreference PREF_QZSS_L1S:SwitchPreference PREF_QZSS_CLAS:SwitchPreference PREF_QZSS_MADOCA:SwitchPreference PREF_GRP_FRQUENCY:PreferenceCategory PREF_FREQ_L5:SwitchPreference"},
            {"pref_nmea", "PREF_GRP_MSGTYPE:PreferenceCategory FIRM_DATA_SERVICE_NEW_FIRM:SwitchPreference PREF_MSGS_BT:MultiSelectListPreference PREF_DATA_SERVICE_USE_TCP:SwitchPreference PREF_DATA_HOST_ADDR:EditTextPreference PREF_DATA_TCP_PORT:EditTextPreference PREF_MSGS_TCP:MultiSelectListPreference PREF_DATA_SERVICE_USE_TCP_AND:SwitchPreference PREF_DATA_HOST_ADDR_AND:DialogPreference PREF_DATA_TCP_PORT_AND:DialogPreference PREF_DATA_SERVICE_USE_USB:SwitchPreference PREF_SERIAL_BAUDRATE:DialogPreference PREF_SERIAL_DATABIT:DialogPreference PREF_SERIAL_PARITY:DialogPreference PREF_SERIAL_STOPBIT:DialogPreference PREF_SERIAL_FLOWCONTROL:DialogPreference PREF_GRP_MSG_PNRECEIVER:Preference PREF_DATA_SERVICE_USE_USB_EXT:SwitchPreference PREF_MSGS_SERIAL:MultiSelectListPreference PREF_SERIAL_BAUDRATE_EXT:DialogPreference PREF_SERIAL_DATABIT_EXT:DialogPreference PREF_SERIAL_PARITY_EXT:DialogPreference PREF_SERIAL_STOPBIT_EXT:DialogPreference PREF_SERIAL_FLOWCONTROL_EXT:DialogPreference PREF_NMEA_FORMATE_GRP:Preference PREF_DATA_SERVICE_MSGLOG_SD:SwitchPreference PREF_MSGS_SD:MultiSelectListPreference PREF_DATA_SERVICE_MSGLOG_AND:TwoStatePreference"},
            {"pref_ntrip_client", "PREF_GRP_NTIRP_CLT:Preference PREF_NTRIP_CLIENT_HOST_TYPE:ListPreference PREF_NTRIP_HOST:EditTextPreference PREF_NTRIP_PORT:EditTextPreference PREF_NTRIP_MOUNTPOINT:Preference PREF_NTRIP_USERNAME:EditTextPreference PREF_NTRIP_PASSWORD:EditTextPreference PREF_NTRIP_SEND_GGA:ListPreference PREF_STATION_POS_INFO:ListPreference PREF_GRP_VRS_POS:Preference PREF_VRS_FIX_POS:SwitchPreference PREF_TMODE_FROM_WP:Preference PREF_VRS_POS_LAT:EditTextPreference PREF_VRS_POS_LON:EditTextPreference PREF_VRS_POS_HEIGHT:EditTextPreference"},
            {"pref_ntrip_srv", "PREF_USE_BIZ_NTRIPSRV:SwitchPreference PREF_NTRIP_SRV_HOST:EditTextPreference PREF_NTRIP_SRV_PORT:EditTextPreference PREF_NTRIP_SRV_MOUNTPOINT:EditTextPreference PREF_NTRIP_SRV_PASSWORD:EditTextPreference PREF_NTRIP_NEAREST_CITY:EditTextPreference"},
            {"pref_pos", "PREF_SURVEYIN:PreferenceCategory PREF_SURVEYIN_MODE:SwitchPreference PREF_SURVEYIN_MIN_DUR:EditTextPreference PREF_SURVEYIN_ACC_LIMIT:EditTextPreference PREF_GRP_ARP:Preference PREF_TMODE_FROM_WP:Preference PREF_TMODE_LAT:EditTextPreference PREF_TMODE_LON:EditTextPreference PREF_TMODE_HEIGHT:EditTextPreference PREF_TMMODE_ANT_HEIGHT:EditTextPreference PREF_TMODE_POS_INFO:ListPreference"},
            {"pref_power", "PREF_PMS_CFG_POWER_ON:DialogPreference PREF_PMS_CFG_POWER_OFF:DialogPreference PREF_MSG_RATE_SCR_OFF:TwoStatePreference"},
            {"pref_rtk", "PREF_NTRIP_USE:SwitchPreference PREF_NTRIP_CLT_H:Preference PREF_NTRIP_BASE:SwitchPreference PREF_RTKBASE_POS:Preference PREF_NTRIP_SRV_H:Preference PREF_P2P:SwitchPreference PREF_P2P_PEER_ID:EditTextPreference PREF_NTRIP_SRV_ON_WIFI:SwitchPreference PREF_GRP_NTRIP_OPT:Preference PREF_NTRIP_SRV_RTCM_TYPE:ListPreference PREF_NTRIP_SRV_RTCM_INTERVAL:DialogPreference PREF_OUTPUT_RTCM_1008:TwoStatePreference PREF_RTK_BEEP:TwoStatePreference"},
            {"pref_testmode", "KEY_CAT_UBLOX:Preference PREF_NAV5_DYNAMICS:DialogPreference PREF_STATIC_HOLD:TwoStatePreference PREF_STATIC_ROVER:TwoStatePreference PREF_USE_MSM7_OUT:TwoStatePreference PREF_DISBALE_BEIDOU_GEO:TwoStatePreference PREF_DISABLE_DMP_LEARNING:TwoStatePreference PREF_U_BLOX_M8P:TwoStatePreference PREF_U_BLOX_M9N:TwoStatePreference KEY_CAT_DGPRO1FACTORY:Preference PREF_NTRIP_CLIENT_SIMPLE:TwoStatePreference PREF_SAVE_HOST_NAME:TwoStatePreference PREF_IGNORE_RTKROLE_FOR_RAWLOG:TwoStatePreference FACTORY_MODE:TwoStatePreference"},
            {"pref_wifi", "PREF_WIFI_SSID:EditTextPreference PREF_WIFI_PASSWD:EditTextPreference PREF_WIFI_DHCP:SwitchPreference PREF_WIFI_IP_ADDR:EditTextPreference PREF_WIFI_IP_MASK:EditTextPreference PREF_WIFI_GATEWAY:EditTextPreference"}
    };

    /** screen, key, the page it opens (fragment=). */
    private static final String[][] PAGES = {
            {"pref_general", "PREF_BLUETOOTH", "PrefFragmentBluetooth"}, {"pref_general", "PREF_POWER", "PrefFragmentPower"},
            {"pref_general", "PREF_NMEA", "PrefFragmentNmea"}, {"pref_general", "PREF_PAGE_WIFI_EXT", "PrefFragmentWifi"},
            {"pref_general", "PREF_GNSS", "PrefFragmentNav"}, {"pref_general", "PREF_PAGE_COG_SETTING", "PrefFragmentDmp"},
            {"pref_general", "PREF_NTRIP", "PrefFragmentRtk"}, {"pref_general", "PREF_MOVING_BASE", "PrefFragmentMb"},
            {"pref_general", "PREF_LATLON_UNIT_P", "PrefFragmentLatlonUnit"}, {"pref_general", "PREF_PAGE_LOG", "PrefFragmentLogging"},
            {"pref_general", "PREF_APP_OPT", "PrefFragmentAppOpt"}, {"pref_general", "PREF_PAGE_TEST_MODE", "PrefFragmentTestmode"},
            {"pref_rtk", "PREF_NTRIP_CLT_H", "PrefFragmentNtripClt"}, {"pref_rtk", "PREF_RTKBASE_POS", "PrefFragmentPos"},
            {"pref_rtk", "PREF_NTRIP_SRV_H", "PrefFragmentNtripSrv"},
    };

    /**
     * Prefixes are tried in order, the empty one first so a fully qualified name loads as written,
     * and the first prefix that loads wins: e.g. "Switch" becomes android.widget.Switch and
     * "PreferenceScreen" becomes androidx.preference.PreferenceScreen.
     */
    private static final String[] PACKAGES = {"", "android.widget.", "android.view.", "androidx.preference.",
            "jp.garmerix.jaltetor.view.", "jp.garmerix.jaltetor.inspect.", "jp.garmerix.library.pref.ImageList.",
            "com.google.android.material.floatingactionbutton.", "com.google.android.material.tabs.",
            "androidx.viewpager.widget."};

    /** The class of a short or full name, or null while it is not in the build. */
    private static Class<?> type(String name) {
        // Class.forName can also throw NoClassDefFoundError when a class is found but something it
        // needs cannot load; both errors move on to the next prefix.
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                // next package
            }
        }
        // null makes the callers skip the type check and keep only the presence check.
        return null;
    }

    /**
     * Wrapping the application in the app theme lets theme attributes in the layouts resolve
     * during inflation; this one context supplies the resources, the inflater and the preference
     * manager.
     */
    private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final Resources res = ctx.getResources();

    private int id(String name, String kind) {
        // getIdentifier returns 0 for an unknown name; the failure message then names the kind and
        // the name, e.g. "layout/eula_dialog".
        int id = res.getIdentifier(name, kind, PKG);
        assertTrue(kind + "/" + name, id != 0);
        return id;
    }

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
        // LAYOUTS rows hold a layout name, then space-separated id:type pairs; an empty string
        // checks only that the layout inflates, and "root" stands for the inflated root view.
        LayoutInflater inflater = LayoutInflater.from(ctx);
        for (String[] row : LAYOUTS) {
            // A throwaway FrameLayout parent lets the root's layout parameters resolve, and
            // attachToRoot false returns the layout's own root rather than the frame.
            View root = inflater.inflate(id(row[0], "layout"), new FrameLayout(ctx), false);
            for (String item : row[1].split(" ")) {
                // Splitting an empty string gives one empty item, which is skipped here.
                if (item.isEmpty()) continue;
                String[] p = item.split(":");
                // findViewById searches the root and all its descendants, so the depth at which a
                // view sits does not matter.
                View v = p[0].equals("root") ? root : root.findViewById(id(p[0], "id"));
                assertNotNull(row[0] + " lacks " + p[0], v);
                Class<?> t = type(p[1]);
                // When a type name does not load, only presence is checked; when it loads,
                // isInstance decides, so a subclass of the named type also passes.
                if (t != null) {
                    assertTrue(row[0] + "/" + p[0] + " is a " + v.getClass().getName() + ", the code casts to " + p[1],
                            t.isInstance(v));
                }
            }
        }
        // HANDLERS rows name every android:onClick value a layout holds; the layout's XML is
        // walked tag by tag to collect them.
        for (String[] row : HANDLERS) {
            List<String> wired = new ArrayList<>();
            XmlResourceParser parser = res.getLayout(id(row[0], "layout"));
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && parser.getAttributeValue(ANDROID, "onClick") != null) {
                    wired.add(parser.getAttributeValue(ANDROID, "onClick"));
                }
            }
            // Both sides become sorted sets, which ignores order and duplicates. A handler that
            // the layout holds but the row omits fails just as one that the row lists but the
            // layout lacks.
            assertEquals(row[0], new java.util.TreeSet<>(java.util.Arrays.asList(row[1].split(" "))), new java.util.TreeSet<>(wired));
        }
    }

    @Test
    public void preferenceScreensHoldTheKeysTheCodeReads() throws Exception {
        // The screens are kept by name so the PAGES check below can read each key's fragment from
        // them.
        Map<String, PreferenceScreen> screens = new HashMap<>();
        for (String[] row : SCREENS) {
            // key -> element name as written; a screen naming a class not in the build yet is only read
            Map<String, String> tags = new HashMap<>();
            boolean inflatable = true;
            // The first pass walks the XML itself, not an inflated screen, so its keys are known
            // even for a screen that cannot be inflated.
            XmlResourceParser parser = res.getXml(id(row[0], "xml"));
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                String key = parser.getAttributeValue(ANDROID, "key");
                // A key that appears twice keeps the element name of its last occurrence.
                if (key != null) tags.put(key, parser.getName());
                // One element class that does not load marks the whole screen as not inflatable,
                // since inflating it would fail on that element.
                inflatable &= type(parser.getName()) != null;
            }
            // With a null root screen, inflateFromResource returns the file's own root screen.
            PreferenceScreen screen = inflatable
                    ? new PreferenceManager(ctx).inflateFromResource(ctx, id(row[0], "xml"), null) : null;
            screens.put(row[0], screen);
            for (String item : row[1].split(" ")) {
                String[] p = item.split(":");
                assertTrue(row[0] + " lacks " + p[0], tags.containsKey(p[0]));
                Class<?> t = type(p[1]);
                // Without an inflated screen, or with a type name that does not load, only the
                // element name as written is compared.
                if (screen == null || t == null) {
                    // In that case a type that loads passes as it stands, and one that does not
                    // load must be the end of the element name, e.g. a tag ending in
                    // ImageListPreference for the type ImageListPreference.
                    assertTrue(row[0] + "/" + p[0] + " is a " + tags.get(p[0]), t != null || tags.get(p[0]).endsWith(p[1]));
                    continue;
                }
                // findPreference searches nested groups as well, so a key inside a category is
                // found.
                Preference pref = screen.findPreference(p[0]);
                // isInstance accepts subclasses, so TwoStatePreference covers a switch or a check
                // box, and DialogPreference covers any preference built on it.
                assertTrue(row[0] + "/" + p[0] + " is a " + pref.getClass().getName() + ", the code casts to " + p[1],
                        t.isInstance(pref));
            }
        }
        for (String[] page : PAGES) {
            // PAGES rows hold the screen, the key and the class its fragment attribute must name,
            // always in the jp.garmerix.jaltetor.pref package.
            assertEquals(page[1], "jp.garmerix.jaltetor.pref." + page[2], screens.get(page[0]).findPreference(page[1]).getFragment());
        }
    }

    /** The root element of an asset and the text of every element named in names, in document order. */
    private Map<String, List<String>> readAsset(String file, String... names) throws Exception {
        // Assets are opened as raw streams, so they go through a new pull parser rather than
        // res.getXml.
        XmlPullParser parser = android.util.Xml.newPullParser();
        parser.setInput(ctx.getAssets().open(file), "UTF-8");
        Map<String, List<String>> found = new HashMap<>();
        for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e != XmlPullParser.START_TAG) continue;
            // Depth 1 is the document element; its name is stored under "root".
            if (parser.getDepth() == 1) found.put("root", java.util.Collections.singletonList(parser.getName()));
            // The name attribute of every element, at any depth, is collected under "name" in
            // document order.
            String name = parser.getAttributeValue(null, "name");
            if (name != null) found.computeIfAbsent("name", k -> new ArrayList<>()).add(name);
            if (java.util.Arrays.asList(names).contains(parser.getName())) {
                // nextText returns the element's text and leaves the parser on its end tag, so an
                // element read this way must hold only text.
                found.computeIfAbsent(parser.getName(), k -> new ArrayList<>()).add(parser.nextText());
            }
        }
        return found;
    }

    @Test
    public void assetsTheJobsReadAreThere() throws Exception {
        // RecieverDiagnosticActivity.loadTestSetting: one preset per receiver level, keys of the settings pages
        java.util.Set<String> keys = new java.util.HashSet<>();
        // Every key declared on any SCREENS screen, not only the keys the rows list, forms the set
        // the presets may use.
        for (String[] row : SCREENS) {
            XmlResourceParser parser = res.getXml(id(row[0], "xml"));
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && parser.getAttributeValue(ANDROID, "key") != null) keys.add(parser.getAttributeValue(ANDROID, "key"));
            }
        }
        // Each preset must have a map root and may name only keys that some screen declares.
        for (String preset : new String[] {"test_rws.xml", "test_rws.dc.xml", "test_rws.dcm.xml", "test_rzs.d.xml",
                "test_rzs.dc.xml", "test_dg-pro1s.xml"}) {
            Map<String, List<String>> xml = readAsset(preset);
            assertEquals(preset, "map", xml.get("root").get(0));
            for (String key : xml.get("name")) assertTrue(preset + " " + key, keys.contains(key));
        }
        // MapViewController (country list) and MapFragment (Google map types 1..4) read layer source lists
        for (String list : new String[] {"osm_layer_source_list_JP.xml", "google_layer_source_list.xml"}) {
            // Each list needs a layerSourceList root, at least one id element and exactly as many
            // pixels elements as id elements.
            Map<String, List<String>> xml = readAsset(list, "id", "pixels");
            assertEquals(list, "layerSourceList", xml.get("root").get(0));
            assertTrue(list, xml.get("id").size() > 0 && xml.get("pixels").size() == xml.get("id").size());
        }
        // The Google list's ids must be exactly 1 to 4, in this order.
        assertEquals(java.util.Arrays.asList("1", "2", "3", "4"), readAsset("google_layer_source_list.xml", "id").get("id"));
    }

    @Test
    public void arraysAndFormatsFitTheirCallers() {
        // entries and values read at the same index
        String[][] pairs = {{"allAntenna", "allAntennaValues"}, {"CogLpfRate", "CogLpfRateValues"}, {"junitNum", "junitNumValues"},
                {"latlonUnit", "latlonUnitValues"}, {"logcycle", "logcycleValues"}, {"logtype", "logtypeValues"},
                {"mbRole", "mbRoleValues"}, {"mbRoverDirection", "mbRoverDirectionValues"},
                {"mbRoverDirectionF9H", "mbRoverDirectionValuesF9H"}, {"msgs", "msgsValues"}, {"msgsPro1S", "msgsValues"},
                {"msgsMx5", "msgsValuesMx5"}, {"msgsRW", "msgsRWValues"}, {"msgsExtSerial", "msgsExtSerialValues"},
                {"ntripGGA", "ntripGGAValues"}, {"pmsOn", "pmsOnValues"}, {"pmsOff", "pmsOffValues"},
                {"positionInfo", "positionInfoValues"}};
        for (String[] p : pairs) {
            // Entries and values are read at the same index, so arrays of different lengths would
            // leave some entries without a value.
            assertEquals(p[0], res.getStringArray(id(p[0], "array")).length, res.getStringArray(id(p[1], "array")).length);
        }
        // the highest index each caller reads: AntennaSpinnerListener (receiver positions 0..11, then manual
        // entry; default antenna per list), InspectState levels 0..6, DiagnosticSpinnerListener stages 0..4,
        // DataListFragment (positionInfo[2], eleType selection 1), 19 plane zones
        String[][] sizes = {{"receivers", "13"}, {"antennasRws", "4"}, {"antennasRwp", "2"}, {"antennasRwx", "2"},
                {"antennasRwm", "1"}, {"antennasRwmDc", "3"}, {"diagReceivers", "7"}, {"diagType", "5"},
                {"positionInfo", "3"}, {"eleType", "2"}, {"junitNum", "19"}};
        for (String[] s : sizes) {
            // These are minimum lengths, because a caller that reads index n needs n + 1 entries:
            // receivers up to index 12 need 13, and diagType stages 0 to 4 need 5.
            assertTrue(s[0], res.getStringArray(id(s[0], "array")).length >= Integer.parseInt(s[1]));
        }
        // every antenna the code shows a picture for is listed
        List<String> all = java.util.Arrays.asList(res.getStringArray(R.array.allAntenna));
        for (String a : new String[] {"HX-CSX601A NONE", "HX-CSX601A XPackage", "ANN-MB-00 NONE", "ANN-MB-00 ADP120",
                "RWP+SBH", "RWP", "GPSLX09U8W NONE", "GPSLX09U8W ADP120", "HX-CH6605A", "HX-CU7603A", "Other"}) {
            // Each name must be an exact entry of allAntenna.
            assertTrue(a, all.contains(a));
        }
        // message labels: the parent summary keeps the text before U+3000, the unit summary the text before a space
        for (String m : res.getStringArray(R.array.msgs)) {
            // Both separators must occur, and neither at position 0, so the text before each one
            // is never empty.
            assertTrue(m, m.indexOf('\u3000') > 0 && m.indexOf(' ') > 0);
        }
        // String.format throws IllegalFormatConversionException when a specifier does not fit its
        // argument, so these calls also prove the strings take an int and then a floating value.
        assertEquals("3 files, 1.5 MB", String.format(ctx.getString(R.string.loglist_status), 3, 1.5));
        assertEquals("2 files deleted.", String.format(ctx.getString(R.string.deleted_message), 2));
        // For these strings only the inserted argument is checked, not the surrounding wording.
        assertTrue(String.format(ctx.getString(R.string.layer_delete_message), "L1").contains("L1"));
        assertTrue(String.format(ctx.getString(R.string.menu_gnss_fw_update_msg), "fw.bin").contains("fw.bin"));
        assertTrue(String.format(ctx.getString(R.string.wp_dlg_error_msg), "P1").contains("P1"));
        assertTrue(String.format(ctx.getString(R.string.wp_dlg_finish_msg), "P1").contains("P1"));
        // drawables PrefFragmentDmp and the service load by name, and the menu icons MainActivity sets by number
        for (int i = 0; i < 24; i++) {
            // For i from 0 to 5 both bottom_i and mount_i are decoded; from 6 to 23 only mount_i.
            String name = i < 6 ? "bottom_" + i : "mount_" + i;
            // decodeResource returns null for a drawable it cannot decode as a bitmap, so this
            // checks the content as well as the id.
            assertNotNull(name, BitmapFactory.decodeResource(res, id(name, "drawable")));
            assertNotNull("mount_" + i, BitmapFactory.decodeResource(res, id("mount_" + i, "drawable")));
        }
        // Only the ids are required here, so these may be drawables of any kind.
        id("ic_notify2", "drawable");
        id("ic_app2", "drawable");
        // These ids are fixed to exact numbers, so any change to the numbers of these three
        // drawables fails the test.
        assertEquals(2131230912, R.drawable.menu_logs);
        assertEquals(2131230913, R.drawable.menu_settings);
        assertEquals(2131230914, R.drawable.menu_help);
    }
}

/*
 * Settings screen for an NTRIP client connection. It loads the client preference XML and attaches
 * listeners to the host type, GGA mode, fixed-position switch and mount point. It then keeps the
 * values and enabled states of the dependent fields in step with one another. onPreferenceChange
 * is the hub: its host-type branch fills, clears and locks host, port, credentials and mount
 * point, then calls setSendGgaEnable, which gates the fixed-position switch and its group. The
 * mount point is written straight to SharedPreferences and mirrored in its summary, which the
 * selection dialog reads back. On unbind, the chosen type and the switch write follow-up settings
 * such as Wi-Fi and geoid flags, and a nested provider renders the whole setup as one summary
 * line.
 */
package jp.garmerix.jaltetor.pref;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import app.config.ReceiverSettings;
import app.gpx.Waypoint2;
import app.layers.GeoidGrid;
import app.map.DownloadDialog;
import mountpoints.MountPointLists;
import util.NumberParser;
import app.maps.util.ParcelUtils;

import java.io.StringReader;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.garmerix.jaltetor.DataActivity;
import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.UnitSummaryProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Every listener reads the preference fields, which are only assigned in onCreatePreferences, so
 * no listener may run before it. Subclasses see the fields as protected members and can override
 * MadocaValidate.
 */
public class PrefFragmentNtripCltBase extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Host, port, user and password editors; the host-type branch overwrites and locks these per
     * type.
     */
    protected  EditTextPreference m_host ;
    protected EditTextPreference m_port;
    protected EditTextPreference m_user;
    protected EditTextPreference m_passwd;

    /**
     * Loaded once from PREF_NTRIP_SRV_ON_WIFI at creation. While true, setSendGgaEnable keeps the
     * fixed-position switch disabled whatever the GGA mode.
     */
    protected  boolean m_isNtripOnReceiver = false;
    /**
     * Read once at creation; onUnbindPreferences only checks substrings of it when picking a mount
     * point.
     */
    protected String m_ssid;
    protected String m_wifipasswd;

    /**
     * Host-type codes, matching the numeric strings stored by the PREF_NTRIP_CLIENT_HOST_TYPE list
     * and parsed with NumberParser. Codes 2, 21 and 22 form the group that talks to a receiver at
     * a fixed local address.
     */
    public static final int OTHER = 0;
    public static final int DROGGER_NTRI_CASTER = 1;
    public static final int VRSC_RTCM = 2;
    public static final int RTK2GO = 3;
    public static final int SOFTBANK = 4;
    public static final int DOCOMO = 5;
    public static final int JENOBA = 6;
    public static final int NIPPON_GPS_DATA_SERVICE = 7;
    public static final int TERASAT_JAPAN = 8;
    public static final int VRSC_CLAS = 21;
    public static final int VRSC_MADOCA = 22;

    protected ListPreference fntripType;
    protected ListPreference fgga;
    protected SwitchPreference fusevrs;
    protected ListPreference fcoordGen;

    /**
     * Mount point entry. It is a plain Preference, so its summary carries the current value, both
     * for display and for prefilling the edit dialog.
     */
    protected Preference m_mt;
    protected Preference m_ntrip;

    /**
     * Adds one "ADDR name" entry per bonded Bluetooth device whose name contains one of the listed
     * model markers. Devices with no name, or no adapter at all, add nothing.
     */
    private void addMtFromBluetoothDevice(ArrayAdapter<String> adp) {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta != null) {
            Set<BluetoothDevice> devices = bta.getBondedDevices();
            for (BluetoothDevice dev : devices) {
                String s = dev.getName();
                if (s == null) {
                    continue;
                }

                if((s.indexOf("DG-PRO1RW") >= 0) || (s.indexOf("RWS.") >= 0) || (s.indexOf("RZS.D") >= 0) || (s.indexOf("RZS.DC") >= 0)){

                    String s1 = dev.getAddress();
                    // Keeps the first octet and the last three of the MAC as eight hex digits,
                    // e.g. "00:11:22:33:44:55" gives "00334455".
                    String addr = String.format("%02X%02X%02X%02X",
                            Integer.parseInt(s1.substring(0, 2), 16),
                            Integer.parseInt(s1.substring(9, 11), 16),
                            Integer.parseInt(s1.substring(12, 14), 16),
                            Integer.parseInt(s1.substring(15, 17), 16));
                    adp.add(addr + " " + s);
                }
            }
        }
    }

    /**
     * Takes the first locale of the resource configuration; only its country is used, in
     * onUnbindPreferences.
     */
    private Locale getCurrentLocale(Context context){
        return context.getResources().getConfiguration().getLocales().get(0);
    }


    /**
     * Hands back empty extras, so view models created for this fragment get none of the default
     * creation values.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be loaded first, since every findPreference below resolves keys defined
        // there.
        setPreferencesFromResource(R.xml.pref_ntrip_client, rootKey);
        SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        PreferenceScreen prefScr = getPreferenceScreen();
        prefScr.setIconSpaceReserved(false);


        m_ntrip = findPreference("PREF_GRP_NTIRP_CLT");

        fntripType = (ListPreference)findPreference("PREF_NTRIP_CLIENT_HOST_TYPE");
        fntripType.setOnPreferenceChangeListener(this);

        m_host =  (EditTextPreference)findPreference("PREF_NTRIP_HOST");
        ParcelUtils.applyEditorStyle24(m_host);

        m_port =  (EditTextPreference)findPreference("PREF_NTRIP_PORT");
        ParcelUtils.applyEditorStyle21(m_port);

        Preference ntripMt = findPreference("PREF_NTRIP_MOUNTPOINT");
        // The mount point has no editor of its own, so its summary is filled by hand from the
        // stored value.
        ntripMt.setSummary(sp.getString("PREF_NTRIP_MOUNTPOINT", ""));

        m_user =    (EditTextPreference)findPreference("PREF_NTRIP_USERNAME");
        ParcelUtils.applyEditorStyle24(m_user);

        m_passwd =    (EditTextPreference)findPreference("PREF_NTRIP_PASSWORD");
        // Masks the typed password in the edit dialog.
        m_passwd.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        m_passwd.setSummaryProvider(new UnitSummaryProvider("",""));


        fgga =    (ListPreference)findPreference("PREF_NTRIP_SEND_GGA");
        fgga.setOnPreferenceChangeListener(this);;

        fusevrs =    (SwitchPreference)findPreference("PREF_VRS_FIX_POS");
        fusevrs.setOnPreferenceChangeListener(this);

        //基準局座標情報
        fcoordGen =    (ListPreference)findPreference("PREF_STATION_POS_INFO");
        fcoordGen.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_base_pos_info_summary),""));

        // These receiver and Wi-Fi values are read once; later changes made elsewhere are not seen
        // until the fragment is recreated.
        m_isNtripOnReceiver  = ParcelUtils.getBooleanPref(sp, "PREF_NTRIP_SRV_ON_WIFI", false);
        m_ssid =  ParcelUtils.getStringPref(sp, "PREF_WIFI_SSID", "");
        m_wifipasswd =  ParcelUtils.getStringPref(sp, "PREF_WIFI_PASSWD", "");

        m_mt = findPreference("PREF_NTRIP_MOUNTPOINT");
        m_mt.setOnPreferenceClickListener(this);

        Preference tmodeWp = findPreference("PREF_TMODE_FROM_WP");
        // Opens DataActivity in mode 1003 under request code 1253, and onActivityResult fills the
        // fixed position from the waypoint that comes back. Returning false leaves the click to
        // the default handling.
        tmodeWp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent intent = new Intent(getContext(),DataActivity.class);
                intent.putExtra("mode", 1003);
                startActivityForResult(intent,1253);
                return  false;
            }
        });

        EditTextPreference posLat = (EditTextPreference)findPreference("PREF_VRS_POS_LAT");
        ParcelUtils.applyEditorStyle22(posLat);
        EditTextPreference posLon = (EditTextPreference)findPreference("PREF_VRS_POS_LON");
        ParcelUtils.applyEditorStyle22(posLon);
        EditTextPreference posHeight = (EditTextPreference)findPreference("PREF_VRS_POS_HEIGHT");
        ParcelUtils.applyEditorStyle22(posHeight);

        // Replays the current values so the enabled states match the stored settings. The host
        // type goes last so its locks win. On this replay the new and stored type are equal, so
        // clear is false and entered credentials survive, though fixed hosts and ports are still
        // rewritten.
        onPreferenceChange(fgga, fgga.getValue());
        onPreferenceChange(fusevrs, fusevrs.isChecked());
        onPreferenceChange(fntripType, fntripType.getValue());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used for the waypoint picker. resultCode is not checked, so any
        // result carrying a "Waypoint" extra is applied.
        if(1253 == requestCode){

            if(data != null && data.hasExtra("Waypoint")){
                Waypoint2 wp = new Waypoint2();

                EditTextPreference posLatP = (EditTextPreference)findPreference("PREF_VRS_POS_LAT");
                EditTextPreference posLonP = (EditTextPreference)findPreference("PREF_VRS_POS_LON");
                EditTextPreference posHeightP = (EditTextPreference)findPreference("PREF_VRS_POS_HEIGHT");
                try {

                    // The extra holds a waypoint as XML text; its root element is handed to
                    // Waypoint2.fromXml.
                    String value = data.getStringExtra("Waypoint");

                    InputSource src = new InputSource(new StringReader(value));
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(src);
                    Element wpElement =  doc.getDocumentElement();
                    wp.fromXml(wpElement);


                    posLatP.setText(String.format("%.10f", wp.lat));
                    posLonP.setText(String.format("%.10f", wp.lon));
                    // The stored height is ellipsoidal: elevation plus geoid height, e.g. 30.5 and
                    // 36.7 give "67.2000".
                    posHeightP.setText(String.format("%.4f", wp.ele + wp.geoidHeight));

                }catch(Exception e){
                    // Any parse or lookup failure is shown as a toast. A failure before the
                    // setText calls leaves the three fields as they were.
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * value must be an integer string; "0" means no GGA is sent, and parseInt throws on any other
     * non-numeric text.
     */
    private void setSendGgaEnable(String value){
        int ggaType = Integer.parseInt(value);
        boolean enable = (ggaType != 0);
        enable = enable && !m_isNtripOnReceiver;

        findPreference("PREF_VRS_FIX_POS").setEnabled(enable);
        // Unchecking the switch when it is disabled keeps the position group below from staying
        // enabled under an inactive switch.
        if(!enable) {
            fusevrs.setChecked(false);
        }
        // The position group follows the switch state after the possible reset above.
        findPreference("PREF_GRP_VRS_POS").setEnabled(fusevrs.isChecked());
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object o) {
        if (pref == fgga) {
            // A null value is treated as "0", i.e. GGA off.
            setSendGgaEnable( o != null ? (String) o : "0");
         }

        if (pref == fusevrs) {
             boolean val = (boolean) o;
            findPreference("PREF_GRP_VRS_POS").setEnabled(val);
        }
        if (pref == fntripType){
            String hostType = (String) o;
            // The listener runs before the new value is saved, so getValue still returns the
            // previous type. clear is true only on a real change; e.g. switching from 0 to 3 wipes
            // the user field and mount point.
            int lastType = NumberParser.toInt(fntripType.getValue());
            int newType = NumberParser.toInt(hostType);

            if(newType == VRSC_MADOCA){
                // MadocaValidate returns false in this class, so type 22 is refused here and the
                // list keeps its old value unless a subclass overrides it.
                if(!MadocaValidate(0, hostType)){
                    return false;
                }
            }
            boolean clear = (lastType != newType);

            // Receiver types get a fixed local host and port, GGA "0", the switch off and position
            // info "1". Every editable field is locked.
            if(newType ==  VRSC_RTCM || newType ==  VRSC_CLAS || newType ==  VRSC_MADOCA){
                m_host.setText("192.168.4.1");
                m_port.setText("2101");

                // Mount point by type on a real change: 2 gives "VRSC", 22 gives "RAW_L6E", and 21
                // gives "RAW_L6D".
                if(clear) {
                    if(newType == VRSC_RTCM) {
                        setMountPoint( "VRSC");
                    }else if(newType == VRSC_MADOCA){
                        setMountPoint( "RAW_L6E" );
                    }else {
                        setMountPoint( "RAW_L6D" );
                    }
                    m_user.setText("");
                    m_passwd.setText("");
                }
                fgga.setValue("0");
                fusevrs.setChecked(false);
                fcoordGen.setValue("1");

                m_host.setEnabled(false);
                m_port.setEnabled(false);
                m_user.setEnabled(false);
                m_passwd.setEnabled(false);
                fcoordGen.setEnabled(false);
                fgga.setEnabled(false);
                fusevrs.setEnabled(false);
            } else if( newType ==  DROGGER_NTRI_CASTER){
                m_host.setText("ntrip1.caster.example");
                m_port.setText("2101");
                fgga.setValue("0");

                if(clear) {
                    m_user.setText("");
                    setMountPoint( "");
                    m_passwd.setText("");
                }

                m_host.setEnabled(false);
                m_port.setEnabled(false);
                m_user.setEnabled(false);
                m_passwd.setEnabled(true);
                fgga.setEnabled(false);
                fusevrs.setChecked(false);
                fusevrs.setEnabled(true);
                fcoordGen.setEnabled(true);

                if(clear) {
                    fcoordGen.setValue("3");
                }

            } else   if( newType ==  RTK2GO){
                m_host.setText("rtk2go.com");
                m_port.setText("2101");
                m_passwd.setText("");

                if(clear) {
                    fgga.setValue("0");
                    m_user.setText("");
                    setMountPoint( "");
                }

                m_host.setEnabled(false);
                m_port.setEnabled(false);
                m_user.setEnabled(true);
                m_passwd.setEnabled(false);
                fgga.setEnabled(true);
                fusevrs.setChecked(false);
                fusevrs.setEnabled(true);
                fcoordGen.setEnabled(true);

                if(clear) {
                    fcoordGen.setValue("3");
                }
            } else   if( newType ==  OTHER){
                fusevrs.setEnabled(true);

                m_host.setEnabled(true);
                m_port.setEnabled(true);
                m_user.setEnabled(true);
                m_passwd.setEnabled(true);
                fgga.setEnabled(true);
                fcoordGen.setEnabled(true);
                if(clear) {
                    fcoordGen.setValue("3");
                }
            }else {

                if(clear) {

                    m_host.setText("");
                    setMountPoint( "");
                    m_user.setText("");
                    m_passwd.setText("");
                    if(clear) {
                        fcoordGen.setValue("0");
                    }
                }

                fgga.setEnabled(true);
                fusevrs.setEnabled(true);
                if(newType !=  OTHER){
                    fgga.setValue("11");
                    fgga.setEnabled(false);
                }

                m_host.setEnabled(true);
                m_port.setEnabled(true);
                m_user.setEnabled(true);
                m_passwd.setEnabled(true);
                fcoordGen.setEnabled(true);
            }
            // Re-runs the GGA gate with whatever value the branch left. E.g. for type 2, GGA "0"
            // disables and unchecks the fixed-position switch.
            setSendGgaEnable(fgga.getValue());
        }

        return true;
    }

    /**
     * Hook consulted before type 22 is accepted. This base implementation refuses it.
     */
    public boolean MadocaValidate(int lastType, String hostType){
        return false;
    }

    /**
     * Writes the mount point synchronously with commit rather than through a Preference, so no
     * change listener fires. The summary is updated because the dialog prefills from it.
     */
    private void setMountPoint(String mp){
        SharedPreferences  sp =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("PREF_NTRIP_MOUNTPOINT", mp);
        editor.commit();
        m_mt.setSummary(mp);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Builds the mount point dialog: a text field, OK and Cancel, and an optional button that
        // opens a pick list.
        final LayoutInflater factory = LayoutInflater.from(getActivity());;
        @SuppressLint("InflateParams") final View view = factory.inflate(R.layout.mountpoint_select_dialog, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        builder.setTitle(getString(R.string.pref_mount_point_title));
        builder.setView (view );
        final EditText edt =  view.findViewById(R.id.edtMaountPoint);
        builder.setNegativeButton("Cancel", null);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // OK stores the text exactly as typed, including an empty string; Cancel discards
                // it.
                setMountPoint( edt.getText().toString());
            }
        });

        Dialog dlg = builder.create();
        // Prefills from the summary kept by setMountPoint, not from SharedPreferences.
        edt.setText(m_mt.getSummary());
        // Forces the soft keyboard open whenever the field gains focus; the requestFocus after
        // show triggers this.
        edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    dlg.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        Button button =  view.findViewById(R.id.button);
        // The host type is read once, when the dialog opens, and the inner listeners capture it.
        final int ntripType = NumberParser.toInt( fntripType.getValue());
        // The pick-list button is hidden for every type except 1, 4, 6, 7 and 8.
        if(fntripType == null || !(ntripType == DROGGER_NTRI_CASTER  || ntripType == JENOBA || ntripType == SOFTBANK || ntripType == TERASAT_JAPAN || ntripType == NIPPON_GPS_DATA_SERVICE)){
            button.setVisibility(View.GONE);

        }else{
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    View btlview = factory.inflate(R.layout.bt_devaice_list_dialog, null, false);
                    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), 0);

                    builder.setView(btlview);
                    final ListView list = (ListView) btlview.findViewById(R.id.list);
                    final ArrayAdapter<String> adp = new ArrayAdapter<>(getActivity(),
                            R.layout.spinner_dropdown_item);

                    adp.setDropDownViewResource(R.layout.spinner_dropdown_item);

                    // Type 1 lists bonded Bluetooth devices; the other allowed types use the fixed
                    // lists in MountPointLists.
                    if(ntripType == DROGGER_NTRI_CASTER) {
                        //タイトルを設定します
                        builder.setTitle(R.string.bt_list_title);
                        //メッセージを設定します
                        builder.setMessage(R.string.bt_list_message);
                        addMtFromBluetoothDevice(adp);
                    }else {

                        //タイトルを設定します
                        builder.setTitle("Mount point List");
                        //メッセージを設定します
                        builder.setMessage("Select Mount point");

		                    if (ntripType == JENOBA) {
		                        adp.addAll(MountPointLists.jenoba);
		                    } else if (ntripType == SOFTBANK) {
		                        adp.addAll(MountPointLists.softbank);
		                    } else if (ntripType == TERASAT_JAPAN) {
		                        adp.addAll(MountPointLists.terasatJapan);
		                    } else if (ntripType == NIPPON_GPS_DATA_SERVICE) {
		                        adp.addAll(MountPointLists.nipponGpsDataService);
		                    }
                    }
                    list.setAdapter(adp);
                    final Dialog btDlg = builder.create();
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView,  View view, int i, long l) {
                            String value = adp.getItem(i);
                            if(ntripType == DROGGER_NTRI_CASTER) {
                                // Bluetooth entries are "ADDR name", and only ADDR is kept when
                                // there are exactly two tokens, e.g. "00334455 RWS.X" gives
                                // "00334455". A name containing spaces leaves the whole entry.
                                String[] vals = value.split(" ");
                                if (vals.length == 2) {
                                    value = vals[0];
                                }
                            }
                            edt.setText(value);
                            // Puts the cursor after the inserted text.
                            edt.setSelection(value.length());
                            // Closes only the list; the mount point dialog stays open so the user
                            // still confirms with OK.
                            btDlg.dismiss();
                        }
                    });

                    btDlg.show();
                }
            });
        }

        dlg.show();
        edt.requestFocus();

        return true;
    }

    @Override
    public void onUnbindPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if(fntripType != null){
            SharedPreferences.Editor editor = sp.edit();

            int ntripType = NumberParser.toInt( fntripType.getValue());
            if(ntripType  == VRSC_RTCM || ntripType  == VRSC_CLAS || ntripType  == VRSC_MADOCA) {
                // Receiver types set the on-Wi-Fi flag from ReceiverSettings.isAdvancedReceiver,
                // and the mount point defaults to "VRSC".
                editor.putBoolean("PREF_NTRIP_SRV_ON_WIFI", ReceiverSettings.isAdvancedReceiver( sp )  );
                editor.putString("PREF_NTRIP_MOUNTPOINT", "VRSC");

                // Each receiver type can then override the mount point, depending on whether the
                // saved SSID contains the checked substring.
                if(ntripType  == VRSC_RTCM  && m_ssid.indexOf("VRSC") == -1) {
                    editor.putString("PREF_NTRIP_MOUNTPOINT", "VRSC");
                }
                if(ntripType  == VRSC_CLAS && m_ssid.indexOf("RAW_L6D") == -1) {
                    editor.putString("PREF_NTRIP_MOUNTPOINT", "RAW_L6D");
                }
                if(ntripType  == VRSC_MADOCA  && m_ssid.indexOf("RAW_L6D") == -1) {
                    editor.putString("PREF_NTRIP_MOUNTPOINT", "RAW_L6E");
                }

                // Overwrites the Wi-Fi setup with a fixed SSID and password, turns DHCP on and
                // empties the static address fields.
                editor.putString("PREF_WIFI_SSID", "VRSC");
                editor.putString("PREF_WIFI_PASSWD", "WIFI_PASSWORD_PLACEHOLDER");
                editor.putBoolean("PREF_WIFI_DHCP", true);
                editor.putString("PREF_WIFI_IP_ADDR", "");
                editor.putString("PREF_WIFI_IP_MASK", "");
                editor.putString("PREF_WIFI_GATEWAY", "");
                editor.commit();
            }else if(ntripType  == JENOBA ||  ntripType == NIPPON_GPS_DATA_SERVICE  || ntripType == TERASAT_JAPAN ||  ntripType == SOFTBANK ||  ntripType == DOCOMO){
                editor.putBoolean("PREF_GNSS_GLONASS", true  );
                editor.commit();
            }
        }

        // With the fixed position on, a device country of JP enables the Japanese geoid and offers
        // a download if the grid file is missing. In every locale, the on-Wi-Fi flag is cleared
        // afterwards.
        if(fusevrs != null && fusevrs.isChecked() ) {
            String locale = getCurrentLocale(getActivity()).getCountry();
            if(locale.equals("JP")) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("PREF_USE_JPN_GEOID", true);
                editor.commit();

                if (!GeoidGrid.isDataFileReady( getActivity())) {
                    new DownloadDialog().show2(getActivity());
                }
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("PREF_NTRIP_SRV_ON_WIFI", false  );
            editor.commit();
        }

    }

    /**
     * Summary for a parent screen that shows the client settings without opening this fragment.
     */
    public static class SummaryProviderForParent extends  BasePreferenceSummary {
        public  SummaryProviderForParent(String defaultText){
            super (defaultText);
        }
        /**
         * Builds "user@host:port/mount posinfo GGA:mode", e.g. "u@host:2101/MP <pos label>
         * GGA:<gga label>". The port defaults to "2101" when none is stored.
         */
        public static String getSummary(Context context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            String userName = ParcelUtils.getStringPref(sp, "PREF_NTRIP_USERNAME", "");
            if(!userName.equals("")){
                // The "@" separator appears only when a user name is stored.
                userName = userName  + "@";
            }
            String summary = userName + ParcelUtils.getStringPref(sp, "PREF_NTRIP_HOST", "");
            summary  += ":" + ParcelUtils.getStringPref(sp, "PREF_NTRIP_PORT", "2101");
            summary  += "/" + ParcelUtils.getStringPref(sp, "PREF_NTRIP_MOUNTPOINT", "") + " ";
            // Stored list values are mapped to their display labels, with defaults "3" for
            // position info and "0" for GGA.
            summary  += BasePreferenceSummary.getListValue(context, "PREF_STATION_POS_INFO", "3", R.array.positionInfoValues, R.array.positionInfo) +  " ";

            summary  += "GGA:" + BasePreferenceSummary.getListValue(context, "PREF_NTRIP_SEND_GGA", "0", R.array.ntripGGAValues, R.array.ntripGGA);
            // Trimming drops the trailing space and any leading one when user and host are empty.
            summary = summary.trim();
            if(summary.equals("")) {
                summary = "<Do not output>";
            }
            return summary;
        }
        @Override
        public CharSequence provideSummary(Preference preference) {
            // Shows the constructor text on its own line above the built summary, or the summary
            // alone when that text is empty.
            String summary = getSummary(preference.getContext());
            if(m_defaultText.equals("")){
                return summary;
            }
            return m_defaultText + "\n" + summary;
        }
    }

}

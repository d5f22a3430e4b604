/*
 * Builds the data-output settings screen from a preference XML and keeps it consistent with the
 * configured receiver. Each output switch (TCP, second TCP, USB, external USB serial, SD log)
 * shows or hides its own detail entries in onPreferenceChange, which first calls
 * setEnabedByReceiverType to read receiver-type flags from the default shared preferences, hide
 * unsupported outputs, force their switches off and choose the message lists. m_useNewSettings is
 * the state shared between those two methods and decides whether per-output message lists appear.
 * The nested SummaryProviderForParent composes a one-line-per-screen summary of every enabled
 * output for a parent entry.
 */
package jp.garmerix.jaltetor.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.EditTextPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import java.util.Iterator;
import java.util.Set;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.UnitSummaryProvider;

import app.config.ReceiverSettings;

import app.maps.util.ParcelUtils;

import util.NumberParser;

//データサービス設定
public class PrefFragmentNmea extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    /**
     * Whether per-output message selection is in effect; it is set to true for new-firmware or RWS
     * receivers, or copied from the firmware switch on advanced receivers. It stays false until
     * setEnabedByReceiverType runs, and onPreferenceChange reads it right after that call.
     */
    private boolean m_useNewSettings=false;
    private SwitchPreference fuseNewFW;
    private SwitchPreference tcpSwitch;
    private SwitchPreference ftcpAnd;
    private SwitchPreference fusb;
    private SwitchPreference fusbext;
    private SwitchPreference sdLogSwitch;
    private SwitchPreference swTcpOnReceiver;
    /**
     * Category that setEnabedByReceiverType shows in the old mode and hides in the new one, so it
     * must be looked up before the first onPreferenceChange call.
     */
    private PreferenceCategory fMessageType;

    /**
     * Needs the fragment attached to an activity, since getActivity() is dereferenced directly.
     */
    private boolean usbHostSupport(){
        return getActivity().getPackageManager().hasSystemFeature(
                android.content.pm.PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Supplies empty creation extras, so view models created with this fragment as owner get no
     * default extras from it.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_nmea, rootKey);
        fMessageType = (PreferenceCategory)findPreference("PREF_GRP_MSGTYPE");

        fuseNewFW = (SwitchPreference) findPreference("FIRM_DATA_SERVICE_NEW_FIRM");
        fuseNewFW.setOnPreferenceChangeListener(this);
        // Calling the listener by hand with the current state applies the initial visibility
        // without a user change. The firmware switch goes first because, on advanced receivers,
        // only a change to this switch sets m_useNewSettings, and the TCP and serial branches read
        // that flag.
        onPreferenceChange(fuseNewFW, fuseNewFW.isChecked());


        tcpSwitch = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_TCP");
        tcpSwitch.setOnPreferenceChangeListener(this);
        onPreferenceChange(tcpSwitch, tcpSwitch.isChecked());

        ftcpAnd = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_TCP_AND");
        ftcpAnd.setOnPreferenceChangeListener(this);
        onPreferenceChange(ftcpAnd, ftcpAnd.isChecked());


        fusb = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_USB");
        fusb.setOnPreferenceChangeListener(this);
        onPreferenceChange(fusb, fusb.isChecked());



        fusbext = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_USB_EXT");
        fusbext.setOnPreferenceChangeListener(this);
        onPreferenceChange(fusbext, fusbext.isChecked());

        sdLogSwitch = (SwitchPreference) findPreference("PREF_DATA_SERVICE_MSGLOG_SD");
        // No initial call is made here; the SD message list's visibility is set inside
        // setEnabedByReceiverType, which runs on every switch change.
        sdLogSwitch.setOnPreferenceChangeListener(this);

        MultiSelectListPreference fMsgsTcp = (MultiSelectListPreference)findPreference("PREF_MSGS_TCP");
        MultiSelectListPreference fMsgsSD = (MultiSelectListPreference)findPreference("PREF_MSGS_SD");
        MultiSelectListPreference fMsgsSerial = (MultiSelectListPreference)findPreference("PREF_MSGS_SERIAL");
        MultiSelectListPreference fMsgsBt = (MultiSelectListPreference)findPreference("PREF_MSGS_BT");


        fMsgsTcp.setSummaryProvider(new UnitSummaryProvider("",""));
        fMsgsSD.setSummaryProvider(new UnitSummaryProvider("",""));
        fMsgsSerial.setSummaryProvider(new UnitSummaryProvider("",""));
        fMsgsBt.setSummaryProvider(new UnitSummaryProvider("",""));

        EditTextPreference fportTcp   = (EditTextPreference) findPreference("PREF_DATA_TCP_PORT");
        ParcelUtils.applyEditorStyle21(fportTcp);
        EditTextPreference fHostTcp = (EditTextPreference) findPreference("PREF_DATA_HOST_ADDR");
        ParcelUtils.applyEditorStyle24(fHostTcp);
    }

    /**
     * Receives the new state before it is stored, both from the framework and from the manual
     * calls in onCreatePreferences. The Boolean cast means only switch preferences may be
     * registered with this listener. It always returns true, so every change is accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean sw;
        Preference fPref;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sw = (Boolean) newValue;
        // Runs before the per-switch branches so that m_useNewSettings is up to date when they
        // read it.
        setEnabedByReceiverType(pref, preference, sw);

        if( preference == tcpSwitch )  {
            fPref = findPreference("PREF_DATA_HOST_ADDR");
            fPref.setVisible(sw);
            fPref = findPreference("PREF_DATA_TCP_PORT");
            fPref.setVisible(sw);
            fPref = findPreference("PREF_MSGS_TCP");
            // The TCP message list needs both the new mode and the switch on; for example, with
            // the switch on in old mode, host and port show but the list stays hidden.
            fPref.setVisible(m_useNewSettings  && sw);
        }
        if( preference == ftcpAnd  )  {
            fPref = findPreference("PREF_DATA_HOST_ADDR_AND");
            fPref.setVisible(sw);
            fPref = findPreference("PREF_DATA_TCP_PORT_AND");
            fPref.setVisible(sw);
        }
        if( preference == fusbext ) {
            findPreference("PREF_SERIAL_BAUDRATE_EXT").setVisible(sw);
            findPreference("PREF_SERIAL_DATABIT_EXT").setVisible(sw);
            findPreference("PREF_SERIAL_PARITY_EXT").setVisible(sw);
            findPreference("PREF_SERIAL_STOPBIT_EXT").setVisible(sw);
            findPreference("PREF_SERIAL_FLOWCONTROL_EXT").setVisible(sw);
            // Same rule as the TCP list: the serial message list appears only in new mode with the
            // external USB switch on.
            findPreference("PREF_MSGS_SERIAL").setVisible(m_useNewSettings && sw);
        }
        if( preference == fusb ) {
            findPreference("PREF_SERIAL_BAUDRATE").setVisible(sw);
            findPreference("PREF_SERIAL_DATABIT").setVisible(sw);
            findPreference("PREF_SERIAL_PARITY").setVisible(sw);
            findPreference("PREF_SERIAL_STOPBIT").setVisible(sw);
            findPreference("PREF_SERIAL_FLOWCONTROL").setVisible(sw);
        }
        return true;
    }

    /**
     * When the screen unbinds, the stored role is parsed with NumberParser.toInt (default "0"). A
     * role of 64 returns early unchanged; otherwise, if the receiver-side TCP switch exists and is
     * on, the role is reset to "0" and written synchronously with commit().
     */
    @Override
    public void onUnbindPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int role  = NumberParser.toInt(pref.getString("PREF_MOVING_BASE_ROLE", "0"));
        // role 64 is kept as it is
        if(role == 64 ) {
            return;
        }

        if( swTcpOnReceiver != null && swTcpOnReceiver.isChecked()){
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("PREF_MOVING_BASE_ROLE", "0");
            editor.commit();
        }

    }

    /**
     * The three family flags exclude each other: isNewDevice excludes advanced receivers and
     * isOld_PRO1 excludes both others, so at most one is true. isRws holds for a receiver type
     * starting with "RWS.DC" or for an RZS-D receiver, which also makes isNewFirm and isRZS true.
     */
    public void setEnabedByReceiverType(SharedPreferences pref, Preference preference, boolean sw) {
        boolean isAdvancedDevice =  ReceiverSettings.isAdvancedReceiver(pref);
        boolean isNewDevice =  ReceiverSettings.isDgPro1RwFamily(pref) && !isAdvancedDevice;
        boolean isOld_PRO1 = ReceiverSettings.isDgPro1Family(pref) && !isNewDevice && !isAdvancedDevice;
        boolean isNewFirm = ReceiverSettings.isRwsReceiver(pref) || ReceiverSettings.isRzsDReceiver(pref);
        String rec = ParcelUtils.getStringPref(pref, "PREF_RECEIVER_TYPE","");
        boolean isRws = (rec.indexOf("RWS.DC") == 0 || ReceiverSettings.isRzsDReceiver(pref));
        boolean isRZS = ReceiverSettings.isRzsDReceiver(pref);

        boolean usbHost = usbHostSupport();
        SwitchPreference usbSwitch = (SwitchPreference)findPreference("PREF_DATA_SERVICE_USE_USB");
        usbSwitch.setEnabled(usbHost);
        // Without USB host support the switch is disabled and also unchecked, so a stored "on"
        // value cannot stay active.
        if(!usbHost){
            usbSwitch.setChecked(false);
        }

        SwitchPreference fuseNewFW = (SwitchPreference) findPreference("FIRM_DATA_SERVICE_NEW_FIRM");
        // New-firmware or RWS receivers hide the firmware switch and force new mode. Otherwise the
        // switch is visible only on advanced receivers; non-advanced ones have it unchecked, and
        // only a change to that switch itself updates m_useNewSettings.
        if( isNewFirm || isRws ) {
            fuseNewFW.setVisible(false);
            m_useNewSettings = true;
        } else {
            fuseNewFW.setVisible(isAdvancedDevice);
            if( !isAdvancedDevice) {
                fuseNewFW.setChecked(false);
            } else {
                if( preference == fuseNewFW ) {
                    m_useNewSettings = sw;
                }
            }
        }

        MultiSelectListPreference fMsgsBt = (MultiSelectListPreference)findPreference("PREF_MSGS_BT");


        // In old mode the Bluetooth list gets arrays for the old or newer family, and a receiver
        // in neither keeps the entries from the XML. In new mode, RZS-D receivers get the Mx5
        // arrays and all others the general ones.
        if( fMsgsBt != null ) {

            if( !m_useNewSettings) {

                if (isOld_PRO1) {
                    fMsgsBt.setEntries(R.array.msgsPro1S);
                    fMsgsBt.setEntryValues(R.array.msgsValues);
                } else if (isNewDevice) {
                    fMsgsBt.setEntries(R.array.msgsRW);
                    fMsgsBt.setEntryValues(R.array.msgsRWValues);
                }
            }else {
                fMsgsBt.setEntries(isRZS ? R.array.msgsMx5 : R.array.msgs);
                fMsgsBt.setEntryValues(isRZS ? R.array.msgsValuesMx5 : R.array.msgsValues);
            }
        }

        Preference fPref;
        fPref =  findPreference("PREF_GRP_MSG_PNRECEIVER");
        SwitchPreference tcpSw = (SwitchPreference)findPreference("PREF_DATA_SERVICE_USE_TCP");
        SwitchPreference usbExtSw = (SwitchPreference)findPreference("PREF_DATA_SERVICE_USE_USB_EXT");
        SwitchPreference fsdLogSwitch = (SwitchPreference) findPreference("PREF_DATA_SERVICE_MSGLOG_SD");
        MultiSelectListPreference fMsgsTcp = (MultiSelectListPreference)findPreference("PREF_MSGS_TCP");
        MultiSelectListPreference fMsgsSD = (MultiSelectListPreference)findPreference("PREF_MSGS_SD");
        MultiSelectListPreference fMsgsSerial = (MultiSelectListPreference)findPreference("PREF_MSGS_SERIAL");
        // Receiver-message group, TCP and external serial switches show only on advanced
        // receivers, and the SD log switch only on RWS receivers. The switches of hidden outputs
        // are unchecked below so they cannot stay on out of sight.
        fPref.setVisible(isAdvancedDevice);
        tcpSw.setVisible(isAdvancedDevice);
        usbExtSw.setVisible(isAdvancedDevice);


        fsdLogSwitch.setVisible(isRws );
        if( !isAdvancedDevice ){
            tcpSw.setChecked(false);
            usbExtSw.setChecked(false);
        }
        if( !isRws ){
            fsdLogSwitch.setChecked(false);
        }
        fMsgsTcp.setVisible(m_useNewSettings && tcpSw.isChecked() );
        fMsgsSD.setVisible(isRws && fsdLogSwitch.isChecked()  );
        fMsgsSerial.setVisible(isAdvancedDevice && usbExtSw.isChecked() )  ;
        findPreference("PREF_MSGS_SD").setVisible( isRws);

        // The title is compared before it is set, so it is replaced only when it differs. Old mode
        // uses the localized title and shows the message-type category; new mode uses a fixed
        // English title and hides it.
        if( !m_useNewSettings ) {
            String title = fMsgsBt.getContext().getString(R.string.pref_msg_sel_title);
            if (!TextUtils.equals(title, fMsgsBt.getTitle())) {
                fMsgsBt.setTitle(title);
            }

            fMsgsBt.setDialogTitle(fMsgsBt.getContext().getString(R.string.pref_msg_sel_title));
            fMessageType.setVisible(true);
        } else {
            String title = "Bluetooth Message type";
            if (!TextUtils.equals(title, fMsgsBt.getTitle())) {
                fMsgsBt.setTitle(title);
            }
            fMsgsBt.setDialogTitle("Bluetooth  Message type");
            // New-firmware or RWS receivers give the serial, SD and TCP lists the same arrays as
            // Bluetooth, Mx5 for RZS-D. Otherwise (an advanced receiver with the switch on) serial
            // uses the ExtSerial arrays; the TCP ternaries always pick msgs, because
            // m_useNewSettings is true in this branch.
            if( isNewFirm || isRws ) {
                fMsgsSerial.setEntries(isRZS ? R.array.msgsMx5:	R.array.msgs);
                fMsgsSerial.setEntryValues(isRZS ? R.array.msgsValuesMx5 : R.array.msgsValues);
                fMsgsSD.setEntries(isRZS ? R.array.msgsMx5 : R.array.msgs);
                fMsgsSD.setEntryValues(isRZS ? R.array.msgsValuesMx5 : R.array.msgsValues);
                fMsgsTcp.setEntries(isRZS ?R.array.msgsMx5 : R.array.msgs);
                fMsgsTcp.setEntryValues(isRZS ? R.array.msgsValuesMx5 : R.array.msgsValues);
            } else {
                fMsgsSerial.setEntries(R.array.msgsExtSerial);
                fMsgsSerial.setEntryValues(R.array.msgsExtSerialValues);

                fMsgsTcp.setEntries(m_useNewSettings ? R.array.msgs : R.array.msgsExtSerial);
                fMsgsTcp.setEntryValues(m_useNewSettings ? R.array.msgsValues : R.array.msgsExtSerialValues);

            }
            fMessageType.setVisible(false);
        }

        fPref = findPreference("PREF_MSGS_BT");
        // The Bluetooth list and NMEA format group are enabled only when one of the three
        // recognized families matched.
        fPref.setEnabled( isAdvancedDevice | isNewDevice | isOld_PRO1);
        fPref = findPreference("PREF_NMEA_FORMATE_GRP");
        fPref.setEnabled( isAdvancedDevice | isNewDevice | isOld_PRO1);
    }

    /**
     * Builds a summary of all data outputs from stored preference values, not from widget state,
     * so it can be shown on a parent screen.
     */
    public static class SummaryProviderForParent  extends BasePreferenceSummary {
          public SummaryProviderForParent(String key) {
             super(key);
         }
       private String getMulitSelectPrefSummary( Context context, String key, int valueId, int entryId ){
            String value;
            SharedPreferences mp = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> selects = mp.getStringSet(key, null);
            int index;
            String curval;
            String retval = "";
            String splitter = "\u3000";

            if( selects != null && selects.size() > 0) {
                 curval = "";
                 Iterator<String> iterator = selects.iterator();
                 while(iterator.hasNext()) {
                     value = iterator.next();
                     String val = BasePreferenceSummary.getListValue(context, value, valueId, entryId);
                     index = val.indexOf(splitter);
                     if(index > 0 ){
                        curval += (val.substring(0,index) +  ", ");
                    }
                 }
                 if( curval != null && !curval.equals("")){
                      // Drops the trailing ", " left by the last appended entry.
                      retval = curval.substring(0,curval.length() - 2);
                 }
             }
             return retval;
         }

         /**
          * Appends one segment per enabled output in a fixed order: TCP, external serial, SD,
          * second TCP, USB, log flag, then Bluetooth. Segments are mostly separated by an
          * ideographic space. For example, with only external serial on at 115200, and no messages
          * chosen, the result is "Serial:115200bps " followed by an ideographic space.
          */
         @Override
         public CharSequence provideSummary(Preference preference ) {
             String curval = "";
             String str;
             Context context = preference.getContext();
            SharedPreferences mp = PreferenceManager.getDefaultSharedPreferences(context);
             boolean isSwitchON;
             isSwitchON = BasePreferenceSummary.getBooleanValue(context, "PREF_DATA_SERVICE_USE_TCP", false);
             if( isSwitchON) {
                 curval = "TcpRcv:" + ParcelUtils.getStringPref(mp, "PREF_DATA_HOST_ADDR", "");
                 if( !curval.equals("")) {
                     curval += (":" + ParcelUtils.getStringPref(mp, "PREF_DATA_TCP_PORT", "") + " ");
                 }
                 // All message lists are decoded with the general msgs arrays, whatever the
                 // receiver type.
                 curval += getMulitSelectPrefSummary( context, "PREF_MSGS_TCP",  R.array.msgsValues, R.array.msgs );
                 if( !curval.equals("")) {
                     curval += "　";
                 }

             }
             isSwitchON = BasePreferenceSummary.getBooleanValue(context, "PREF_DATA_SERVICE_USE_USB_EXT", false);
             if( isSwitchON ) {
                  curval += "Serial";
                  if( !curval.equals("")) {
                      curval += (":" + ParcelUtils.getStringPref(mp, "PREF_SERIAL_BAUDRATE_EXT", "") + "bps ");
                  }

                  curval += getMulitSelectPrefSummary( context, "PREF_MSGS_SERIAL", R.array.msgsValues, R.array.msgs );
                  if( !curval.equals("")) {
                      curval += "　";
                  }
             }
             if( BasePreferenceSummary.getBooleanValue(context, "PREF_DATA_SERVICE_MSGLOG_SD", false) ) {
                  curval += "SD:";
                  curval += getMulitSelectPrefSummary( context, "PREF_MSGS_SD",  R.array.msgsValues, R.array.msgs );
                  if( !curval.equals("")) {
                    curval += "　";
                  }
             }

            isSwitchON = BasePreferenceSummary.getBooleanValue(context, "PREF_DATA_SERVICE_USE_TCP_AND", false);
             if( isSwitchON) {
                 curval += "TcpAnd:" + ParcelUtils.getStringPref(mp, "PREF_DATA_HOST_ADDR_AND", "");
                 if( !curval.equals("")) {
                     curval += (":" + ParcelUtils.getStringPref(mp, "PREF_DATA_TCP_PORT_AND", "") + "　");
                 }
            }

             isSwitchON = BasePreferenceSummary.getBooleanValue(context, "PREF_DATA_SERVICE_USE_USB", false);
             if( isSwitchON ) {
                str = "usb";
                curval += str + ":";
                if( !curval.equals("")) {
                    curval += (ParcelUtils.getStringPref(mp, "PREF_SERIAL_BAUDRATE","") + "bps ");
                }
            }
             isSwitchON = BasePreferenceSummary.getBooleanValue(context, "PREF_DATA_SERVICE_MSGLOG_AND", false);
             if( isSwitchON ) {
                 curval += ("log:on");
             }

             String bt = getMulitSelectPrefSummary( context, "PREF_MSGS_BT",  R.array.msgsValues, R.array.msgs );
             if(!bt.equals("")) {
                  curval += ("Bluetooth:" + bt);
             }
             // A placeholder keeps the second line from being empty when no output is enabled.
             if(curval.equals("")) curval = "<Not set>";
            // The base class's default text goes first, then the output details on a new line.
            return (new StringBuilder()).append(m_defaultText).append("\n").append(curval).toString();
        }
    }

}

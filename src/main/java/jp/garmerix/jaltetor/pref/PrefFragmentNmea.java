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

import prefutil.PrefUtils;

import util.NumberUtils;

//データサービス設定
public class PrefFragmentNmea extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private boolean m_useNewSettings=false;
    private SwitchPreference fuseNewFW;
    private SwitchPreference tcpSwitch;
    private SwitchPreference ftcpAnd;
    private SwitchPreference fusb;
    private SwitchPreference fusbext;
    private SwitchPreference sdLogSwitch;
    private SwitchPreference swTcpOnReceiver;
    private PreferenceCategory fMessageType;

    private boolean usbHostSupport(){
        return getActivity().getPackageManager().hasSystemFeature(
                android.content.pm.PackageManager.FEATURE_USB_HOST);
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_nmea, rootKey);
        fMessageType = (PreferenceCategory)findPreference("PREF_GRP_MSGTYPE");

        fuseNewFW = (SwitchPreference) findPreference("FIRM_DATA_SERVICE_NEW_FIRM");
        fuseNewFW.e = this;
        onPreferenceChange(fuseNewFW, fuseNewFW.N);


        tcpSwitch = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_TCP");
        tcpSwitch.e = this;
        onPreferenceChange(tcpSwitch, tcpSwitch.N);

        ftcpAnd = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_TCP_AND");
        ftcpAnd.e = this;
        onPreferenceChange(ftcpAnd, ftcpAnd.N);


        fusb = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_USB");
        fusb.e = this;
        onPreferenceChange(fusb, fusb.N);



        fusbext = (SwitchPreference) findPreference("PREF_DATA_SERVICE_USE_USB_EXT");
        fusbext.e = this;
        onPreferenceChange(fusbext, fusbext.N);

        sdLogSwitch = (SwitchPreference) findPreference("PREF_DATA_SERVICE_MSGLOG_SD");
        sdLogSwitch.e = this;

        MultiSelectListPreference fMsgsTcp = (MultiSelectListPreference)findPreference("PREF_MSGS_TCP");
        MultiSelectListPreference fMsgsSD = (MultiSelectListPreference)findPreference("PREF_MSGS_SD");
        MultiSelectListPreference fMsgsSerial = (MultiSelectListPreference)findPreference("PREF_MSGS_SERIAL");
        MultiSelectListPreference fMsgsBt = (MultiSelectListPreference)findPreference("PREF_MSGS_BT");


        fMsgsTcp.y(new UnitSummaryProvider("",""));
        fMsgsSD.y(new UnitSummaryProvider("",""));
        fMsgsSerial.y(new UnitSummaryProvider("",""));
        fMsgsBt.y(new UnitSummaryProvider("",""));

        EditTextPreference fportTcp   = (EditTextPreference) findPreference("PREF_DATA_TCP_PORT");
        PrefUtils.setupPortPreference(fportTcp);
        EditTextPreference fHostTcp = (EditTextPreference) findPreference("PREF_DATA_HOST_ADDR");
        PrefUtils.setupHostPreference(fHostTcp);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean sw;
        Preference fPref;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sw = (Boolean) newValue;
        setEnabedByReceiverType(pref, preference, sw);

        if( preference == tcpSwitch )  {
            fPref = findPreference("PREF_DATA_HOST_ADDR");
            fPref.z(sw);
            fPref = findPreference("PREF_DATA_TCP_PORT");
            fPref.z(sw);
            fPref = findPreference("PREF_MSGS_TCP");
            fPref.z(m_useNewSettings  && sw);
        }
        if( preference == ftcpAnd  )  {
            fPref = findPreference("PREF_DATA_HOST_ADDR_AND");
            fPref.z(sw);
            fPref = findPreference("PREF_DATA_TCP_PORT_AND");
            fPref.z(sw);
        }
        if( preference == fusbext ) {
            findPreference("PREF_SERIAL_BAUDRATE_EXT").z(sw);
            findPreference("PREF_SERIAL_DATABIT_EXT").z(sw);
            findPreference("PREF_SERIAL_PARITY_EXT").z(sw);
            findPreference("PREF_SERIAL_STOPBIT_EXT").z(sw);
            findPreference("PREF_SERIAL_FLOWCONTROL_EXT").z(sw);
            findPreference("PREF_MSGS_SERIAL").z(m_useNewSettings && sw);
        }
        if( preference == fusb ) {
            findPreference("PREF_SERIAL_BAUDRATE").z(sw);
            findPreference("PREF_SERIAL_DATABIT").z(sw);
            findPreference("PREF_SERIAL_PARITY").z(sw);
            findPreference("PREF_SERIAL_STOPBIT").z(sw);
            findPreference("PREF_SERIAL_FLOWCONTROL").z(sw);
        }
        return true;
    }

    @Override
    public void onUnbindPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int role  = NumberUtils.toInt(pref.getString("PREF_MOVING_BASE_ROLE", "0"));
        // role 64 is kept as it is
        if(role == 64 ) {
            return;
        }

        if( swTcpOnReceiver != null && swTcpOnReceiver.N){
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("PREF_MOVING_BASE_ROLE", "0");
            editor.commit();
        }

    }

    public void setEnabedByReceiverType(SharedPreferences pref, Preference preference, boolean sw) {
        boolean isAdvancedDevice =  ReceiverSettings.isAdvancedDevice(pref);
        boolean isNewDevice =  ReceiverSettings.isNewDevice(pref) && !isAdvancedDevice;
        boolean isOld_PRO1 = ReceiverSettings.isOldPro1(pref) && !isNewDevice && !isAdvancedDevice;
        boolean isNewFirm = ReceiverSettings.isNewFirm(pref);
        String rec = PrefUtils.getString(pref, "PREF_RECEIVER_TYPE","");
        boolean isRws = (rec.indexOf("RWS.DC") == 0 || ReceiverSettings.isRzs(pref));
        boolean isRZS = ReceiverSettings.isRzs(pref);

        boolean usbHost = usbHostSupport();
        SwitchPreference usbSwitch = (SwitchPreference)findPreference("PREF_DATA_SERVICE_USE_USB");
        usbSwitch.u(usbHost);
        if(!usbHost){
            usbSwitch.D(false);
        }

        SwitchPreference fuseNewFW = (SwitchPreference) findPreference("FIRM_DATA_SERVICE_NEW_FIRM");
        if( isNewFirm || isRws ) {
            fuseNewFW.z(false);
            m_useNewSettings = true;
        } else {
            fuseNewFW.z(isAdvancedDevice);
            if( !isAdvancedDevice) {
                fuseNewFW.D(false);
            } else {
                if( preference == fuseNewFW ) {
                    m_useNewSettings = sw;
                }
            }
        }

        MultiSelectListPreference fMsgsBt = (MultiSelectListPreference)findPreference("PREF_MSGS_BT");


        if( fMsgsBt != null ) {

            if( !m_useNewSettings) {

                if (isOld_PRO1) {
                    fMsgsBt.D(R.array.msgsPro1S);
                    fMsgsBt.E(R.array.msgsValues);
                } else if (isNewDevice) {
                    fMsgsBt.D(R.array.msgsRW);
                    fMsgsBt.E(R.array.msgsRWValues);
                }
            }else {
                fMsgsBt.D(isRZS ? R.array.msgsMx5 : R.array.msgs);
                fMsgsBt.E(isRZS ? R.array.msgsValuesMx5 : R.array.msgsValues);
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
        fPref.z(isAdvancedDevice);
        tcpSw.z(isAdvancedDevice);
        usbExtSw.z(isAdvancedDevice);


        fsdLogSwitch.z(isRws );
        if( !isAdvancedDevice ){
            tcpSw.D(false);
            usbExtSw.D(false);
        }
        if( !isRws ){
            fsdLogSwitch.D(false);
        }
        fMsgsTcp.z(m_useNewSettings && tcpSw.N );
        fMsgsSD.z(isRws && fsdLogSwitch.N  );
        fMsgsSerial.z(isAdvancedDevice && usbExtSw.N )  ;
        findPreference("PREF_MSGS_SD").z( isRws);

        if( !m_useNewSettings ) {
            String title = fMsgsBt.a.getString(R.string.pref_msg_sel_title);
            if (!TextUtils.equals(title,fMsgsBt.h)) {
                fMsgsBt.h = title;
                fMsgsBt.h();
            }

            fMsgsBt.N = fMsgsBt.a.getString(R.string.pref_msg_sel_title);
            fMessageType.z(true);
        } else {
            String title = "Bluetooth Message type";
            if (!TextUtils.equals(title,fMsgsBt.h)) {
                fMsgsBt.h = title;
                fMsgsBt.h();
            }
            fMsgsBt.N = "Bluetooth  Message type";
            if( isNewFirm || isRws ) {
                fMsgsSerial.D(isRZS ? R.array.msgsMx5:	R.array.msgs);
                fMsgsSerial.E(isRZS ? R.array.msgsValuesMx5 : R.array.msgsValues);
                fMsgsSD.D(isRZS ? R.array.msgsMx5 : R.array.msgs);
                fMsgsSD.E(isRZS ? R.array.msgsValuesMx5 : R.array.msgsValues);
                fMsgsTcp.D(isRZS ?R.array.msgsMx5 : R.array.msgs);
                fMsgsTcp.E(isRZS ? R.array.msgsValuesMx5 : R.array.msgsValues);
            } else {
                fMsgsSerial.D(R.array.msgsExtSerial);
                fMsgsSerial.E(R.array.msgsExtSerialValues);

                fMsgsTcp.D(m_useNewSettings ? R.array.msgs : R.array.msgsExtSerial);
                fMsgsTcp.E(m_useNewSettings ? R.array.msgsValues : R.array.msgsExtSerialValues);

            }
            fMessageType.z(false);
        }

        fPref = findPreference("PREF_MSGS_BT");
        fPref.u( isAdvancedDevice | isNewDevice | isOld_PRO1);
        fPref = findPreference("PREF_NMEA_FORMATE_GRP");
        fPref.u( isAdvancedDevice | isNewDevice | isOld_PRO1);
    }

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
                      retval = curval.substring(0,curval.length() - 2);
                 }
             }
             return retval;
         }

         @Override
         public CharSequence provideSummary(Preference preference ) {
             String curval = "";
             String str;
             Context context = preference.a;
            SharedPreferences mp = PreferenceManager.getDefaultSharedPreferences(context);
             boolean isSwitchON;
             isSwitchON = BasePreferenceSummary.getBooleanValue(context, "PREF_DATA_SERVICE_USE_TCP", false);
             if( isSwitchON) {
                 curval = "TcpRcv:" + PrefUtils.getString(mp, "PREF_DATA_HOST_ADDR", "");
                 if( !curval.equals("")) {
                     curval += (":" + PrefUtils.getString(mp, "PREF_DATA_TCP_PORT", "") + " ");
                 }
                 curval += getMulitSelectPrefSummary( context, "PREF_MSGS_TCP",  R.array.msgsValues, R.array.msgs );
                 if( !curval.equals("")) {
                     curval += "　";
                 }

             }
             isSwitchON = BasePreferenceSummary.getBooleanValue(context, "PREF_DATA_SERVICE_USE_USB_EXT", false);
             if( isSwitchON ) {
                  curval += "Serial";
                  if( !curval.equals("")) {
                      curval += (":" + PrefUtils.getString(mp, "PREF_SERIAL_BAUDRATE_EXT", "") + "bps ");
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
                 curval += "TcpAnd:" + PrefUtils.getString(mp, "PREF_DATA_HOST_ADDR_AND", "");
                 if( !curval.equals("")) {
                     curval += (":" + PrefUtils.getString(mp, "PREF_DATA_TCP_PORT_AND", "") + "　");
                 }
            }

             isSwitchON = BasePreferenceSummary.getBooleanValue(context, "PREF_DATA_SERVICE_USE_USB", false);
             if( isSwitchON ) {
                str = "usb";
                curval += str + ":";
                if( !curval.equals("")) {
                    curval += (PrefUtils.getString(mp, "PREF_SERIAL_BAUDRATE","") + "bps ");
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
             if(curval.equals("")) curval = "<Not set>";
            return (new StringBuilder()).append(m_defaultText).append("\n").append(curval).toString();
        }
    }

}

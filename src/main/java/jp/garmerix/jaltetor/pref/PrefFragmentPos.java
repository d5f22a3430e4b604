/*
 * Edits the base-station position: either a survey-in with a duration and accuracy limit, or a
 * fixed antenna position typed in or copied from a waypoint picked in DataActivity.
 * onCreatePreferences wires the widgets, disables survey-in for receivers that
 * ReceiverSettings.isRzsDReceiver reports, and runs onPreferenceChange once so the enabled states
 * match the stored switch. The chosen waypoint comes back through onActivityResult as an XML
 * string and fills the position fields. The nested provider builds the summary that
 * PrefFragmentRtk also shows for its base position entry.
 */
package jp.garmerix.jaltetor.pref;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.gpx.Waypoint2;
import app.maps.util.ParcelUtils;
import app.config.ReceiverSettings;

import jp.garmerix.jaltetor.DataActivity;
import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.UnitSummaryProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class PrefFragmentPos extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener{

    /**
     * Survey-in switch; its state decides whether the survey-in fields or the fixed
     * antenna-position group can be edited.
     */
    private SwitchPreference m_swServeyin;
    private EditTextPreference m_edtLat;
    private EditTextPreference m_edtLon;
    private EditTextPreference m_edtHeight;
    private EditTextPreference m_edtAntHeight;
    /**
     * Position-info list. Survey-in and imported waypoints both set its value; see
     * onPreferenceChange and onActivityResult.
     */
    private ListPreference m_posInfo;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_pos, rootKey);
        getPreferenceScreen().setIconSpaceReserved(false);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // When true, the whole survey-in category is disabled below and the switch is forced off.
        boolean GNSarSensorMode = ReceiverSettings.isRzsDReceiver(sharedPrefs);
        PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference("PREF_SURVEYIN");
        preferenceCategory.setEnabled(!GNSarSensorMode);

        ParcelUtils.applyEditorStyle21((EditTextPreference)findPreference("PREF_SURVEYIN_MIN_DUR"));
        ParcelUtils.applyEditorStyle21((EditTextPreference)findPreference("PREF_SURVEYIN_ACC_LIMIT"));

        m_edtLat = (EditTextPreference)findPreference("PREF_TMODE_LAT");
        ParcelUtils.applyEditorStyle22(m_edtLat);

        m_edtLon = (EditTextPreference)findPreference("PREF_TMODE_LON");
        ParcelUtils.applyEditorStyle22(m_edtLon);

        m_edtHeight = (EditTextPreference)findPreference("PREF_TMODE_HEIGHT");
        ParcelUtils.applyEditorStyle22(m_edtHeight);
        
        m_edtAntHeight = (EditTextPreference)findPreference("PREF_TMMODE_ANT_HEIGHT");
        ParcelUtils.applyEditorStyle22(m_edtAntHeight);
        m_edtAntHeight.setSummaryProvider(
            new UnitSummaryProvider(getString(R.string.pref_base_pos_ant_h_summary), "")
          );

        m_posInfo = (ListPreference)findPreference("PREF_TMODE_POS_INFO");
        m_posInfo.setSummaryProvider(
            new UnitSummaryProvider(getString(R.string.pref_tmode_pos_info_title_summary), "")
          );

        m_swServeyin = (SwitchPreference)findPreference("PREF_SURVEYIN_MODE");
        m_swServeyin.setOnPreferenceChangeListener(this);

        // setChecked does not go through the change listener, so the explicit call that follows
        // syncs the dependent fields; its return value is ignored.
        if(GNSarSensorMode)
            m_swServeyin.setChecked(false);    

        onPreferenceChange(m_swServeyin, m_swServeyin.isChecked());

        Preference pref = findPreference("PREF_TMODE_FROM_WP");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intentDataActivity = new Intent(getContext(), DataActivity.class);
                // Request code 0 must match the check in onActivityResult; mode 1003 is passed to
                // DataActivity unchanged. Returning false reports the click as not consumed.
                intentDataActivity.putExtra("mode", 1003);
                startActivityForResult(intentDataActivity, 0);
                return false;
            }
        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(preference == m_swServeyin)
        {
            // Only the survey-in switch is routed here, so newValue is a Boolean.
            Boolean bChecked = (Boolean)newValue;
            // On: the survey-in duration and accuracy become editable and the manual
            // antenna-position group PREF_GRP_ARP is disabled. Off: the reverse.
            findPreference("PREF_SURVEYIN_MIN_DUR").setEnabled(bChecked);
            findPreference("PREF_SURVEYIN_ACC_LIMIT").setEnabled(bChecked);
            findPreference("PREF_GRP_ARP").setEnabled(!bChecked);
            if(bChecked)
                m_posInfo.setValue("1"); // survey-in時は位置情報の種別を"1"に固定する
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of the waypoint request are handled; data is null when DataActivity
        // finishes without a result intent.
        if(requestCode == 0 && data != null){
            if(data.hasExtra("Waypoint")){
                Waypoint2 wp = new Waypoint2();
                try {
                    // The extra holds a waypoint serialized as XML; its document element is handed
                    // to Waypoint2.fromXml.
                    String wpStr = data.getStringExtra("Waypoint");
                    InputSource inputSource = new InputSource(new StringReader(wpStr));

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.parse(inputSource);
                    Element root = document.getDocumentElement();
                    wp.fromXml(root);

                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    // For example, lat 35.5 becomes "35.5000000000", and both heights get four
                    // decimals.
                    m_edtLat.setText(String.format(Locale.US, "%.10f", wp.lat));
                    m_edtLon.setText(String.format(Locale.US, "%.10f", wp.lon));
                    m_edtHeight.setText(String.format(Locale.US, "%.4f", wp.ellipsoidHeight()));
                    m_edtAntHeight.setText(String.format(Locale.US, "%.4f", wp.antennaHeightNote));

                    // Maps the coordinate generation to a position-info value: a name containing
                    // JGD, such as "JGD2011", gives "3", other names give "1", and "Unknown" gives
                    // "2".
                    if(!wp.coordGeneration.equals("Unknown")){
                        m_posInfo.setValue(
                                wp.coordGeneration.indexOf("JGD") >= 0 ? "3" : "1"
                            );
                    }
                    else
                    {
                        m_posInfo.setValue("2");
                    }
                }
                catch(Exception e){
                    // Any failure, such as malformed XML, is shown as a toast; fields set before
                    // the failure keep their new text.
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static class SummaryProviderForParent extends BasePreferenceSummary {

        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        /**
         * Static so that other screens, such as PrefFragmentRtk, can embed the same text. It reads
         * the stored preferences, not the widgets.
         */
        public static String getSummary(Context context) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String summery = "";

            // Survey-in mode shows the duration and accuracy, so the defaults give "Surveyin 60sec
            // 150cm ". Otherwise the stored lat, lon, height and antenna height are listed.
            if(BasePreferenceSummary.getBooleanValue(context,"PREF_SURVEYIN_MODE", false))
            {
                summery += "Surveyin " + ParcelUtils.getStringPref(sharedPrefs, "PREF_SURVEYIN_MIN_DUR", "60") + "sec ";
                summery += ParcelUtils.getStringPref(sharedPrefs, "PREF_SURVEYIN_ACC_LIMIT", "150") + "cm ";
            }
            else
            {
                summery += "Anntenna Pos:";
                summery += ParcelUtils.getStringPref(sharedPrefs, "PREF_TMODE_LAT", "0") + ", ";
                summery += ParcelUtils.getStringPref(sharedPrefs, "PREF_TMODE_LON", "0") + ", ";
                summery += ParcelUtils.getStringPref(sharedPrefs, "PREF_TMODE_HEIGHT", "0") +"m ";
                summery += "AntHeight:";
                summery += ParcelUtils.getStringPref(sharedPrefs, "PREF_TMMODE_ANT_HEIGHT", "0") + "m ";
            }

            // In both modes, the stored position-info value is looked up in positionInfoValues and
            // appended as its positionInfo label, with "2" as the default.
            summery += BasePreferenceSummary.getListValue(context,"PREF_TMODE_POS_INFO", "2", R.array.positionInfoValues, R.array.positionInfo);

            summery = summery.trim();
            if(summery.equals(""))
                summery = "<Do not output>";
            return summery;
        }

        @Override
        public CharSequence provideSummary(Preference preference) {

            String summery = getSummary(preference.getContext());

            // An empty default text means the entry shows only the computed summary; otherwise the
            // default text takes the first line.
            if(m_defaultText.equals(""))
                return summery;

            StringBuilder sb = new StringBuilder();
            sb.append(m_defaultText).append("\n").append(summery);
            return sb.toString();
        }
    }


}

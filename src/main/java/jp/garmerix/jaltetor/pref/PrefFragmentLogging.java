/*
 * Inflates the logging preference screen from its XML resource and gives each setting a
 * UnitSummaryProvider, so its summary shows a description and a unit suffix.
 * SummaryProviderForParent builds a one-line digest of all logging settings. It reads them
 * straight from the default SharedPreferences, so it works on an entry outside this screen without
 * this fragment's preference objects.
 */
package jp.garmerix.jaltetor.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.maps.util.ParcelUtils;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.UnitSummaryProvider;

import app.preference.EditTextBindListener;

/**
 * ログ設定の設定用Fragment
 */
public class PrefFragmentLogging extends PreferenceFragmentCompat {
    /**
     * Log type list. Only onCreatePreferences assigns it.
     */
    ListPreference flogType;

    /**
     * Each value has its own fallback: type "0", cycle "1", limit "5", total "500" and speed
     * filter "0". This keeps the digest complete even before the user has saved anything.
     */
    public static class SummaryProviderForParent extends BasePreferenceSummary{
        public SummaryProviderForParent(String defaultText) {
            super(defaultText);
        }

        @Override
        public CharSequence provideSummary(Preference preference) {
            Context context = preference.getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            // The stored code is looked up through the paired value and label arrays, so the
            // digest shows the label rather than the raw value.
            String txt = "Type:" + BasePreferenceSummary.getListValue(context, "PREF_LOG_TYPE", "0",R.array.logtypeValues,R.array.logtype) + " ";
            // Both flags default to false. The switch title is passed so the helper can build the
            // text from it.
            txt += BasePreferenceSummary.getBooleanOnTitle(context, "PREF_LOG_WRITE_SPEED_HEAD", false,R.string.pref_log_write_speed_title) + " ";
            txt += BasePreferenceSummary.getBooleanOnTitle(context, "PREF_LOG_WRITE_ACC", false,R.string.pref_log_write_acc_title) + " ";

            txt += context.getString(R.string.pref_log_speed_filter_title) + ":";
            txt += ParcelUtils.getStringPref(sp, "PREF_LOG_SPEED_FILTER", "0") + " ";

            txt += " Cicle:" + BasePreferenceSummary.getListValue(context, "PREF_LOG_CYCLE", "1",R.array.logcycleValues,R.array.logcycle);


            // Limit and Space are the raw stored strings with "MB" appended, and no number check
            // is done here.
            txt += " Limit:" + ParcelUtils.getStringPref(sp, "PREF_LOG_LIMIT", "5") + "MB";

            txt += " Space:" + ParcelUtils.getStringPref(sp, "PREF_LOG_TOTAL_LOGSIZE", "500") + "MB";

            // Removes any space left at either end after the parts are joined.
            txt = txt.trim();

            // With an empty default text only the digest is returned. Otherwise the default text
            // comes first and the digest follows on a second line.
            if (m_defaultText.equals("")) {
                return txt;
            }
            else{
                return new StringBuilder().append(m_defaultText).append("\n").append(txt).toString();
            }

        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run first, because every findPreference call below looks up keys from this resource
        // and its result is used without a null check.
        setPreferencesFromResource(R.xml.pref_logging, rootKey);

        PreferenceScreen scr  = getPreferenceScreen();
        scr.setIconSpaceReserved(false);

        // ログ容量
        EditTextPreference ep = (EditTextPreference)findPreference("PREF_LOG_TOTAL_LOGSIZE");
        ParcelUtils.applyEditorStyle21(ep);
        ep.setSummaryProvider(new UnitSummaryProvider(ep.getContext().getString(R.string.pref_log_total_summary), "MB"));

        // １ログ容量
        ep = (EditTextPreference)findPreference("PREF_LOG_LIMIT");
        ParcelUtils.applyEditorStyle21(ep);
        ep.setSummaryProvider(new UnitSummaryProvider(ep.getContext().getString(R.string.pref_log_limit_summary), "MB"));

        // 記録速度しきい値
        ep = (EditTextPreference)findPreference("PREF_LOG_SPEED_FILTER");
        // Unlike the two size fields, the speed threshold gets an EditTextBindListener instead of
        // applyEditorStyle21.
        ep.setOnBindEditTextListener(new EditTextBindListener(20, null));
        ep.setSummaryProvider(new UnitSummaryProvider(ep.getContext().getString(R.string.pref_log_speed_filter_summary), "Km/h"));
        // ログサイクル
        ListPreference lsp = (ListPreference)findPreference("PREF_LOG_CYCLE");
        // An empty unit string is passed, so no suffix is added to the cycle summary.
        lsp.setSummaryProvider(new UnitSummaryProvider(lsp.getContext().getString(R.string.pref_log_cycle_summary), ""));
        // ログタイプ
        flogType = (ListPreference)findPreference("PREF_LOG_TYPE");
        flogType.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_log_type_summery), ""));

    }
}

/*
 * Builds the settings screen for the latitude/longitude unit, the geoid switch and the
 * semi-dynamic switch from R.xml.pref_latlon_unit. onPreferenceChange enables the PREF_JUNIT_NUM
 * list only for unit value 3, and shows a license dialog whenever the semi-dynamic switch is
 * turned on. onCreatePreferences calls it once to set the list's initial state. The nested summary
 * provider reduces the same keys to one short text.
 */
package jp.garmerix.jaltetor.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.maps.util.ParcelUtils;

import app.layers.GeoidGrid;

import jp.garmerix.jaltetor.SemiDynaParaListActivity;
import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;

import app.map.DownloadDialog;

public class PrefFragmentLatlonUnit extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
	private ListPreference fjunit;
	private ListPreference funit;
	private SwitchPreference fjgeoid;
	private SwitchPreference fsemiDyna;
	private AlertDialog m_dilg;

	/**
	 * These static accessors let the anonymous dialog listener reach the enclosing fragment's
	 * switch and dialog.
	 */
	public static SwitchPreference getSemiDynaPreference(PrefFragmentLatlonUnit p) {
		return p.fsemiDyna;
	}
	public static AlertDialog getLicenseDialog(PrefFragmentLatlonUnit p) {
		return p.m_dilg;
	}

	/**
	 * Agree just closes the dialog. Disagree unchecks the switch, which does not fire the change
	 * listener again, and dismisses the dialog held in m_dilg. Because the dialog cannot be
	 * cancelled, one of the two buttons must be chosen.
	 */
	private void showSemidynaLicense() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
		builder.setTitle(R.string.semidynamic_agree_title);
		builder.setMessage(R.string.semidynamic_agree_msg);
		builder.setPositiveButton(R.string.eula_agree, null);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.eula_disagree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PrefFragmentLatlonUnit.getSemiDynaPreference(PrefFragmentLatlonUnit.this).setChecked(false);
				PrefFragmentLatlonUnit.getLicenseDialog( PrefFragmentLatlonUnit.this).dismiss();
			}
		});
		m_dilg = builder.create();
		m_dilg.show();
	}

	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		return CreationExtras.Empty.INSTANCE;
	}
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource( R.xml.pref_latlon_unit, rootKey);

        funit = (ListPreference)findPreference("PREF_LATLON_UNIT");
        funit.setOnPreferenceChangeListener(this);

        fjunit = (ListPreference)findPreference("PREF_JUNIT_NUM");

        fjgeoid = (SwitchPreference)findPreference("PREF_USE_JPN_GEOID");
		// When the geoid grid file is ready, the switch is locked on; otherwise the user may
		// toggle it, and a download is offered on leaving if it is on.
		if (GeoidGrid.isDataFileReady(getActivity()) == false) {
			fjgeoid.setEnabled(true);
		} else {
			fjgeoid.setEnabled(false);
			fjgeoid.setChecked(true);
		}
        fsemiDyna = (SwitchPreference)findPreference("PREF_SEMIDYNA_TO_JGD2011");
        // The semi-dynamic switch and its manage entry are wired only when the XML provides the
        // switch.
        if ( fsemiDyna != null){
			fsemiDyna.setOnPreferenceChangeListener(this);
			Preference p = findPreference("PREF_SEMIDYNA_MANAGE");
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getContext(), SemiDynaParaListActivity.class);
					startActivity(intent);
					return false;
				}
			});
		}
        // Applies the stored unit to the PREF_JUNIT_NUM enabled state, since the listener fires
        // only on user changes.
        this.onPreferenceChange(funit, funit.getValue());
    }
    
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (funit == preference) {
			// A null value counts as empty, which disables the list.
			String s = newValue == null ? "" : (String) newValue;
			if (s.equals("3")) {
				fjunit.setEnabled(true);
			} else {
				fjunit.setEnabled(false);
			}
		} else if (fsemiDyna == preference) {
			boolean isChecked = (Boolean) newValue;
			if (isChecked) {
				showSemidynaLicense();
			}
		}
		return true;
	}

    @Override
	public void onUnbindPreferences() {
		if (fjgeoid != null) {
			// When leaving the screen with the geoid switch on but no grid file present, a
			// download is offered.
			if (fjgeoid.isChecked()) {
				if (GeoidGrid.isDataFileReady(getActivity()) == false) {
					DownloadDialog df = new DownloadDialog();
					df.show2(getActivity());
				}
			}
		}
	}

	/**
	 * Joins the semi-dynamic title when on, the unit label, the PREF_JUNIT_NUM label only for unit
	 * 3, and the geoid title when on, then trims edge spaces; a non-empty default text goes on a
	 * line above.
	 */
	public static class SummaryProviderForParent extends BasePreferenceSummary {

		public SummaryProviderForParent(String defaulText) {
			super(defaulText);
		}

		@Override
		public CharSequence provideSummary(Preference preference) {
			Context c = preference.getContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
			String ret = "";

			StringBuilder sb = new StringBuilder();
			sb.append(ret);
			sb.append(BasePreferenceSummary.getBooleanOnTitle(c, "PREF_SEMIDYNA_TO_JGD2011", false, R.string.pref_semidyna_tojgd_title));
			sb.append(" ");
			sb.append(BasePreferenceSummary.getListValue(c, "PREF_LATLON_UNIT", "0", R.array.latlonUnitValues, R.array.latlonUnit));
			ret =sb.toString();

			if (ParcelUtils.getStringPref(pref, "PREF_LATLON_UNIT", "0").equals("3")) {
				ret = ret + " " + BasePreferenceSummary.getListValue(c, "PREF_JUNIT_NUM", "0", R.array.junitNumValues, R.array.junitNum) + " ";
			}
			sb = new StringBuilder();
			sb.append(ret);
			sb.append(BasePreferenceSummary.getBooleanOnTitle(c, "PREF_USE_JPN_GEOID", false, R.string.pref_use_jpn_geoid_title));
			sb.append(" ");
			ret = sb.toString();
			ret = ret.trim();
			if (m_defaultText.equals("")) {
				return ret;
			} else {
				return m_defaultText + "\n" + ret;
			}
		}
	}
}

/*
 * Builds the settings screen for the DMP compass and antenna mounting from R.xml.pref_dmp, and
 * enables most of it only when ReceiverSettings reports an advanced receiver. The fragment is the
 * ImageProvider for both image-list preferences: onPrepareImage builds the choices for the list
 * about to open and sets m_selectedId, then getView draws each row with only that id checked. A
 * single onPreferenceChange handles several switches and lists, updating the tilt switch title,
 * the heading group's visibility and the mounting values. onCreatePreferences calls it directly so
 * the screen matches the stored values. Heading choices depend on the stored bottom value, so
 * changing the bottom clears the stored heading.
 */
package jp.garmerix.jaltetor.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import app.config.ReceiverSettings;
import app.maps.util.ParcelUtils;
import util.NumberParser;

import imagelist.ImageChoices;
import imagelist.ImageItem;
import imagelist.ImageItemList;
import imagelist.ImageProvider;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.ImageList.ImageListPreference;
import jp.garmerix.library.pref.MutualSwitchListener;
import jp.garmerix.library.pref.UnitSummaryProvider;

public class PrefFragmentDmp extends PreferenceFragmentCompat
        implements ImageProvider ,Preference.OnPreferenceChangeListener {

	private static String DIALOG_FRAGMENT_TAG = "jp.garmerix.library.pref.ImageList.ImageListPreference";
	private int m_selectedId = 0;
	ImageListPreference fHeadingPref;
	ImageListPreference fBottomPref;
	SwitchPreference f6axis;
	ListPreference fPackage;
	SwitchPreference fTilt;
	SwitchPreference fsurveyPole;
	MutualSwitchListener m_singleSel;

	/**
	 * Stored mounting id for each heading image index; the mount_N drawable is looked up by the
	 * same index N, and the id becomes the item's id, label and saved value.
	 */
	private static int[] ids = {
			0, 1, 128, 129, 256, 257, 384, 385, 2, 4, 130, 132, 258, 260, 386, 388,
			16, 8, 400, 136, 272, 264, 144, 392
	}; 
	/**
	 * One row per bottom value from 0 to 5, each listing four indexes into ids and the mount_
	 * drawables; for bottom 1 the row {2, 6, 10, 14} gives ids 128, 384, 130 and 386.
	 */
	private final static int[][] DMP_MOUT_MAP = {
			{0, 4, 8, 12},
			{2, 6, 10, 14},
			{1, 5, 16, 18},
			{3, 7, 20, 22},
			{13, 15, 17, 21},
			{9, 11, 19, 23},
	};


	/**
	 * Builds the six bottom choices with ids and labels 0 to 5, each drawn from drawable bottom_i,
	 * which getIdentifier resolves by name at run time against this app's package.
	 */
	private ImageItemList createBottomImages() {
		String pkg = getActivity().getPackageName();
		Resources res = this.getResources();
		ImageItemList list = new ImageItemList();
		for (int i = 0 ; i < 6 ; i++ ) {
			ImageItem item = new ImageItem();
			item.id = i;
			item.label = Integer.toString(i);
			item.bitmap = BitmapFactory.decodeResource(res, res.getIdentifier("bottom_" + Integer.toString(i), "drawable", pkg));
			list.add(item);
		}
		return list;

	}


	/**
	 * Parses tx as the row into DMP_MOUT_MAP, so it must be a numeric string from 0 to 5; returns
	 * the four heading choices offered for that bottom value.
	 */
	private ImageItemList createHeadingImages(String tx) {
		String pkg = getActivity().getPackageName();
		Resources res = getResources();
		int n = Integer.parseInt(tx);
		ImageItemList list = new ImageItemList();
		for (int i = 0 ; i < 4 ; i++ ) {
			ImageItem item = new ImageItem();
			item.id = ids[DMP_MOUT_MAP[n][i]];
			item.label = Integer.toString(item.id);
			item.bitmap = BitmapFactory.decodeResource(res, res.getIdentifier("mount_" + Integer.toString(DMP_MOUT_MAP[n][i]), "drawable", pkg));
			list.add(item);
		}
		return list;
	}

	/**
	 * Returns the shared empty CreationExtras, so view models created through this fragment
	 * receive no application, saved-state or argument entries.
	 */
	@Override
	public CreationExtras getDefaultViewModelCreationExtras() {
		return CreationExtras.Empty.INSTANCE;
	}

	/**
	 * Renders one row of an image-list dialog and reuses convertView when the list passes one. The
	 * radio button is checked only for the item whose id equals m_selectedId. An item without a
	 * bitmap leaves the row's previous image in place.
	 */
	@Override
	public View getView(ImageChoices choices, int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.pref_image_list_choice_line, null);
		}

		RadioButton rb = (RadioButton) rowView.findViewById(R.id.rbView);
		ImageView icon = (ImageView) rowView.findViewById(R.id.imageView);
		ImageItem ii = ((ImageItem) choices.items.get(position));

		rb.setText(ii.label);
		rb.setChecked(ii.id == m_selectedId);
		if (ii.bitmap != null) {
			icon.setImageBitmap(ii.bitmap);
		}

		return rowView;
	}


	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.pref_dmp, rootKey);
		getPreferenceScreen().setIconSpaceReserved(false);

		// オプション項目表示させる
		setHasOptionsMenu(true);

		// Both image lists call back into this fragment through imagePreparer for onPrepareImage
		// and getView.
		fHeadingPref = (ImageListPreference) findPreference("PREF_DMP_MOUTING");
		fHeadingPref.setVisible(true);
		fHeadingPref.imagePreparer = this;
		fBottomPref = (ImageListPreference) findPreference("PREF_DMP_MOUTING_BOTTOM");
		fBottomPref.setVisible(true);
		fBottomPref.imagePreparer = this;
		SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Without an advanced receiver, the DMP switches, mounting lists, offsets and tilt group
		// are disabled or hidden.
		boolean adv =  ReceiverSettings.isAdvancedReceiver(pref);
		SwitchPreference fDmp = (SwitchPreference)findPreference("PREF_USE_DMP_COMPASS");
		fDmp.setEnabled(adv);
		fHeadingPref.setEnabled(adv);
		fBottomPref.setEnabled(adv);
		f6axis = (SwitchPreference)findPreference("PREF_USE_DMP_6AXIS");
		f6axis.setEnabled(adv);
		f6axis.setOnPreferenceChangeListener(this);

		findPreference("PREF_TILT_GRP").setVisible( adv);
		findPreference("PREF_GRP_PURPOUS").setVisible( adv);

		findPreference("PREF_CAT_REC_LAYOUT").setVisible( adv);
		findPreference("PREF_ROLL_OFFSET").setEnabled( adv);
		findPreference("PREF_PITCH_OFFSET").setEnabled( adv);
		findPreference("PREF_DMP_SURVEYPOLE").setEnabled( adv);
		fTilt = (SwitchPreference)findPreference("PREF_TILT_COORECTION");
		fTilt.setOnPreferenceChangeListener(this);



		SwitchPreference fSns = (SwitchPreference)findPreference("PREF_USE_SENSOR_COMPASS");
		m_singleSel = new MutualSwitchListener(fDmp, fSns, true);

		ListPreference fLpf = (ListPreference)findPreference("PREF_COG_LPF_RATE");
		fLpf.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_cog_lpf_rate_summery), ""));
		EditTextPreference fOffset = (EditTextPreference)findPreference("PREF_COMPASS_OFFSET");

		ParcelUtils.applyEditorStyle22(fOffset);
		fOffset.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_compass_offset_summary), "°"));

		EditTextPreference fRoll = (EditTextPreference)findPreference("PREF_ROLL_OFFSET");
		ParcelUtils.applyEditorStyle22(fRoll);
		fRoll.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_roll_offset_summary), "°"));

		EditTextPreference fPitch = (EditTextPreference)findPreference("PREF_PITCH_OFFSET");
		ParcelUtils.applyEditorStyle22(fPitch);
		fPitch.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_pitch_offset_summary), "°"));

		EditTextPreference fHeight = (EditTextPreference)findPreference("PREF_ANT_HEIGHT");
		ParcelUtils.applyEditorStyle22(fHeight);
		fHeight.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_ant_height_summary), "m"));

		f6axis = (SwitchPreference)findPreference("PREF_USE_DMP_6AXIS");
		// Switches that need an advanced receiver are also forced off, so a stored on value does
		// not stay active while they are disabled.
		if (adv == false) f6axis.setChecked(false);
		//PREF_DMP_SURVEYPOLE
		fsurveyPole = (SwitchPreference)findPreference("PREF_DMP_SURVEYPOLE");
		if (adv == false) fsurveyPole.setChecked(false);
		fsurveyPole.setOnPreferenceChangeListener(this);
		// Calling the listener by hand with the current state sets the heading group's visibility
		// and the tilt title on open, because the framework calls it only on user changes.
		this.onPreferenceChange(fsurveyPole, fsurveyPole.isChecked());

		fBottomPref.setSummaryProvider(new SummaryProviderForImage(getString(R.string.pref_dmp_mouting_bottom_summary)));
		fBottomPref.setOnPreferenceChangeListener(this);

		fHeadingPref.setSummaryProvider(new SummaryProviderForImage(getString(R.string.pref_dmp_mouting_summary)));

		fPackage = (ListPreference)findPreference("PREF_DMP_PACKAGE");
		fPackage.setVisible(true);
		fPackage.setOnPreferenceChangeListener(this);


		findPreference("PREF_CAT_REC_LAYOUT").setVisible( adv);
		// This applies the stored package mode in the same way. Because it runs setPackageMount,
		// opening the screen also writes the sensor compass and learning flags, and for modes 1
		// and 2 the fixed mounting values.
		this.onPreferenceChange(fPackage, fPackage.getValue());

	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// A dialog already showing under this tag means a second tap arrived before it closed, so
		// nothing more is opened.
		if (getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
			return;
		}
		ImageListPreference.ImageListPreferenceDialogFragment f = null;
		if (preference instanceof ImageListPreference) {
			String key = preference.getKey();
			// An ImageListPreference gets its own dialog fragment, which reads the key from args
			// and reaches this fragment through the target; other preferences fall through to the
			// default dialogs.
			f = new ImageListPreference.ImageListPreferenceDialogFragment();
			Bundle args = new Bundle(1);
			args.putString("key", key);
			f.setArguments(args);
		}

		if (f != null) {
			f.setTargetFragment(this, 0);
			f.show(getFragmentManager(), PrefFragmentDmp.DIALOG_FRAGMENT_TAG);

		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean isChecked;
		if (preference == f6axis) {
			isChecked = (Boolean)newValue;
			TwoStatePreference psurveyPole = (TwoStatePreference)this.fsurveyPole;
			// The pole title is used only when 6-axis is being turned on and the survey pole
			// switch is both checked and enabled.
			boolean isSurvayPole = psurveyPole.isChecked() && psurveyPole.isEnabled();
			int id = R.string.pref_use_tilt_corection;
			if (isSurvayPole == true && isChecked) id = R.string.pref_use_tilt_corection_pole;
			TwoStatePreference p = this.fTilt;
			CharSequence txt = p.getContext().getString(id);
			if (!TextUtils.equals(txt, p.getTitle())) {
				p.setTitle(txt);
			}
		} else if (preference == fsurveyPole) {
			TwoStatePreference posi = (TwoStatePreference)this.f6axis;
			boolean isPosition = posi.isEnabled() && posi.isChecked();

			isChecked = (Boolean)newValue;
			Preference p = findPreference("PREF_GRP_HEADING");
			// With the survey pole on, the heading group is hidden, and the tilt title becomes the
			// pole text only if 6-axis is also enabled and checked.
			p.setVisible(!isChecked);
			TwoStatePreference p2 = this.fTilt;
			int id = R.string.pref_use_tilt_corection;
			if (isChecked == true ) {
				if (isPosition == true) {
					id = R.string.pref_use_tilt_corection_pole;

				}
			}
			CharSequence txt = p2.getContext().getString(id);
			if (!TextUtils.equals(txt, p2.getTitle())) {
				p2.setTitle(txt);
			}
		} else if (preference == fPackage) {
			// Only mode 0 lets the user pick mountings; any other mode disables both lists, and
			// modes 1 and 2 get fixed values from setPackageMount.
			int pkgMode = NumberParser.toInt((String)newValue);
			fHeadingPref.setEnabled( pkgMode == 0) ;
			fBottomPref.setEnabled( pkgMode == 0);
			setPackageMount(pkgMode);
		} else if (preference == fTilt) {
			// Turning tilt on asks for confirmation; turning it off needs nothing.
			if ((Boolean)newValue) {
				showTiltAlertDialog();
			}

		} else if (preference == fBottomPref) {
			Context context = preference.getContext();
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			// Heading choices come from the row for the bottom value, so the old heading is
			// removed from storage whenever the bottom changes.
			editor.remove("PREF_DMP_MOUTING");
			editor.commit();
			ImageListPreference lp = (ImageListPreference) findPreference("PREF_DMP_MOUTING");
			Preference.SummaryProvider ob = lp.getSummaryProvider();
			// Preference.setSummary throws while a SummaryProvider is set, so the provider is
			// detached, the summary text is set, and the provider is put back.
			lp.setSummaryProvider(null);
			lp.setSummary(context.getString(R.string.pref_dmp_mouting_summary));
			lp.setSummaryProvider(ob);
		}

		return true;
	}
	/**
	 * For every mode, writes sensor compass off and DMP learning disabled, plus fixed mountings
	 * for modes 1 and 2, then sets the same values on the shown preferences so the screen matches
	 * storage. Each fixed heading is among its bottom's choices: row 1 holds ids[2] = 128 and row
	 * 5 holds ids[23] = 392.
	 */
	private void setPackageMount(int pckgMode) {
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_USE_SENSOR_COMPASS", false);
		if (pckgMode == 1) {
			editor.putString("PREF_DMP_MOUTING_BOTTOM", "1");
			editor.putString("PREF_DMP_MOUTING", "128");

		} else if (pckgMode == 2) {
			editor.putString("PREF_DMP_MOUTING_BOTTOM", "5");
			editor.putString("PREF_DMP_MOUTING", "392");
		}
		editor.putBoolean("PREF_DISABLE_DMP_LEARNING", true);
		editor.commit();

		SwitchPreference fsns = (SwitchPreference) findPreference("PREF_USE_SENSOR_COMPASS");
		fsns.setChecked( false);
		ImageListPreference btm = (ImageListPreference) findPreference("PREF_DMP_MOUTING_BOTTOM");
		if ( pckgMode == 1) {
			btm.setValue(  "1");
		} else if ( pckgMode == 2) {
			btm.setValue(  "5");
		}
		ImageListPreference one = (ImageListPreference) findPreference("PREF_DMP_MOUTING");
		if ( pckgMode == 1) {
			one.setValue("128");
		} else if ( pckgMode == 2) {
			one.setValue("392");
		}
	}

	/**
	 * Back or an outside tap cannot dismiss this dialog. OK leaves tilt on, while Cancel unchecks
	 * it through setChecked, which does not call the change listener again.
	 */
	public void showTiltAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), 0);
		builder.setTitle(R.string.pref_ant_mount);
		builder.setMessage(R.string.tilt_alert);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", null);

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				fTilt.setChecked(false);
			}
		});
		builder.create().show();
	}
	@Override
	public void onPrepareImage(ImageListPreference imagePref) {

		String s = imagePref.getValue();
		m_selectedId = 0;

		if ( s != null ){
			if ( s.equals("") == false )
				m_selectedId = Integer.parseInt(s);
		}

		if (imagePref == fHeadingPref) {
			String bottomTx = fBottomPref.getValue();
			ImageItemList list = createHeadingImages(bottomTx);
			ImageProvider provider = imagePref.imagePreparer;
			ImageChoices ic = new ImageChoices();
			ic.items = list;
			ic.provider = provider;
			imagePref.imageList =ic;
		} else {
			ImageItemList list = createBottomImages();
			ImageProvider provider = imagePref.imagePreparer;
			ImageChoices ic = new ImageChoices();
			ic.items = list;
			ic.provider = provider;
			imagePref.imageList =ic;
		}
	}

	private final static int RWP_SERVEY_DMP_SETTINGS = 1;
	private final static int RWX_SERVEY_DMP_SETTINGS = 2;
	/**
	 * Summary that combines the LPF rate, the active compass sources, and tilt correction with
	 * antenna height; for example, tilt on with height 1.5 adds the tilt title followed by 1.5m.
	 * Edge spaces are trimmed, and a non-empty default text goes on a line above.
	 */
	public static class SummaryProviderForParent extends BasePreferenceSummary {

		public SummaryProviderForParent(String defaultText) {
			super(defaultText);
		}

		@Override
		public CharSequence provideSummary(Preference preference) {
			Context c = preference.getContext();
			SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(c);
			String ret = "";
			if (BasePreferenceSummary.getBooleanValue(c, "PREF_USE_LPF_COG", false)) {
				ret = ret + c.getString(R.string.pref_use_lpf_cog) + " " +
						BasePreferenceSummary.getListValue(c, "PREF_COG_LPF_RATE", "5",  R.array.CogLpfRateValues, R.array.CogLpfRate) + "\n" ;
			}

			if (BasePreferenceSummary.getBooleanValue(c, "PREF_USE_DMP_COMPASS", false)) {
				ret = ret + c.getString(R.string.pref_use_dmp_compass) + " ";
			}

			if (BasePreferenceSummary.getBooleanValue(c, "PREF_USE_SENSOR_COMPASS", false)) {
				ret = ret + c.getString(R.string.pref_use_compass) + " ";
			}

			if (BasePreferenceSummary.getBooleanValue(c, "PREF_TILT_COORECTION", false)) {
				ret = ret + c.getString(R.string.pref_use_tilt_corection) + " "
						+ ParcelUtils.getStringPref(pref, "PREF_ANT_HEIGHT", "0") + "m ";
			}
			ret = ret.trim();
			if (m_defaultText.equals("")) {
				return ret;
			} else {
				return m_defaultText + "\n" + ret;
			}
		}
	}
	/**
	 * Shows the stored integer under the default text; -5 is the fallback when nothing is stored
	 * and is shown as <No select>, so a stored 128 gives the default text, a line break, then 128.
	 */
	public static class SummaryProviderForImage extends BasePreferenceSummary {

		public SummaryProviderForImage(String defaultText) {
			super(defaultText);
		}

		@Override
		public CharSequence provideSummary(Preference preference) {

			int imageNo = ParcelUtils.getIntPref( PreferenceManager.getDefaultSharedPreferences(preference.getContext()), preference.getKey(), -5);
			String ret = Integer.toString(imageNo);
			if (ret.equals("-5")) ret = "<No select>";
			ret = ret.trim();
			if (m_defaultText.equals("")) {
				return ret;
			} else {
				return m_defaultText + "\n" + ret;
			}
		}
	}

}

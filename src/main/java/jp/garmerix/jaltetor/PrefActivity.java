/*
 * Hosts the receiver settings screen: it shows a root preference page, opens sub-pages on demand,
 * and marks the settings as changed so they are saved when the screen pauses. Defaults from every
 * preference XML are collected once in onCreate. A snapshot of all stored values is taken whenever
 * the root page is rebuilt. onSharedPreferenceChanged compares each edited key against those two
 * maps to decide whether a save is due. titleStack holds one title per visible page:
 * onPreferenceStartFragment pushes and onBackPressed pops, so the title bar follows the fragment
 * back stack. The options menu saves, updates, loads or resets the settings file.
 */
package jp.garmerix.jaltetor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import settingsfile.DeviceNameUtil;

import app.maps.util.ParcelUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.ui2.LayerDeleteClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.jaltetor.pref.PrefFragmentAppOpt;
import jp.garmerix.jaltetor.pref.PrefFragmentBluetooth;
import jp.garmerix.jaltetor.pref.PrefFragmentDmp;
import jp.garmerix.jaltetor.pref.PrefFragmentLatlonUnit;
import jp.garmerix.jaltetor.pref.PrefFragmentLogging;
import jp.garmerix.jaltetor.pref.PrefFragmentMb;
import jp.garmerix.jaltetor.pref.PrefFragmentNavBase;
import jp.garmerix.jaltetor.pref.PrefFragmentNmea;
import jp.garmerix.jaltetor.pref.PrefFragmentPower;
import jp.garmerix.jaltetor.pref.PrefFragmentRtk;
import jp.garmerix.jaltetor.pref.PrefFragmentTestmode;
import jp.garmerix.jaltetor.pref.PrefFragmentWifi;

import app.config.ReceiverSettings;

import androidx.appcompat.app.ActionBar;

import jp.garmerix.library.pref.BasePreferenceSummary;
import app.map.CharacterFilter;

import jp.garmerix.library.pref.UnitSummaryProvider;

import savefile.SaveFileRequest;

public class PrefActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * One entry per page on screen. Index 0 is always the root title, which updateTitle replaces
	 * in place when the settings file changes.
	 */
	public final ArrayList<String> titleStack = new ArrayList<>();
	/**
	 * Static reference set when the root page builds its preferences. onBackPressed uses it to
	 * refresh root visibility after a sub-page may have changed the receiver type or NTRIP mode.
	 */
	public static GeneralPrefFragment generalFragment;

	// 设置是否已修改
	public boolean settingsChanged = false;
	// 显示根设置时的属性值
	public Map prefValues;

	/**
	 * Maps each preference key to its XML default. onSharedPreferenceChanged reads it for keys
	 * that were absent from the prefValues snapshot.
	 */
	public final HashMap defaultValues = new HashMap();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		// The files are parsed in this order inside one try block. If one throws, the ones after
		// it are not read, and the map keeps only the defaults gathered up to that point.
		try {
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_app_opt),        defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_bluetooth),      defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_dmp),            defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_general),        defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_latlon_unit),    defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_logging),        defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_mb),             defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_nav),            defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_nmea),           defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_ntrip_client),   defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_ntrip_srv),      defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_pos),            defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_power),          defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_rtk),            defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_testmode),       defaultValues);
			DeviceNameUtil.parseXmlDefaults(getResources().getXml(R.xml.pref_wifi),           defaultValues);
		} catch (Exception e) {
		}

		// The root page must exist before updateTitle, because updateTitle seeds titleStack with
		// its first entry here (addToList true).
		showRootFragment();
		//设置标题
		updateTitle(DeviceNameUtil.getCurrentSettingsName(this), true) ;

		// 根据蓝牙设备名保存设备型号
		storeReceiverType(this);
	}

	@Override
	public void onBackPressed(){

		// The root title is never popped, so the get below always has an element.
		if( titleStack.size() > 1 ) {
			//从后退堆栈中删除当前标题
			titleStack.remove(titleStack.size() - 1) ;
		}

		//获取前一个标题
		setTitle( titleStack.get(titleStack.size()-1) );

		// Reached when returning to the root page from a sub-page, and also when leaving the root
		// page itself.
		if ( (titleStack.size() == 1) && (generalFragment != null) ) {
			SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
			generalFragment.updateVisibility(pref);
		}

		// Only one warning is shown. Each later failing check overwrites strWarning, so the last
		// failure wins. Example: with a missing TCP host and a P2P ID without "@", the toast says
		// "Invalid P2P ID".
		if ( titleStack.size() == 1 ) {
			SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
			boolean tcpUse = ParcelUtils.getBooleanPref(pref, "PREF_DATA_SERVICE_USE_TCP" , false);
			String wifiSsid   = ParcelUtils.getStringPref(pref,  "PREF_WIFI_SSID"       , "");
			boolean p2pEnable = ParcelUtils.getBooleanPref(pref, "PREF_P2P"             , false);
			boolean ntripSrv  = ParcelUtils.getBooleanPref(pref, "PREF_USE_BIZ_NTRIPSRV", false);

			// 检查网络设置
			String strWarning = "" ;
			if ( tcpUse ){
				tcpUse = ParcelUtils.getBooleanPref(pref, "PREF_DATA_SERVICE_USE_TCP" , false);
				String dataHost = ParcelUtils.getStringPref(pref,    "PREF_DATA_HOST_ADDR", "") ;
				if ( dataHost.equals("") ) {      strWarning = "TCP client host not specified" ; }
				else if ( wifiSsid.equals("") ) { strWarning = "WiFi SSID not specified" ; }
			}

			// When P2P is enabled, all NTRIP checks and the WiFi check for the NTRIP server are
			// skipped. The only test is that the peer ID contains "@".
			if ( p2pEnable ){
				String p2pPeerID = ParcelUtils.getStringPref(pref,  "PREF_P2P_PEER_ID" , "") ;
				if ( p2pPeerID.indexOf("@") == -1 ) { strWarning = "Invalid P2P ID" ; }
			} else {
				boolean ntrip  = ParcelUtils.getBooleanPref(pref, "PREF_NTRIP_USE"  , false);
				boolean ntripBase = ParcelUtils.getBooleanPref(pref, "PREF_NTRIP_BASE", false);

				if ( ntrip ) {
					String ntripHost  = ParcelUtils.getStringPref(pref, "PREF_NTRIP_HOST", "");
					String mountPoint = ParcelUtils.getStringPref(pref, "PREF_NTRIP_MOUNTPOINT", "");

					if ( ntripHost.equals("") ) {     strWarning = "Ntrip client host not specified" ; }
					else if ( mountPoint.equals("") ) { strWarning = "Ntrip mountPoint not specified" ; }
				} else if ( ntripBase ) {
					String ntripSrvHost  = ParcelUtils.getStringPref(pref, "PREF_NTRIP_SRV_HOST", "");
					String mountPoint = ParcelUtils.getStringPref(pref, "PREF_NTRIP_SRV_MOUNTPOINT", "");

					if ( ntripSrvHost.equals("") ) { strWarning = "Ntrip server host not specified" ; }
					else if (( mountPoint.equals("") ) & ( !ntripSrv )) {
						strWarning = "Ntrip mountPoint not specified" ;
					} else {
						boolean surveyIn = ParcelUtils.getBooleanPref(pref, "PREF_SURVEYIN_MODE", false) ;
						// In manual (non survey-in) mode, the fixed base position is rejected if
						// latitude, longitude or height is exactly 0.
						if ( !surveyIn ) {
							// 检查手动模式
							double tmodeLat  =ParcelUtils. getDoublePref(pref, "PREF_TMODE_LAT"   );
							double tmodeLon  = ParcelUtils.getDoublePref(pref, "PREF_TMODE_LON"   );
							double tmodeHigh = ParcelUtils.getDoublePref(pref, "PREF_TMODE_HEIGHT");
							if (( tmodeLat == 0 ) || ( tmodeLon == 0 ) || ( tmodeHigh == 0 )) {
								strWarning = "Invalid BaseStatio position" ;
							}
						}
					}
				}

				// ntrip服务器将使用wifi，因此请确认
				boolean ntripSrvOnWifi = ParcelUtils.getBooleanPref(pref, "PREF_NTRIP_SRV_ON_WIFI", false);
				if ( ntripSrvOnWifi ) {
					if ( wifiSsid.equals("") ){ strWarning = "WiFi SSID not specified" ; }
				}
			}
			if (!strWarning.equals("")) {
				//显示警告
				Toast.makeText(this, strWarning, Toast.LENGTH_LONG).show();
			}
		}

		// Pops the fragment back stack entry pushed by onPreferenceStartFragment. On the root page
		// nothing was pushed, so this leaves the activity.
		super.onBackPressed();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// These IDs match the items added in GeneralPrefFragment.onCreateOptionsMenu: 1 save as, 2
		// load, 3 reset, 4 update the current file.
		if (item.getItemId() == 2) {
			//选择并加载.pref文件
			Intent intent = new Intent(this, PrefListActivity.class);
			intent.putExtra("type", 5);
			// The result comes back in onActivityResult under request code 2 with the chosen path
			// in the "Filename" extra.
			startActivityForResult(intent, 2);
		}
		else if (item.getItemId() == 1) {
			//保存为.pref文件
			SaveFileRequest r = new SaveFileRequest(19, null) ;

			//获取当前文件名
			String fn = DeviceNameUtil.getCurrentSettingsName(this);

			View input = LayoutInflater.from(this).inflate(R.layout.save_filename_dialog, null, false);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this, 0);
			dialog.setView(input);
			dialog.setTitle(getString(R.string.save_to_file));
			final EditText text = (EditText) input.findViewById(R.id.txtFileName);
			// The text is set and then fully selected, so typing replaces the current name. The
			// name is shown without the .pref extension only if getCurrentSettingsName returns it
			// that way.
			text.setFilters(new InputFilter[]{new CharacterFilter(0)});
			text.setText(fn);
			text.setSelection(text.getText().length());
			text.setSelection(0,text.getText().length());	//全选中
			dialog.setNegativeButton("Cancel", null);
			// The OK click is handled by this listener, which receives the save request, this
			// activity and the name field.
			dialog.setPositiveButton("OK", new LayerDeleteClickListener(r, PrefActivity.this, text, 4));
			dialog.create().show();
			text.requestFocus();	//请求输入焦点
		}
		else if ( item.getItemId() == 4 ){
			//更新设置文件
			if ( DeviceNameUtil.saveSettings(this, true) ) {
				// Cleared only when the save succeeds. Otherwise onPause will still try a save.
				settingsChanged = false;
				//设置标题
				updateTitle(DeviceNameUtil.getCurrentSettingsName(this), false);
				Toast.makeText(this, getString(R.string.save_settings_success), Toast.LENGTH_LONG).show();
			}
		}
		else if (item.getItemId() == 3 ) {
			//重置为默认设置
			SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
			// After the reset, the preferences are fetched again. On an RWS.DCM-type receiver the
			// two moving-base values are written with commit, so they are stored before the root
			// page is rebuilt and reads them.
			DeviceNameUtil.resetSettings(pref);

			// 符合条件时设置Moving Base参数
			pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
			if ( ReceiverSettings.isRwsDcmReceiver(pref) ) {
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("PREF_MOVING_BASE_ROVER_DIRECTION"    , "2");
				edit.putString("PREF_MOVING_BASE_ROLE"               , "64");
				edit.commit();
			}

			// Rebuilding the root page also retakes the prefValues snapshot, so the reset values
			// become the new baseline for change detection.
			showRootFragment();
			//设置标题
			updateTitle(DeviceNameUtil.getCurrentSettingsName(this), false);
			Toast.makeText(this, getString(R.string.save_settings_success), Toast.LENGTH_LONG).show();
		}
		else if ( item.getItemId() == android.R.id.home ){
			onBackPressed();
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Item 4 (update existing file) needs a file name. updateTitle puts "(No name)" into the
		// title when there is none, and that disables this item.
		MenuItem menuSave = menu.findItem(4);
		if ( menuSave != null ) {
			//如果没有文件名，则保存不起作用
			menuSave.setEnabled( (getTitle().toString().indexOf("No name") == -1 )  );
		}
		return true;
	}

	@Override
	public void onPause(){
		super.onPause();

		// 如果设置已更改，则保存
		if ( settingsChanged ) {
			// Saves with the flag false, whereas the menu's update action passes true. The flag is
			// then cleared whether or not the save succeeded.
			DeviceNameUtil.saveSettings(this, false);
		}
		settingsChanged = false;

	}
	@Override
	public void onStart(){
		// Paired with the unregister in onStop, so edits are tracked only while the activity is
		// started.
		super.onStart();

		//重新注册监听器
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onStop(){
		super.onStop();

		//取消注册监听器
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}


	/**
	 * Maps the paired Bluetooth device name to a model ID through ReceiverSettings and stores the
	 * matching type name. If no device is paired, devName stays empty. Any ID not listed below
	 * stores "Other".
	 */
	public static void storeReceiverType(Context cntx) {
		//根据蓝牙设备名设置接收机类型
		String devName = "";
		SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(cntx);
		if ( pref.contains("BluetoothPairedName") ){
			devName = pref.getString("BluetoothPairedName", "DROGGER-GPS");
		}

		switch ( ReceiverSettings.receiverModelId(devName)  ) {

			case 1:
				ReceiverSettings.setReceiverType(cntx, "DG-PRO1");
				break;
			case 31:
				ReceiverSettings.setReceiverType(cntx, "DG-PRO1RWS");
				break;
			case 17:
				ReceiverSettings.setReceiverType(cntx, "DG-PRO1S");
				break;
			case 39:
				ReceiverSettings.setReceiverType(cntx, "DG-PRO1RW");
				break;
			case 415:
				ReceiverSettings.setReceiverType(cntx, "RWS.DC");
				break;
			case 927:
				ReceiverSettings.setReceiverType(cntx, "RWS.DCM");
				break;
			case 1176:
				ReceiverSettings.setReceiverType(cntx, "RZS.D");
				break;
			case 287:
				ReceiverSettings.setReceiverType(cntx,"RWS.");
				break;
			case 3224:
				ReceiverSettings.setReceiverType(cntx,"RZS.DC");
				break;

			default:
				ReceiverSettings.setReceiverType(cntx,"Other");
				break;
		}
	}

	//=======================================================================
	//  private function
	//=======================================================================
	public void showRootFragment(){
		//显示根设置
		FragmentManager mngr = getSupportFragmentManager();
		// The root page replaces the container without being added to the back stack, which is why
		// backing out of it finishes the activity.
		FragmentTransaction trn = mngr.beginTransaction();
		trn.replace(R.id.settings, new GeneralPrefFragment(), null);
		trn.commit();
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setHomeButtonEnabled(true);
		}

		//开始侦听主要参数的更改
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Snapshot of every stored value at this moment. Any later change to a key present here
		// counts as a change to save.
		prefValues = pref.getAll();

		//registerOnSharedPreferenceChangeListener:注册一个回调,将被调用共享偏爱变化。
		//在共享首选项中修改键/值时调用的回调
		pref.registerOnSharedPreferenceChangeListener(this);
	}

	//更新窗口标题， 根对象 true
	public void updateTitle(String s, boolean addToList){
		//删除文件扩展名
		s = s.replace(".pref","");
		// Example: "field.pref" gives the title prefix plus " field". Any name containing "No
		// name" is shown as "(No name)", which onPrepareOptionsMenu detects.
		if ( s.indexOf("No name") != -1 ) {
			//替换为预定义的字符串
			s = "(No name)" ;
		}
		//设置sub title
		String ttl = getString(R.string.title_activity_pref) + " " + s;
		//setTitle:在窗口标题上设置标题
		setTitle(ttl);
		// Only onCreate appends. File operations pass false and overwrite the root title at index
		// 0, so sub-page titles above it are kept.
		if ( addToList ) {
			titleStack.add(ttl);
		}
		else {
			titleStack.set(0,ttl);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//子Activity返回时调用
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 2 && resultCode == RESULT_OK) {
			// A cancelled or empty result leaves the settings and title unchanged.
			if(data == null || !data.hasExtra("Filename")) { return; }
			String path = data.getStringExtra("Filename"); // 文件路径
			//加载文件设置
			boolean sucess = DeviceNameUtil.loadSettingsFile(this, path, false);

			//设置标题
			updateTitle(path, false);

			// The title and migration steps run even when loading fails. Only the toast text
			// differs.
			Toast.makeText(this, (sucess ? getString(R.string.load_settings_success) : getString(R.string.load_settings_failed)), Toast.LENGTH_LONG).show();

			// 迁移参数
			ReceiverSettings.migratePreferences(this);

			// 显示根设置
			showRootFragment();
		}
	}

	// 在点击子首选项时显示子首选项片段
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference subPref) {

		//执行片段初始化
		final Bundle args = subPref.getExtras();
		// The fragment class is named by the clicked preference and built through the
		// FragmentFactory. The preference's extras become its arguments.
		final Fragment fragment = getSupportFragmentManager()
				.getFragmentFactory().instantiate(getClassLoader(),subPref.getFragment());
		fragment.setArguments(args);
		fragment.setTargetFragment(caller, 0);

		//展开子设置
		FragmentManager mngr = getSupportFragmentManager();
		FragmentTransaction trn = mngr.beginTransaction();
		trn.replace(R.id.settings, fragment, null);
		//addToBackStack: 将此事务添加到后退堆栈。稍后popBackStack()时会回滚该堆栈。 参数，名称 -事务的名称。 可能为null。 如果寻址到相同的标识符，则必须使用此值。当保存实例状态时，此值将作为标记返回。 如果为非null ，则可以稍后使用popBackStack(String，int)弹出回到该事务。 值：返回此事务，以链接方式设置更多op。
		//addToBackStack(@Nullable String name)
		trn.addToBackStack(null);
		// Each sub-page adds one back stack entry and one titleStack entry. This keeps the two in
		// step for onBackPressed.
		trn.commit();

		//在展开子设置时, 设置标题
		setTitle(subPref.getTitle());
		titleStack.add(subPref.getTitle().toString());
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		//当首选项时调用的回调函数, 设置值已经改变
		boolean ret = false ;

		// 忽略包含CURRENT_PREF的属性
		if ( key.indexOf("PREF_") != -1 ){
			if( key.indexOf("CURRENT_PREF") != -1 ){ return; }
			if ( prefValues.containsKey(key) ) {
				ret = true;
			} else if(defaultValues.containsKey(key)){
				Object def = defaultValues.get(key);
				if (def instanceof Boolean) {
					boolean b = pref.getBoolean(key, false);
					if (!def.equals(b)) {
						ret = true;
					}
				}
				else if (def instanceof String){
					String s  = pref.getString(key, "");
					if (!def.equals(s)) {
						ret = true;
					}
				}
			}
			else {
				// A PREF_ key with neither a snapshot value nor a default always counts as a
				// change.
				ret = true ;
			}
		}
		if ( ret ) {
			settingsChanged = true;
		}
	}

	//=======================================================================
	//  fragment for general perference
	//=======================================================================
	public static class GeneralPrefFragment extends PreferenceFragmentCompat {

		/**
		 * 创建首选项
		 */
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

			// Binds the root page. Several summary providers take the XML summary text as their
			// starting text, while others start from an empty string.
			setPreferencesFromResource(R.xml.pref_general, rootKey);
			setHasOptionsMenu(true);

			// 显示摘要
			Preference pref1 = findPreference("PREF_POWER");
			pref1.setSummaryProvider( new PrefFragmentPower.SummaryProviderForParent("") ) ;

			pref1 = findPreference("PREF_BLUETOOTH") ;
			pref1.setSummaryProvider(new PrefFragmentBluetooth.SummaryProviderForParent(pref1.getSummary().toString()));

			pref1 = findPreference("PREF_NMEA") ;
			pref1.setSummaryProvider(new PrefFragmentNmea.SummaryProviderForParent(pref1.getSummary().toString()));

			// 在receiver type首选项中指定监听器
			Preference recvPref = findPreference("PREF_RECEIVER_TYPE");
			// The listener gets this fragment, so a receiver type change can be reflected on this
			// page.
			recvPref.setOnPreferenceChangeListener(new PrefChangeListener(this));

			pref1 = findPreference("PREF_APP_OPT");
			pref1.setSummaryProvider(new PrefFragmentAppOpt.SummaryProviderForParent( pref1.getSummary().toString()));

			pref1 = findPreference("PREF_PAGE_LOG") ;
			pref1.setSummaryProvider(new PrefFragmentLogging.SummaryProviderForParent(pref1.getSummary().toString()));

			pref1 = findPreference("PREF_PAGE_WIFI_EXT");
			pref1.setSummaryProvider(new PrefFragmentWifi.SummaryProviderForParent(pref1.getSummary().toString()));

			pref1 = findPreference("PREF_GNSS");       // 系统GNSS设置
			pref1.setSummaryProvider(new PrefFragmentNavBase.SummaryProviderForParent(pref1.getSummary().toString()));

			pref1 = findPreference("PREF_MESURE_RATE");
			pref1.setSummaryProvider( new UnitSummaryProvider(getString(R.string.pref_rate_summery), ""));

			EditTextPreference pref = (EditTextPreference) findPreference("PREF_UBX_CFG_MINELEV");
			pref.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_elv_summary), "°"));
			// The unit text is passed as the second argument: degrees here and dbHz below. The
			// measurement rate page gets none.
			ParcelUtils.applyEditorStyle21(pref);

			pref = (EditTextPreference) findPreference("PREF_UBX_CFG_CNOTHESH");
			pref.setSummaryProvider(new UnitSummaryProvider(getString(R.string.pref_sn_summary), "dbHz"));
			ParcelUtils.applyEditorStyle21(pref);

			pref1 = findPreference("PREF_PAGE_COG_SETTING");
			pref1.setSummaryProvider(new PrefFragmentDmp.SummaryProviderForParent(pref1.getSummary().toString()));

			pref1 = findPreference("PREF_MOVING_BASE");
			pref1.setSummaryProvider( new PrefFragmentMb.SummaryProviderForParent(""));

			pref1 = findPreference("PREF_NTRIP");
			pref1.setSummaryProvider( new PrefFragmentRtk.SummaryProviderForParent(""));

			pref1 = findPreference("PREF_LATLON_UNIT_P");
			pref1.setSummaryProvider( new PrefFragmentLatlonUnit.SummaryProviderForParent(""));

			// 测试模式
			pref1 = findPreference("PREF_PAGE_TEST_MODE");
			pref1.setSummaryProvider(new PrefFragmentTestmode.SummaryProviderForParent(pref1.getSummary().toString()));

			// 保存当前片段
			generalFragment = this;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			// setShowAsAction(0) keeps every item in the overflow menu. The order values list
			// save, update, load and reset in that order.
			menu.add(1, 1,   1000, R.string.save_to_file       ).setShowAsAction(0);
			menu.add(1, 4,    1001, R.string.update_exist_setting       ).setShowAsAction(0);
			menu.add(1, 2, 1002, R.string.load_from_file       ).setShowAsAction(0);
			menu.add(1, 3, 1003, R.string.reset_pref       ).setShowAsAction(0);
		}

		/**
		 * 绑定首选项时调用
		 */
		@Override
		public void onBindPreferences() {
			// Runs each time the preferences are bound, so the visibility rules are applied
			// whenever the root page is shown.
			SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
			updateVisibility(pref);
		}

		public void updateVisibility(SharedPreferences pref) {
			boolean enableForGps    = ReceiverSettings.isAdvancedReceiver(pref);
			boolean enableForDgPro1 = ReceiverSettings.isDgPro1RwFamily(pref);
			boolean isRzsD          = ReceiverSettings.isRzsDReceiver(pref);
			boolean isDrogger       = ReceiverSettings.isDroggerReceiver(pref);

			int surveyMode = ParcelUtils.getIntPref(pref, "PREF_NTRIP_CLIENT_HOST_TYPE", 0);
			// The survey case needs the host type to be 2, 21 or 22 and the receiver to be in the
			// DG-PRO1 RW family. The base case needs PREF_NTRIP_BASE and the same receiver family.
			boolean isSafeSurveyMode = ( (surveyMode==2) || (surveyMode==21) || (surveyMode==22) ) & enableForDgPro1;
			boolean isSafeBaseMode   = ParcelUtils.getBooleanPref(pref, "PREF_NTRIP_BASE", false) & enableForDgPro1 ;

			boolean isDgPro1 = ReceiverSettings.isDgPro1Family(pref) ;

			// Power and navigation groups show only for the DG-PRO1 family. The moving-base page
			// stays visible but is disabled on RZS.D and on non-advanced receivers.
			findPreference("PREF_POWER").setVisible(isDgPro1);
			findPreference("PREF_CAT_NAVI").setVisible(isDgPro1);

			findPreference("PREF_GRP_RTK").setVisible((enableForDgPro1 | isRzsD));
			findPreference("PREF_PAGE_WIFI_EXT").setVisible(enableForGps | isSafeSurveyMode );
			findPreference("PREF_MOVING_BASE").setEnabled(enableForGps & !isRzsD);
			findPreference("PREF_PAGE_COG_SETTING").setVisible( !isSafeBaseMode );
			findPreference("PREF_A-GNSS").setEnabled(isDrogger);
		}
	}
}

/*
 * Builds the settings screen for launching another installed app once connected. A worker thread
 * gathers and sorts the installed apps, then the UI thread fills a list preference whose entries
 * are app labels and whose values are package names, with a "no app" slot at index 0. Choosing a
 * real package enables the launch-delay setting, while "NONE" or an empty value disables it. A
 * nested summary provider reads the same stored keys and turns the saved package back into its
 * label, making a short description for a parent screen.
 */
package jp.garmerix.jaltetor.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import app.maps.util.ParcelUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.garmerix.jaltetor.madoca.R;
import jp.garmerix.library.pref.BasePreferenceSummary;
import jp.garmerix.library.pref.UnitSummaryProvider;

import app.config.ReceiverSettings;

public class PrefFragmentAppOpt
        extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {


    /**
     * Returns labels that line up with appPackageList for the same input array: index 0 is "NONE"
     * and the app at position k lands at k+1, so 3 apps give 4 entries. Returns null when context
     * is null, and the caller checks for that before touching the preference.
     */
    public static CharSequence[] appNameList(Context context, ApplicationInfo[] installedAppList) {


        if (context != null ) {
            PackageManager pm = context.getPackageManager();

            CharSequence[] appNames = new CharSequence[installedAppList.length + 1];
            int i = 0;
            appNames[i] = "NONE";
            for (ApplicationInfo a : installedAppList) {
                appNames[++i] = a.loadLabel(pm);
            }
            return appNames;
        }
        else {
            return null;

        }
    }

    /**
     * Values paired with appNameList: slot 0 is the empty string, so picking the "NONE" entry
     * stores "", which onPreferenceChange and the summary provider both treat as no app.
     */
    public static CharSequence[] appPackageList(ApplicationInfo[] installedAppList) {
        CharSequence[] appNames = new CharSequence[installedAppList.length+1];
        int i = 0;
        appNames[i] = "";
        for( ApplicationInfo a : installedAppList ){
            appNames[++i] = a.packageName;
        }

        return appNames;

    }



    /**
     * Queries PackageManager and loads a label for every package, which can take a while, so
     * loadApplist calls it off the UI thread.
     */
    public static ApplicationInfo[] applicationInfoList(final Context context) {
        PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> installedAppList = pm.getInstalledApplications(0);
        // Walks backwards so that removing index i does not shift the indexes still to be visited.
        for( int i=installedAppList.size()-1; i>=0; i-- ){          //リストから自身のアプリを削除する
            ApplicationInfo def = installedAppList.get(i);
            // This is a substring match, so any package whose name contains this prefix anywhere
            // is dropped.
            if( def.packageName.indexOf("jp.garmerix.jaltetor") >= 0 ){
               installedAppList.remove(i);
            }
            else if( def.packageName.equals(def.loadLabel(pm)) ){            //ラベルがパッケージ名と同じ場合にはリストから削除する
                installedAppList.remove(i);
            }
        }

        ApplicationInfo[] defaultIs = new ApplicationInfo[installedAppList.size()];
        for( int i=0; i <installedAppList.size(); i++ ){
            defaultIs[i] = installedAppList.get((i));
        }


        // Sorts by label, ignoring case; each comparison loads both labels again rather than
        // reusing them.
        Arrays.sort(defaultIs, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo obj1, ApplicationInfo obj2) {
                String str1 = obj1.loadLabel(pm).toString();
                String str2 = obj2.loadLabel(pm).toString();

                return str1.compareToIgnoreCase(str2);

            }
        });

        return defaultIs;

    }


    /**
     * Shows a progress dialog that cannot be cancelled and loads the list on a new thread. It then
     * updates the preference through a Handler made here on the calling UI thread. The success
     * path and each failure path end in a dismiss posted to that thread, so the dialog does not
     * stay up.
     */
    private void loadApplist(final ListPreference pref) {
        //アプリ起動のリストをロードする
        final Handler handler = new Handler();

        FragmentActivity ac = getActivity();

        LayoutInflater inflater = LayoutInflater.from(ac);
        View pb = inflater.inflate(R.layout.progress_dialog, null, false);
        AlertDialog.Builder bld = new AlertDialog.Builder(ac, 0);
        bld.setTitle("Loading app list...");
        AlertDialog dilg = bld.setView(pb).setCancelable(false).create();
        dilg.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getActivity() is read again on the worker thread; any exception thrown while
                    // building the list is caught below and only dismisses the dialog.
                    final ApplicationInfo[] installedAppList = applicationInfoList(getActivity());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CharSequence[] appNames = appNameList(getActivity(), installedAppList);

                                if (appNames != null) {
                                    pref.setEntries(appNames);
                                    pref.setEntryValues(appPackageList(installedAppList));

                                    // The summary is refreshed by hand because the entries were
                                    // just replaced. getEntry() maps the stored value to its label
                                    // in the new entries, and original stays "" when no entry
                                    // matches.
                                    String original = "";
                                    if( pref.getEntry() != null ){

                                        original = pref.getEntry().toString();

                                    }

                                    //サマリを直接設定するため一時的にサマリプロバイダを外す
                                    Preference.SummaryProvider holder = pref.getSummaryProvider();
                                    // androidx Preference.setSummary throws IllegalStateException
                                    // while a SummaryProvider is set, so the provider must be
                                    // taken off first and put back afterwards.
                                    pref.setSummaryProvider(null);
                                    pref.setSummary(original );
                                    pref.setSummaryProvider(holder);

                                }

                                dilg.dismiss();
                            }  catch( Exception e ){
                                try {
                                    dilg.dismiss();
                                } catch( Exception ex ){
                                }
                            }


                        }
                    });
                } catch( Exception e ){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dilg.dismiss();
                            } catch( Exception ex ){
                            }
                        }
                    });
                }

            }

        }).start();

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_app_opt, rootKey);

        PreferenceScreen screen = getPreferenceScreen();
        screen.setIconSpaceReserved(false);

        final ListPreference pref = (ListPreference)findPreference("PREF_START_AFTER_CONNECTED");

        // loadApplist only starts the load, so the listener and the first onPreferenceChange call
        // below run before the entries arrive; they need only the stored value.
        loadApplist(pref);
        pref.setOnPreferenceChangeListener(this);


        Object value = pref.getValue();
        // Called once by hand so the delay field's enabled state matches the stored choice when
        // the screen opens; a null value becomes "" there.
        onPreferenceChange(pref, value);

        EditTextPreference edit = (EditTextPreference)findPreference("PREF_APP_LAUNCH_DELAY");
        edit.setSummaryProvider(new UnitSummaryProvider(pref.getContext().getString(R.string.pref_app_lunch_delay_summary), "sec"));
        ParcelUtils.applyEditorStyle21(edit);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isBluetooth = ReceiverSettings.isAdvancedReceiver( sp );
        boolean isNma = ReceiverSettings.isDgPro1Family( sp );
        // Enabled only when the stored settings make isDgPro1Family true and isAdvancedReceiver
        // false.
        findPreference("PREF_NMEA_ON_AFTER_CONNECT").setEnabled( !(isBluetooth) && (isNma));

    }



    /**
     * Always returns true, so every new value is saved; the only side effect is enabling or
     * disabling the delay field.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {

        if( o == null ){
            o = "";
        }

        String selectedApp = (String)o;

        boolean visible = true;

        // "NONE" is the label at index 0 and "" is its stored value; both mean that no app is
        // chosen.
        if( selectedApp.equals("NONE") ){
            visible = false;
        }
        else if( selectedApp.equals("") ){
            visible = false;
        }


        Preference pref = findPreference("PREF_APP_LAUNCH_DELAY");
        pref.setEnabled( visible );

        return true;
    }

    /**
     * Builds its text from stored preferences rather than from the preference it is attached to,
     * so it can sit on a parent screen entry.
     */
    public static class SummaryProviderForParent extends BasePreferenceSummary{

        public SummaryProviderForParent( String defaultText ){
            super(defaultText );
        }

        @Override
        public CharSequence provideSummary(Preference pref) {
            android.content.Context appContext = pref.getContext();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
            String value = "";
            if (getBooleanValue(appContext, "PREF_START_ON_BOOT", false)) {
                value += "boot start ";
            }


            // Example: with boot start on, a package whose label is "Foo", delay "5" and the NMEA
            // option off, the text is "boot start app:Foo delay:5sec", shown on the line below the
            // default text when that text is not empty.
            String application = ParcelUtils.getStringPref(sp, "PREF_START_AFTER_CONNECTED", "NONE");
            try {
                if (application.equals("NONE") || application.equals("")) {
                    value += "app:<None> ";
                } else {
                    PackageManager pm = pref.getContext().getPackageManager();
                    // getApplicationInfo throws NameNotFoundException when the saved package is
                    // not installed, and the catch below then reports no app.
                    ApplicationInfo appInfo = pm.getApplicationInfo(application, 0);
                    String appName = appInfo.loadLabel(pm).toString();

                    value += "app:" + appName + " ";

                    // The delay is shown only when an app is chosen, because it is added inside
                    // this branch.
                    String delay = ParcelUtils.getStringPref(sp, "PREF_APP_LAUNCH_DELAY", "0");

                    value += "delay:" + delay + "sec ";
                }
            } catch (Exception e) {
                value += "app:<None> ";

            }

            if( getBooleanValue(appContext, "PREF_NMEA_ON_AFTER_CONNECT", false ) ){
                value += "\n";

                value += appContext.getString(R.string.pref_nmea_on_after_connect_title);
            }

            // Each part ends with a space, so trimming removes the one left after the last part.
            value = value.trim();

            if (m_defaultText.equals("")){
                return  value;
            }

            return  m_defaultText + "\n" + value;


        }
    }
}

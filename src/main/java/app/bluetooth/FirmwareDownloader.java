/*
 * Builds firmware download paths from stored preferences and opens an HTTPS GET to the configured
 * server, publishing progress and errors through a shared LiveData that holds one reused status
 * object. The constructor reads the preferences once, firmwarePath picks a path for a numeric
 * line, and downloadFirmware joins server and path and returns an open connection or null.
 */
package app.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.MutableLiveData;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.maps.util.ParcelUtils;

public final class FirmwareDownloader
{
	public static final MutableLiveData<DownloadStatus> appState = new MutableLiveData<>();
	public String pathPrefix = "";
	public String targetFolder = "";
	public final DownloadStatus status= new DownloadStatus();
	public String lastPath="";
	/** the firmware server (setting PREF_FIRMWARE_URL, default the code's server) */
	public String server;

	/**
	 * Writes two running 8-bit sums of bytes 0 to pos-1 into pos and pos+1, so the array needs at
	 * least pos+2 bytes; e.g. bytes 1, 2 give 3 then 4.
	 */
	public static void addChecksum(byte[] image_data,int pos)
	{
		int fl = 0;
		int bl = 0;

		for(int i = 0; i < pos; i++){
			fl += image_data[i] & 0xff;
			fl &= 0xff;
			bl += fl;
			bl &= 0xff;
		}
		image_data[pos] = (byte)fl;
		image_data[pos + 1] = (byte)bl;

	}

	public FirmwareDownloader(Context context)
	{
		final SharedPreferences xpref = PreferenceManager.getDefaultSharedPreferences(context);
		targetFolder = ParcelUtils.getStringPref(xpref, "FIRM_UPDATE_TARGET", "Latest version");
		boolean bBleUi = ParcelUtils.getBooleanPref(xpref,"FACTORY_BLE_FWUPDATE_MODE", false);
		server = ParcelUtils.getStringPref(xpref, "PREF_FIRMWARE_URL", "https://www.firmware.example");
		pathPrefix = bBleUi ? "ble/":"";
		// The default choice maps to the base folder, and any other value becomes a subfolder,
		// e.g. v2 becomes v2/.
		if(targetFolder.equals("Latest version")){
			targetFolder ="";
		}
		else{
			targetFolder += "/";
		}
	}

	public final String firmwarePath(final int line)
	{
		if(line == 1){
			return "/droggerGps/firmwareUpdate/"+targetFolder+"dgpro1rwe_1_firmware.exe";
		}
		String pp = pathPrefix;
		if(line == 2){
			return "/droggerGps/firmwareUpdate/"+targetFolder+pp+"dgpro1rwe_2_firmware.exe";
		}
		else if(line == 3){
			return "/droggerGps/firmwareUpdate/"+targetFolder+pp+"dgpro1rws_3_firmware.exe";
		}
		else if(line == 4){
			return "/droggerGps/firmwareUpdate/"+targetFolder+pp+"dgpro1rws_4_firmware.exe";
		}
		if(line == 6){
			return "/droggerGps/firmwareUpdate/Mosaic/"+targetFolder+pp+"firmware.exe";
		}
		else if(line == 5){
			return "/droggerGps/firmwareUpdate/dgpro1s/" +targetFolder+"firmware.exe";
		}else if(line ==10){
			return "/droggerGps/firmwareUpdate/" +targetFolder+"vrsc_firmware.exe";
		}
		return "/droggerGps/firmwareUpdate/";
	}

	public final HttpsURLConnection downloadFirmware(int line)
	{
		HttpsURLConnection urlConnection = null;
		try{
			// Posts 200 before connecting and 201 once connected; any failure posts -2 with a
			// message and returns null. The same status instance is posted each time, so observers
			// read whatever fields it holds when the value is delivered.
			status.code = 200;
			appState.postValue(status);
			final URL url = new URL(server + firmwarePath(line));
			urlConnection = (HttpsURLConnection)url.openConnection();
			urlConnection.setConnectTimeout(1500);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			status.code = 201;
			appState.postValue(status);
		}
		catch(final IOException e){
			status.code = -2;
			status.message = "I/O error"+e.getMessage();
			appState.postValue(status);
			if(urlConnection != null){
				urlConnection.disconnect();
				urlConnection = null;
			}
			String msg = e.getMessage();
		}
		catch(final Exception e){
			status.code = -2;
			status.message = e.getMessage();
			appState.postValue(status);
			String msg = e.getMessage();
			if(urlConnection != null){
				urlConnection.disconnect();
				urlConnection = null;
			}
		}

		return urlConnection;
	}
}

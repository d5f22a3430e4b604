package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

public final class GattManager
{

	public Context context = null;
	public boolean closed = false;
	public BluetoothGatt gatt = null;
	public BluetoothAdapter adapter = null;
	public GattCallback callback = null;
	public Handler handler = null;
	public int state = 0;
	public String address = null;


	/**
	 * Marks closed and clears the buffer when a gatt was closed here or the state is below DISCOVERED.
	 * Closing the gatt unregisters the callback, so its disconnect cleanup cannot be relied on.
	 */
	public void close()
	{
		Log.d("BLE ","Call Close");
		BluetoothGatt g = gatt;
		if(g != null){
			g.disconnect();
		}
		BluetoothGatt g1 = gatt;
		if(g1 != null) {
			g1.close();
		}
		if(g1 != null || state<STATE_DISCOVERED) {
			closed = true;
			if(callback != null){
				callback.resetBuffer();
			}
			gatt = null;
			setState(STATE_DISCONNECTED);
		}
	}

	/**
	 * Ignored while already connecting. Returns false only when there is no adapter.
	 */
	public boolean connect()
	{
		if(state != STATE_CONNECTING) {
			closed = false;
			if(adapter == null){
				return false;
			}
			adapter.cancelDiscovery();
			BluetoothDevice d = adapter.getRemoteDevice(address);
			setState(STATE_CONNECTING);
			// autoConnect is false, so this makes a direct LE connection attempt.
			gatt = d.connectGatt(context, false, callback,BluetoothDevice.TRANSPORT_LE);
		}
		return true;
	}

	final static public int STATE_CONNECTING=1;
	final static public int STATE_CONNECTED=3; // mtu aquired
	final static public int STATE_RECONNECTING=4;
	final static public int STATE_DISCONNECTED=5;
	final static public int STATE_DISCOVERED=7;

	public void setState(int s)
	{
		state = s;
		Log.d("BLE ", String.format("set Status = %d", state));
	}

}

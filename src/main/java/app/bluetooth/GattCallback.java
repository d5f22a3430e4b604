/*
 * Drives the BLE connection sequence and collects incoming notification data. After connecting it
 * waits a second and discovers services, then requests the MTU, looks up the write and read
 * characteristics and enables notifications on them one descriptor write at a time. The MTU reply
 * sets the chunk size and marks the manager connected. Notification bytes are appended to a fixed
 * buffer guarded by bufferLock, which BleInputStream drains through the same readPos, writePos and
 * availableBytes fields. A disconnect either reconnects or marks the shared GattManager closed.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.Semaphore;


public final class GattCallback extends BluetoothGattCallback
{
	public final GattManager manager;
	public BluetoothGattCharacteristic readCharacteristic = null;
	public BluetoothGattCharacteristic writeCharacteristic = null;
	public int mtuPayloadSize = 517; // requested MTU; replaced by the payload size (mtu-5) once the MTU is changed
	public int writePos = 0;

	/**
	 * Receive buffer of 10240 bytes; writes append at writePos and reads consume from readPos,
	 * both under bufferLock.
	 */
	public final  byte[] buffer = new byte[1024*10];
	public final Semaphore bufferLock = new Semaphore(1);

	public GattCallback(GattManager m)
	{
		super();
		manager = m;
	}

	public static void enableNotifications(final BluetoothGatt gatt, final BluetoothGattCharacteristic c)
	{
		final int prop = c.getProperties();
		// A characteristic with both notify and indicate issues two descriptor writes, and the
		// second one enables indications.
		if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			gatt.setCharacteristicNotification(c, true);
			BluetoothGattDescriptor d = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(d);
		}
		if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
			gatt.setCharacteristicNotification(c, true);
			BluetoothGattDescriptor d = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			gatt.writeDescriptor(d);
		}
		// 書き込み型の確定
		if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
			c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		// Write-without-response wins when both write properties are present, because it is set
		// last.
		if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
			c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
	}

	public int availableBytes = 0;
	public int readPos = 0;
	/**
	 * Discards any unread data; called on connection, on disconnect and from GattManager.close.
	 */
	public void resetBuffer()
	{
		final Semaphore lock = bufferLock;
		try {
			lock.acquire();
			readPos = writePos=0;
			availableBytes = 0;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		lock.release();
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		super.onCharacteristicChanged(gatt, characteristic);
		final byte[] rb = characteristic.getValue();

		final Semaphore lock = bufferLock;
		final byte[] buff = buffer;
		try {
			lock.acquire();

			// A chunk that does not fit after writePos rewinds both positions and drops unread
			// bytes; e.g. writePos 10200 with 100 new bytes exceeds 10240, so the chunk is written
			// from 0.
			if(writePos+rb.length > buff.length){
				readPos = writePos=0;
			}
			int writeLen = rb.length;
			// An empty notification leaves the positions and the count untouched.
			if(writeLen>0){
				System.arraycopy(rb,0, buff,writePos, writeLen);
				writePos += writeLen;
				availableBytes = writePos - readPos;
				if(writePos == 0) {
					String a = String.format("sned %d/%d f=%02X e=%02X", 0, writeLen,
							buff[writePos - writeLen], buff[writePos - 1]);
				}
				else {
					String a = String.format("sned %d/%d f=%02X f1=%02X f2=%02X e=%02X be0=%02X be1=%02X be2=%02X",
							0, writeLen, buff[writePos - writeLen], buff[writePos - writeLen + 1], buff[writePos - writeLen + 2],
							buff[writePos - 1], buff[writePos - 2], buff[writePos - 3], buff[writePos - 4]);
				}
			}
		} catch (Exception e) {
			String a = e.getMessage();
		}

		lock.release();
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
	{
		super.onDescriptorWrite(gatt, descriptor, status);
		// Enables read notifications only after the write characteristic's descriptor write
		// completes, since Android runs one GATT operation at a time.
		if(descriptor.getCharacteristic() == writeCharacteristic && readCharacteristic != null && !manager.closed){
			enableNotifications(gatt, readCharacteristic);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		super.onCharacteristicRead(gatt, characteristic, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		super.onCharacteristicWrite(gatt, characteristic, status);
		String u = characteristic.getUuid().toString();
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		super.onConnectionStateChange(gatt, status, newState);
		if(newState == BluetoothGatt.STATE_CONNECTED){
			resetBuffer();
			// Service discovery is posted with a one second delay, and only while the manager is
			// still connecting and not closed.
			if(manager.state == GattManager.STATE_CONNECTING && !manager.closed){
				Runnable task = () -> gatt.discoverServices();
				manager.handler.postDelayed(task, 1000);
			}
		}
		else if(newState == BluetoothGatt.STATE_DISCONNECTED){
			if(status == 133){
				// connection failed with status 133: connect again
				manager.state = GattManager.STATE_RECONNECTING;
				manager.connect();
			}
			else{
				// Clearing gatt and setting closed make the streams report Not connected or end of
				// stream.
				final GattManager m = manager;
				m.closed = true;
				if(m.callback != null){
					m.callback.resetBuffer();
				}
				m.gatt = null;
				m.setState(GattManager.STATE_DISCONNECTED);
			}
		}
	}

	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
	{
		super.onMtuChanged(gatt, mtu, status);
		if(status == BluetoothGatt.GATT_SUCCESS){
			// Five bytes are kept back from the MTU for each write's payload, e.g. MTU 517 gives
			// 512-byte chunks.
			mtuPayloadSize = (mtu-5);
			manager.setState(GattManager.STATE_CONNECTED);
		}
		Log.d("BLE MTU", String.format(" Changed status=%d mtu=%d ", status, mtu));
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status)
	{
		super.onServicesDiscovered(gatt, status);
		final GattManager m = manager;
		if(status == BluetoothGatt.GATT_SUCCESS){
			UUID serlvce = UUID.fromString("0baba001-0000-1000-8000-00805f9b34fb");
			BluetoothGattService s = gatt.getService(serlvce);
			if(s != null) {
				m.setState(GattManager.STATE_DISCOVERED);
				if(m.closed){
					return;
				}
				// The two 500 ms sleeps separate the MTU request from the descriptor writes that
				// follow.
				try{
					Thread.sleep(500,0);
				}
				catch (InterruptedException e){
				}
				m.gatt.requestMtu(mtuPayloadSize);

				try{
					Thread.sleep(500,0);
				}
				catch (InterruptedException e){
				}

				boolean descriptorPending = false;
				if(writeCharacteristic == null) {
					UUID charactaristic3 = UUID.fromString("0baba003-0000-1000-8000-00805f9b34fb");
					writeCharacteristic = s.getCharacteristic(charactaristic3);
					if (writeCharacteristic != null) {
						enableNotifications(gatt, writeCharacteristic);
						// Set when a descriptor write was issued for the write characteristic, so
						// read notifications wait for onDescriptorWrite.
						descriptorPending = (writeCharacteristic.getProperties()
								& (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) > 0;
						if(m.closed){
							return;
						}
					}
				}

				if(readCharacteristic == null) {
					UUID charactaristic2 = UUID.fromString("0baba002-0000-1000-8000-00805f9b34fb");
					readCharacteristic = s.getCharacteristic(charactaristic2);
					if (readCharacteristic != null && !descriptorPending) {
						// otherwise enabled from onDescriptorWrite once the first write completes
						enableNotifications(gatt, readCharacteristic);
					}
				}

				// Finding both characteristics ends setup; a failed discovery, a missing service
				// or a missing characteristic falls through to close.
				if(writeCharacteristic!=null && readCharacteristic!=null) {
					return;
				}
			}
		}
		m.close();
	}
}

/*
 * Sends bytes to the BLE device by writing them to the write characteristic in chunks no larger
 * than the negotiated payload size. It holds the GattCallback monitor so that chunks from
 * concurrent callers do not interleave.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;

public final class BleOutputStream extends OutputStream
{
	public GattManager manager= null;
	public byte[] singleByte;

	@Override
	public void write(byte[] buffer, int pos, int len) throws IOException
	{
		final BluetoothGatt gatt = manager.gatt;
		if(gatt == null){
			throw new IOException("Not connected");
		}
		if(gatt != null) {
			final GattCallback g = manager.callback;
			synchronized(g) {
				int p = 0;
				int leng = len;
				// Stops early without error if the connection is closed partway through a write.
				while (p < len && !g.manager.closed) {

					// Each chunk is at most the payload size; e.g. len 1100 with a payload of 512
					// sends 512, 512, then 76.
					int mtuPayloadSize = Math.min(g.mtuPayloadSize, leng);
					final byte[] writeData = new byte[mtuPayloadSize];
					System.arraycopy(buffer,pos + p,writeData,0, mtuPayloadSize);

					int r = 0;
					// From API 33 the call returns a status where 0 is success; older versions
					// return a boolean, and a false result is mapped to -1.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						r = gatt.writeCharacteristic(g.writeCharacteristic, writeData, g.writeCharacteristic.getWriteType());
					}
					else {
						g.writeCharacteristic.setValue(writeData);
						if (!gatt.writeCharacteristic(g.writeCharacteristic)) {
							r = -1;
						}
					}
					if(r!=0){
						throw new IOException("writeCharacteristic error");
					}
					p += mtuPayloadSize;
					leng -= mtuPayloadSize;
					try {
						Thread.sleep(10, 0);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Writes a single byte to this stream. Implements the {@code write} method
	 * of OutputStream.
	 *
	 * @param oneByte The byte to be written.
	 * @throws IOException If an error occurs while writing to this stream.
	 */
	@Override
	public void write(int oneByte) throws IOException {
		// singleByte must be allocated by the owner with at least one element before this is
		// called.
		singleByte[0] = (byte) oneByte;
		write(singleByte, 0, 1);
	}


	@Override
	public void write(byte[] buffer) throws IOException
	{
		write(buffer, 0,  buffer.length );
	}

	@Override
	public void close() { manager.close(); }

	@Override
	public void flush() throws IOException
	{
		if(manager.gatt == null){
			throw new IOException("Not connected");
		}
	}

}

/*
 * Exposes bytes received over a BLE connection as a blocking InputStream, draining the receive
 * buffer that GattCallback fills from notifications under its semaphore; reads and close go
 * through the shared GattManager.
 */
package app.bluetooth;

import java.io.IOException;
import java.io.InputStream;

public final class BleInputStream extends InputStream
{
	public GattManager manager;
	public byte[] singleByte;

	@Override
	public int read(byte[] buffer,int offset,int maxSize) throws IOException
	{
		final GattManager gattManager=manager;
		if(gattManager.gatt == null){
			throw new IOException("Not connected");
		}
		int result = -1;
		final GattCallback g = gattManager.callback;
		while(true){
			if(g.manager.closed){
				return -1;
			}
			// Polls with short sleeps until data arrives or the manager is closed, so a caller
			// blocks rather than getting 0.
			while(g.availableBytes<=0 && !g.manager.closed){
				try{
					Thread.sleep(0,100);
				}
				catch (InterruptedException e){
				}
			}
			if(g.manager.closed){
				return -1;
			}

			try {
				g.bufferLock.acquire();
				result = Math.min(maxSize, g.availableBytes);
				if(result<=0){
					break;
				}
				System.arraycopy(g.buffer,g.readPos, buffer,offset, result);
				g.readPos += result;
				// When everything is consumed, both positions rewind to 0; e.g. readPos 100,
				// writePos 300 and maxSize 500 copy 200 bytes and then reset both.
				if(g.readPos == g.writePos){
					g.writePos=g.readPos=0;
				}
				g.availableBytes = g.writePos-g.readPos;
				break;
			} catch (Exception e) {
				String a = e.getMessage();
			}
		}
		g.bufferLock.release();
		return result;
	}


	@Override
	public int read() throws IOException
	{
		if(read(singleByte,0, 1)==-1){
			return -1;
		}
		return singleByte[0] & 0xff;
	}

	@Override
	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int available() { return manager.callback.availableBytes; }

	@Override
	public void close() { manager.close();	}

	@Override
	public synchronized void reset()
	{
		manager.callback.resetBuffer();
	}


}

package app.bluetooth;

import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

/**
 * liveData starts null. bundle is created with the holder, and its reference never changes.
 */
public final class StateHolder
{
	public MutableLiveData liveData = null;
	public final Bundle bundle = new Bundle();
}

package app.bluetooth;

import android.os.Bundle;

import androidx.lifecycle.a0_2;

/**
 * state starts null. bundle is created with the holder, and its reference never changes.
 */
public final class StateHolder
{
	public a0_2 state = null;
	public final Bundle bundle = new Bundle();
}

/*
 * Returns the Random held in a ThreadStorage, checked non-null with
 * DeviceNameUtil.checkNotNullValue before the cast.
 */
package app.random;

import checks.DeviceNameUtil;

import java.util.Random;

import threading.ThreadStorage;

public final class RandomStorage extends RandomBase {

    public final ThreadStorage storage = new ThreadStorage(1);

    @Override
    public final Random getRandom() {
        Object o = storage.get();
        DeviceNameUtil.checkNotNullValue("implStorage.get()", o);
        return (Random) o;
    }
}

package app.random;

import modern.ModernRandom;

import platform.SdkInfo;

/**
 * A null SdkInfo.version selects ModernRandom, the same as level 34 or higher.
 */
public abstract class RandomProvider {

    public static final DefaultRandom helper = new DefaultRandom();

    // Below API level 34 a thread-local java.util.Random is used.
    public static final RandomBase impl = (SdkInfo.version != null && SdkInfo.version.intValue() < 34) ? new RandomStorage() : new ModernRandom();

}

/*
 * Lazily created process-wide holder for an AppStorage config, with a shared DEFAULT_CONFIG built
 * from zero and false values.
 */
package app.connection;

public final class ConfigHolder {
    public static ConfigHolder instance;
    public static final AppStorage DEFAULT_CONFIG = new AppStorage(0, false, false, 0, 0);
    public AppStorage config;

    public ConfigHolder() {

    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ConfigHolder getInstance() {
        if (instance == null) {
            instance = new ConfigHolder();
        }
        return instance;
    }
}

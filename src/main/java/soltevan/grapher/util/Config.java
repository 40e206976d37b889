/*
 * Holds one shared instance that stores, under a boolean preference key in the current user's
 * preference node for this package, whether the last run succeeded.
 */
package soltevan.grapher.util;

import java.util.prefs.Preferences;

public class Config {
    private static final Config instance = new Config();

    private final Preferences preferences = Preferences.userNodeForPackage(Config.class);

    public static Config getInstance() {
        return instance;
    }

    public void setLastRunSuccessful(boolean successful) {
        preferences.putBoolean("lastRunSuccessful", successful);
    }
}

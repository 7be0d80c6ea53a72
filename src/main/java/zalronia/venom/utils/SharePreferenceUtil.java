/*
 * Thin string put and get over the application's shared preferences.
 */
package zalronia.venom.utils;

import android.content.SharedPreferences;

import zalronia.venom.VenomApplication;

/**
 * String values in the application's default preferences (those of VenomApplication.getDefaultSharedPfs).
 */
public class SharePreferenceUtil {

    /**
     * Looked up on every call rather than cached.
     */
    private static SharedPreferences preferences() {
        return ((VenomApplication) VenomApplication.getApplication()).getDefaultSharedPfs();
    }

    public static void put(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so getString sees
        // the new value immediately.
        preferences().edit().putString(key, value).apply();
    }

    /**
     * @return the stored value, or "" when the key is absent
     */
    public static String getString(String key) {
        // A stored empty string and a missing key read the same.
        return preferences().getString(key, "");
    }
}

/*
 * Keeps one process-wide wrapper around the private preferences file named "preferences" and reads
 * or writes boolean flags in it. init must run before getBoolean or putBoolean, which use the
 * field it sets; an absent key reads as false.
 */
package ru.sysazo.lp;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    private static PreferenceHelper instance;

    private SharedPreferences preferences;

    public static PreferenceHelper getInstance() {
        if (instance == null) instance = new PreferenceHelper();
        return instance;
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}

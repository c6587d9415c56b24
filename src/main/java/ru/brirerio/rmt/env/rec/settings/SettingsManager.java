/*
 * Process-wide wrapper over the default SharedPreferences. getInstance keeps one instance bound to
 * the application context, and every getter and setter fetches the preferences anew and reads or
 * writes one key.
 */
package ru.brirerio.rmt.env.rec.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * App settings in the default SharedPreferences (the file the preference screens write).
 */
public class SettingsManager {

    private static SettingsManager instance;

    private final Context _context;

    private SettingsManager(Context context) {
        _context = context;
    }

    public static synchronized SettingsManager getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application context (e.g. a new test) gets a new manager
        if (instance == null || instance._context != app)
            instance = new SettingsManager(app);
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(_context);
    }

    public String GetString(String key, String def) {
        return prefs().getString(key, def);
    }

    public boolean GetBool(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public int GetInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    /**
     * apply writes to disk asynchronously; the new value is visible to the getters at once, but it
     * may be lost if the process dies before the write.
     */
    public void SetString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void SetBool(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void SetInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}

package ru.brirerio.rmt.env.log;

import android.util.Log;

/**
 * Debug log of the app, one fixed tag.
 */
public class Loger {

    private static final String TAG = "RMT_ENV";

    public static void ToLogDebug(String msg) {
        Log.d(TAG, msg);
    }
}

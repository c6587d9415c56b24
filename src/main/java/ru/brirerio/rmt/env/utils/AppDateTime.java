package ru.brirerio.rmt.env.utils;

import java.util.Locale;

/**
 * Time formatting for the UI (the date helpers live in com.brirerio.auxiliary.utils.AppDateTime).
 */
public class AppDateTime {

    /**
     * Seconds as "mm:ss"; minutes are not wrapped into hours (3725 gives "62:05").
     */
    public static String formatDurationToMin(int seconds) {
        if (seconds < 0)
            seconds = 0;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

// Stand-in for the maker's helper library (not served by any registry): date and time helpers.
package com.brirerio.auxiliary.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppDateTime
{
    /** Current time in seconds. */
    public static long GetUnixTime()
    {
        return System.currentTimeMillis() / 1000L;
    }

    /** Date and time in the device's own formats. */
    public static String parseMsDateToUserFreendly(Context context, long ms)
    {
        Date date = new Date(ms);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    /** Day folder name ("yyyy-MM-dd") for a time in seconds. */
    public static String GetDirNameByUnixTime(long seconds)
    {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000L));
    }
}

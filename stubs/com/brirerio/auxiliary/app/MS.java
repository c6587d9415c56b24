// Stand-in for the maker's helper library (not served by any registry): the sign-in check.
// It answers "not signed in" unless a test's own call to setAutorizForTest sets it.
package com.brirerio.auxiliary.app;

import android.content.Context;

public class MS
{
    private static boolean autoriz = false;

    public static boolean IsAutoriz(Context context)
    {
        return autoriz;
    }

    /** For tests only. */
    public static void setAutorizForTest(boolean value)
    {
        autoriz = value;
    }
}

// Stand-in for the maker's helper library (not served by any registry): local info about plug-ins.
package com.brirerio.auxiliary.mplugs;

import android.content.Context;

public class ManagerPlugins
{
    private final Context context;

    public ManagerPlugins(Context context)
    {
        this.context = context;
    }

    /** Info stored in the "auxiliary_plugs" preferences under "market_" + type; null when absent. */
    public PlugItemStorage GetLocalPlugInfo(int type)
    {
        String market = context.getSharedPreferences("auxiliary_plugs", Context.MODE_PRIVATE)
                .getString("market_" + type, null);
        return market == null ? null : new PlugItemStorage(market);
    }
}

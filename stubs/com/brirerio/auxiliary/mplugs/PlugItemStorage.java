// Stand-in for the maker's helper library (not served by any registry): stored info about a plug-in.
package com.brirerio.auxiliary.mplugs;

public class PlugItemStorage
{
    private final String market;

    PlugItemStorage(String market)
    {
        this.market = market;
    }

    /** Store link (package) of the plug-in. */
    public String getMarket()
    {
        return market;
    }
}

// Stand-in for the maker's helper library (not served by any registry): plug-in configure states.
package com.brirerio.auxiliary.mplugs;

public class PlugUtils
{
    public enum PlugStatusConfigure
    {
        NotRun, NotUploadModule, ReadyConfig;

        /** The stored number of a state. */
        public static int getIntStatus(PlugStatusConfigure status)
        {
            return status.ordinal();
        }
    }
}

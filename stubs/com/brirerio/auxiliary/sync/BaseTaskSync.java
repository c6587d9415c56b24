// Stand-in for the maker's helper library (not served by any registry): a queued sync task.
package com.brirerio.auxiliary.sync;

public class BaseTaskSync
{
    private final String idRecord;
    private final String tagPlugin;

    public BaseTaskSync(String idRecord, String tagPlugin)
    {
        this.idRecord = idRecord;
        this.tagPlugin = tagPlugin;
    }

    public String getIdRecord()
    {
        return idRecord;
    }

    public String getTagPlugin()
    {
        return tagPlugin;
    }
}

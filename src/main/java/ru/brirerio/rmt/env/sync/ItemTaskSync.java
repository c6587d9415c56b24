package ru.brirerio.rmt.env.sync;

import com.brirerio.auxiliary.sync.BaseTaskSync;

// The sync task being processed
public class ItemTaskSync {

    private final String _idRecord;
    private final String _tagPlugin;

    public ItemTaskSync(BaseTaskSync task) {
        _idRecord = task.getIdRecord();
        _tagPlugin = task.getTagPlugin();
    }

    public String getIdRecord() {
        return _idRecord;
    }

    public String getTagPlugin() {
        return _tagPlugin;
    }
}

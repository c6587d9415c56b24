/*
 * Carries a task through sync events, keeping only its record id, which listeners use to match
 * results.
 */
package ru.brirerio.rmt.env.sync;

import com.brirerio.auxiliary.sync.BaseTaskSync;

// The sync task being processed
public class ItemTaskSync {

    private final String _idRecord;

    public ItemTaskSync(BaseTaskSync task) {
        _idRecord = task.getIdRecord();
    }

    public String getIdRecord() {
        return _idRecord;
    }
}

package ru.brirerio.rmt.env.rec.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.brirerio.auxiliary.sync.BaseTaskSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Persistent sync queue: one task per record id, kept in its own SharedPreferences file
 * (key = record id, value = plug-in tag).
 */
public class StorageSyncTask {

    private static final String NAME_PREFS = "sync_tasks";

    private final SharedPreferences _prefs;

    public StorageSyncTask(Context context) {
        _prefs = context.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
    }

    // All queued tasks; empty when there are none
    public List<BaseTaskSync> GetTasks() {
        List<BaseTaskSync> tasks = new ArrayList<>();
        for (Map.Entry<String, ?> entry : _prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                tasks.add(new BaseTaskSync(entry.getKey(), (String) entry.getValue()));
            }
        }
        return tasks;
    }

    // The task of a record, or null when it is not queued
    public BaseTaskSync GetTask(String idRecord) {
        String tag = _prefs.getString(idRecord, null);
        if (tag == null) {
            return null;
        }
        return new BaseTaskSync(idRecord, tag);
    }

    // Removes the task of a record; false when it was not queued
    public boolean DelTask(String idRecord) {
        if (!_prefs.contains(idRecord)) {
            return false;
        }
        return _prefs.edit().remove(idRecord).commit();
    }

    // Adds a task, replacing any task of the same record
    public boolean AddTask(BaseTaskSync task) {
        return _prefs.edit().putString(task.getIdRecord(), task.getTagPlugin()).commit();
    }
}

/*
 * Runs one sync task. Create queues the task in StorageSyncTask, resolves its plug-in by tag
 * through StoragePlugs and its record from the database. It then starts and binds the plug-in
 * service and uploads the record's file once the connection reports CONNECTED. Outcomes go out as
 * SYNCING, END_SYNC or SYNC_ERROR events carrying the record id. Only success or a missing record
 * removes the task from the queue.
 */
package ru.brirerio.rmt.env.sync;

import android.content.Context;
import android.os.RemoteException;

import com.brirerio.auxiliary.sync.BaseTaskSync;
import com.brirerio.auxiliary.utils.AppDateTime;

import java.util.HashMap;

import ru.brirerio.rmt.env.app.AppEvents;
import ru.brirerio.rmt.env.app.EventManager;
import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.db.StorageRecords;
import ru.brirerio.rmt.env.db.TblRecords;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.plugs.PlugItem;
import ru.brirerio.rmt.env.rec.record.OperationRecords;
import ru.brirerio.rmt.env.rec.storage.StoragePlugs;
import ru.brirerio.rmt.env.rec.storage.StorageSyncTask;
import ru.brirerio.rmt.env.utils.Utils;
import ru.mb.plug.USyncPluginConnect;

/**
 * Syncs one queued record through its plug-in. The task stays queued until the upload and the
 * record update succeed, or is dropped when its record is gone; progress goes out as sync events.
 */
public class TaskSync {

    private final Context _context;

    public TaskSync(Context context) {
        _context = context;
    }

    public void Create(BaseTaskSync task) {
        final ItemTaskSync item = new ItemTaskSync(task);
        final String tag = task.getTagPlugin();

        // Queued first so the task survives any failure below; a task already queued for this
        // record is replaced.
        new StorageSyncTask(_context).AddTask(task);
        sendEvent(item, AppEvents.TypeEventsSync.SYNCING, "");

        PlugItem pi = new StoragePlugs(_context).GetPluginForTag(tag);
        // A missing plug-in reports the error but leaves the task queued.
        if (pi == null) {
            sendEvent(item, AppEvents.TypeEventsSync.SYNC_ERROR, "plug-in not found: " + tag);
            return;
        }

        StorageRecords storageRecords = new StorageRecords(_context, Utils.ModeWorkStorage.OnlyRead);
        ItemRecord rec = null;
        if (storageRecords.IntWork()) {
            rec = storageRecords.GetTableRecords().GetRecordFromIdRecord(item.getIdRecord());
        }
        storageRecords.CloseBd();

        // A record gone from the database can never sync, so its task is dropped.
        if (rec == null) {
            new StorageSyncTask(_context).DelTask(item.getIdRecord());
            sendEvent(item, AppEvents.TypeEventsSync.SYNC_ERROR, "record not found: " + item.getIdRecord());
            return;
        }

        final ItemRecord record = rec;
        // One connection object per call; the listener unbinds it after handling the CONNECTED
        // state.
        final USyncPluginConnect connect = new USyncPluginConnect(_context);

        connect.setDataStateListener(new USyncPluginConnect.DataPluginSyncConnectState() {
            @Override
            public void OnStatusChanged(String aTag, USyncPluginConnect.DataSyncPluginState aState) {
                // Other states are ignored, so a connection that never reaches CONNECTED sends no
                // further event.
                if (aState != USyncPluginConnect.DataSyncPluginState.CONNECTED) {
                    return;
                }

                String error = null;
                try {
                    OperationRecords op = new OperationRecords(_context, record);
                    connect.getPlugin().uploadFile(op.GetUriString(), op.GetUserFrendlyFileName());

                    // The task counts as done only when the upload call returns without
                    // RemoteException and the record update succeeds; a failed update reports
                    // SYNC_ERROR and keeps the task queued although the upload call has already
                    // returned.
                    if (!writeSyncState(item.getIdRecord(), tag)) {
                        error = "record not updated: " + item.getIdRecord();
                    }
                } catch (RemoteException e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }

                if (error == null) {
                    new StorageSyncTask(_context).DelTask(item.getIdRecord());
                    sendEvent(item, AppEvents.TypeEventsSync.END_SYNC, "");
                } else {
                    sendEvent(item, AppEvents.TypeEventsSync.SYNC_ERROR, error);
                }

                connect.unBindPlugin();
            }
        });

        // bindPlugin runs only if startPlugin returned true; either returning false reports
        // SYNC_ERROR and leaves the task queued.
        if (!connect.startPlugin(pi.getPckgName()) || !connect.bindPlugin()) {
            sendEvent(item, AppEvents.TypeEventsSync.SYNC_ERROR, "plug-in not connected: " + pi.getPckgName());
        }
    }

    // Writes sync_date (unix time) and sync_tag of the record
    private boolean writeSyncState(String idRecord, String tag) {
        // Opens its own writable connection, separate from the read-only one in Create, and closes
        // it whatever the outcome.
        StorageRecords storageRecords = new StorageRecords(_context, Utils.ModeWorkStorage.WriteAndRead);
        boolean success = false;
        if (storageRecords.IntWork()) {
            HashMap<String, String> updates = new HashMap<>();
            updates.put(TblRecords.Field_DateSync, String.valueOf(AppDateTime.GetUnixTime()));
            updates.put(TblRecords.Field_TagSync, tag);
            success = storageRecords.GetTableRecords().UpdateRecordFromId(idRecord, updates);
        }
        storageRecords.CloseBd();
        return success;
    }

    private void sendEvent(ItemTaskSync item, AppEvents.TypeEventsSync type, String info) {
        Loger.ToLogDebug("TaskSync " + item.getIdRecord() + ": " + type + " " + info);
        EventManager.getInstance(_context).SendEventSync(item, type, info);
    }
}

/*
 * Job run by the scheduler. When auto sync is on and a primary plug-in tag is set, it reads the
 * unsynced records, registers one event callback and starts a TaskSync per record. The callback
 * drops each record from a pending map when its sync ends or fails. Once the map is empty, the
 * callback unregisters itself and finishes the job. Returning false from onStartJob means nothing
 * was started.
 */
package ru.brirerio.rmt.env.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.brirerio.auxiliary.sync.BaseTaskSync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.brirerio.rmt.env.app.AppEvents;
import ru.brirerio.rmt.env.app.EventManager;
import ru.brirerio.rmt.env.app.NotificationManagerMb;
import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.db.StorageRecords;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.utils.Utils;

/**
 * Periodic auto-sync: hands every finished, never-synced record to the primary plug-in and
 * finishes the job when all of them have ended.
 */
public class JobSyncSvc extends JobService
{
    private static final String KEY_CALLBACK = JobSyncSvc.class.getName();

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        final SettingsManager sm = SettingsManager.getInstance(this);
        String tag = sm.GetString("PRIMARY_PLUG_FOR_SYNC", "");
        if (!sm.GetBool("AUTO_SYNC_SETTING", false) || tag == null || tag.isEmpty())
        {
            Loger.ToLogDebug("JobSyncSvc: auto sync off or no plug-in");
            return false;
        }

        // The database is opened read-only and closed before any sync starts; TaskSync opens its
        // own connections.
        List<ItemRecord> records = null;
        StorageRecords storage = new StorageRecords(this, Utils.ModeWorkStorage.OnlyRead);
        if (storage.IntWork())
        {
            records = storage.GetTableRecords().GetListCallRecordsNonSync();
        }
        storage.CloseBd();
        if (records == null || records.isEmpty())
        {
            Loger.ToLogDebug("JobSyncSvc: nothing to sync");
            return false;
        }

        // Keyed by record id, so a record listed twice is waited for only once.
        final Map<String, ItemRecord> pending = new HashMap<>();
        for (ItemRecord r : records)
        {
            pending.put(r.getIdRecord(), r);
        }

        // Registered before the tasks start because TaskSync.Create can send SYNC_ERROR before it
        // returns, for a missing plug-in or record.
        EventManager.getInstance(this).AddCallbackItem(KEY_CALLBACK, new AppEvents.CallbackAppEvents()
        {
            @Override
            public void onEventApp(AppEvents.TypeEventsApp type, String paramsJSON)
            {
            }

            @Override
            public void onEventRecord(String IDRecord, AppEvents.TypeEventsRecord eventsRecord, String paramsJSON, boolean isSync)
            {
            }

            @Override
            public void onEventSync(ItemTaskSync mItemProcessor, AppEvents.TypeEventsSync type, String info)
            {
                if (mItemProcessor == null)
                    return;
                // SYNCING and any other event type leave the record pending.
                if (type != AppEvents.TypeEventsSync.END_SYNC && type != AppEvents.TypeEventsSync.SYNC_ERROR)
                    return;
                ItemRecord record = pending.remove(mItemProcessor.getIdRecord());
                if (record == null)
                    return;
                // Only a successful sync is notified, and only while AUTO_SYNC_NOTIFY is on, which
                // is the default.
                if (type == AppEvents.TypeEventsSync.END_SYNC && sm.GetBool("AUTO_SYNC_NOTIFY", true))
                {
                    NotificationManagerMb.getInstance(JobSyncSvc.this).NotifySyncRecord(record,
                            sm.GetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 5));
                }
                if (pending.isEmpty())
                {
                    EventManager.getInstance(JobSyncSvc.this).ClearCallbackItem(KEY_CALLBACK);
                    // false requests no retry of this run; the periodic schedule still runs the
                    // job again.
                    jobFinished(params, false);
                }
            }
        });

        for (ItemRecord r : records)
        {
            new TaskSync(this).Create(new BaseTaskSync(r.getIdRecord(), tag));
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        EventManager.getInstance(this).ClearCallbackItem(KEY_CALLBACK);
        // false asks the scheduler not to reschedule the stopped run; the callback is removed so
        // late sync events are not counted.
        return false;
    }
}

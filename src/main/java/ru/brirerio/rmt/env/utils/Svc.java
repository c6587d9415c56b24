package ru.brirerio.rmt.env.utils;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brirerio.auxiliary.sync.BaseTaskSync;

import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.rec.sensor.ShakeSvc;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.rec.storage.StorageSyncTask;
import ru.brirerio.rmt.env.sync.JobSyncSvc;
import ru.brirerio.rmt.env.sync.TaskSync;

/**
 * Entry points for the background work: one queued sync task, the periodic auto-sync job and the
 * shake service.
 */
public class Svc
{
    /** Id of the periodic auto-sync job. */
    public static final int JOB_ID_AUTO_SYNC = 7001;

    // Runs the queued sync task of this record, if there is one.
    public static void startSyncSvc(Context ctx, String idRecord)
    {
        BaseTaskSync t = new StorageSyncTask(ctx).GetTask(idRecord);
        if (t != null)
        {
            new TaskSync(ctx).Create(t);
        }
    }

    // Schedules the hourly auto-sync job with the stored network choice.
    public static void startJobShelude(Context ctx)
    {
        // The stored choice is the JobInfo network type itself: 1 NETWORK_TYPE_ANY, 2 NETWORK_TYPE_UNMETERED
        int netType = SettingsManager.getInstance(ctx).GetInt("TYPE_NETWORK_BACKGROUND_SYNC", JobInfo.NETWORK_TYPE_NONE);
        JobInfo job = new JobInfo.Builder(JOB_ID_AUTO_SYNC, new ComponentName(ctx, JobSyncSvc.class))
                .setRequiredNetworkType(netType)
                .setPeriodic(AlarmManager.INTERVAL_HOUR)
                .build();
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null)
        {
            int res = js.schedule(job);
            Loger.ToLogDebug("startJobShelude: net " + netType + ", result " + res);
        }
    }

    // Cancels the auto-sync job.
    public static void stopJobShelude(Context ctx)
    {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null)
        {
            js.cancel(JOB_ID_AUTO_SYNC);
            Loger.ToLogDebug("stopJobShelude");
        }
    }

    public static void RunShakeSvc(Context ctx)
    {
        ctx.startService(new Intent(ctx, ShakeSvc.class));
    }

    public static void StopShakeSvc(Context ctx)
    {
        ctx.stopService(new Intent(ctx, ShakeSvc.class));
    }
}

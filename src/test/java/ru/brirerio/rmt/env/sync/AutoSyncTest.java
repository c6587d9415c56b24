/*
 * Robolectric tests of background auto-sync, driving the real sync settings activity, the
 * JobSyncSvc job service and the notification manager. setUp clears the singletons through
 * SyncQueueTest.resetSingletons before taking the settings instance, so state from an earlier test
 * does not carry over. The first test clicks the background-check preference, picks dialog rows
 * through choose and reads what JobScheduler holds. The other tests seed records and a plug-in
 * through SyncQueueTest helpers, call onStartJob directly and idle the main looper so the posted
 * work finishes before the files, records and notifications are checked.
 */
package ru.brirerio.rmt.env.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brirerio.rmt.env.sync.SyncQueueTest.T0;
import static ru.brirerio.rmt.env.sync.SyncQueueTest.TAG;
import static ru.brirerio.rmt.env.sync.SyncQueueTest.idle;
import static ru.brirerio.rmt.env.sync.SyncQueueTest.read;
import static ru.brirerio.rmt.env.sync.SyncQueueTest.record;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.app.NotificationManagerMb;
import ru.brirerio.rmt.env.appui.f_sync_settings;
import ru.brirerio.rmt.env.appui.w_about_record;
import ru.brirerio.rmt.env.appui.w_sync_settings;
import ru.brirerio.rmt.env.db.StorageRecords;
import ru.brirerio.rmt.env.db.TblRecords;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.rec.storage.StorageSyncTask;
import ru.brirerio.rmt.env.utils.Svc;
import ru.brirerio.rmt.env.utils.Utils;

/** Background auto-sync: the network choice schedules the job, the job syncs, and its notification. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {

    private Context ctx;
    private SettingsManager sm;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Runs before any screen or service is built, so each test starts signed out and with the
        // two managers' static holders empty.
        SyncQueueTest.resetSingletons();
        sm = SettingsManager.getInstance(ctx);
    }

    /**
     * Returns the first ListView found depth-first under v, or null when the tree holds none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Picks an item of the background-check dialog and returns the pending jobs. */
    private List<JobInfo> choose(Preference pref, int item) {
        // The click listener is called directly rather than through a UI click; idle then lets the
        // dialog it opens be shown before the latest dialog is read.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        idle();
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // performItemClick needs a row view, so one is built from the adapter for that position;
        // the item index also serves as the row id.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
        // The jobs are read back from the scheduler, so the assertions cover what was actually
        // scheduled and not just the stored setting.
        return ctx.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    @Test
    public void networkChoiceSchedulesTheJobAndNoCheckCancelsIt() throws Exception {
        w_sync_settings host = Robolectric.buildActivity(w_sync_settings.class).setup().get();
        f_sync_settings page = (f_sync_settings) host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Preference pref = page.findPreference("SETS_TIMEOUT_CHECK_SYNC_FILES");
        // The listener may be attached after setup returns, so the test waits for it before the
        // first click.
        SyncQueueTest.await(() -> pref.getOnPreferenceClickListener() != null);

        // Item 1 is the Wi-Fi choice: one job under the auto-sync id for unmetered networks, and
        // the stored network type becomes 2.
        List<JobInfo> jobs = choose(pref, 1);
        assertEquals(1, jobs.size());
        assertEquals(Svc.JOB_ID_AUTO_SYNC, jobs.get(0).getId());
        assertEquals(JobSyncSvc.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs.get(0).getNetworkType());
        assertEquals(2, sm.GetInt("TYPE_NETWORK_BACKGROUND_SYNC", 0));
        assertTrue(pref.getSummary().toString().endsWith("Wi-Fi only"));

        // Picking again still leaves a single pending job, so the new choice reschedules the job
        // rather than adding a second one.
        jobs = choose(pref, 2);
        assertEquals(1, jobs.size());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());

        // Item 0 turns checking off: the job is cancelled and the summary falls back to the
        // not_check_sync text.
        assertTrue(choose(pref, 0).isEmpty());
        assertEquals(ctx.getString(R.string.not_check_sync), pref.getSummary().toString());
    }

    /**
     * Installs the plug-in app, stores it as known and makes its tag the primary plug-in, which is
     * the one the job syncs through.
     */
    private void setupPlugin() throws Exception {
        SyncQueueTest.installPlugin(ctx, "Cloud");
        SyncQueueTest.knownPlugin(ctx);
        sm.SetString("PRIMARY_PLUG_FOR_SYNC", TAG);
    }

    @Test
    public void jobSyncsOnlyFinishedNeverSyncedRecordsWhileAutoSyncIsOn() throws Exception {
        setupPlugin();
        // record takes id, start time, finished and withFile: "done" is finished, "recording" is
        // not, and "synced" is finished but is then marked as synced.
        record(ctx, "done", T0, true, true);
        record(ctx, "recording", T0 + 100, false, true);
        record(ctx, "synced", T0 + 200, true, true);
        StorageRecords s = new StorageRecords(ctx, Utils.ModeWorkStorage.WriteAndRead);
        assertTrue(s.IntWork());
        // Gives "synced" a sync time and the tag "old"; because its tag is still "old" afterwards,
        // the job did not upload it again.
        HashMap<String, String> up = new HashMap<>();
        up.put(TblRecords.Field_DateSync, String.valueOf(T0));
        up.put(TblRecords.Field_TagSync, "old");
        assertTrue(s.GetTableRecords().UpdateRecordFromId("synced", up));
        s.CloseBd();
        // With notifications off, the final assertion can expect an empty notification manager.
        sm.SetBool("AUTO_SYNC_NOTIFY", false);
        JobSyncSvc svc = Robolectric.buildService(JobSyncSvc.class).create().get();
        File cloud = new File(ctx.getFilesDir(), "cloud/" + TAG);

        // auto sync off (the default): nothing happens
        assertFalse(svc.onStartJob(null));
        idle();
        assertFalse(cloud.exists());
        assertTrue(new StorageSyncTask(ctx).GetTasks().isEmpty());

        sm.SetBool("AUTO_SYNC_SETTING", true);
        // True means the work goes on elsewhere; idle lets it post back and finish the job, which
        // getIsJobFinished then confirms.
        assertTrue(svc.onStartJob(null));
        idle();
        SyncQueueTest.assertSynced(ctx, "done");
        // The cloud folder holds exactly one file, the upload of "done".
        assertEquals(1, cloud.list().length);
        assertEquals(0, read(ctx, "recording").getTimeSync());
        assertEquals("old", read(ctx, "synced").getTagSync());
        assertTrue(shadowOf(svc).getIsJobFinished());
        assertEquals(0, shadowOf(ctx.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void notificationIsPostedAndOpeningItsRecordClosesIt() throws Exception {
        setupPlugin();
        record(ctx, "done", T0, true, true);
        sm.SetBool("AUTO_SYNC_SETTING", true);
        // AUTO_SYNC_NOTIFY is left unset here, and a notification is posted.
        assertTrue(Robolectric.buildService(JobSyncSvc.class).create().get().onStartJob(null));
        idle();

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The notification is looked up by the record id as its tag plus the sync notification id,
        // so each record gets its own notification.
        Notification n = shadowOf(nm).getNotification("done", NotificationManagerMb.NOTIFY_ID_SYNC);
        assertNotNull(n);
        assertEquals(NotificationManagerMb.CHANNEL_SYNC, n.getChannelId());
        // A timeout of 5000 ms makes the system remove the notification after five seconds if it
        // is still showing.
        assertEquals(5000, n.getTimeoutAfter());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(w_about_record.class.getName(), open.getComponent().getClassName());

        // Opening the record screen with the notification's own content intent must cancel that
        // notification.
        Robolectric.buildActivity(w_about_record.class, open).setup();
        assertNull(shadowOf(nm).getNotification("done", NotificationManagerMb.NOTIFY_ID_SYNC));
    }
}

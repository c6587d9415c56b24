/*
 * Robolectric tests of the sync queue screen w_view_quene and its SyncRecordAdapter, plus static
 * helpers that AutoSyncTest and SyncSettingsTest import. Tests fill StorageSyncTask with
 * BaseTaskSync entries, each pairing a record id with a plug-in tag, and seed records through
 * StorageRecords. When a sync has to succeed, they also register the plug-in app in the shadow
 * package manager. open waits until the adapter's loading row is gone, rows forces a layout pass
 * and reads each row's text, and every menu or popup action is followed by idle before the queue,
 * the record fields, the uploaded files and the snackbar text are checked.
 */
package ru.brirerio.rmt.env.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirerio.auxiliary.app.MS;
import com.brirerio.auxiliary.sync.BaseTaskSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.ScreensFixture;
import ru.brirerio.rmt.env.app.EventManager;
import ru.brirerio.rmt.env.app.NotificationManagerMb;
import ru.brirerio.rmt.env.appui.cmn.SyncRecordAdapter;
import ru.brirerio.rmt.env.appui.f_sync_settings;
import ru.brirerio.rmt.env.appui.w_sync_settings;
import ru.brirerio.rmt.env.appui.w_view_quene;
import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.db.StorageRecords;
import ru.brirerio.rmt.env.plugs.PlugItem;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.rec.storage.StoragePlugs;
import ru.brirerio.rmt.env.rec.storage.StorageSyncTask;
import ru.brirerio.rmt.env.utils.Utils;
import ru.mb.plug.USyncPluginConnect;

/** The sync queue screen (w_view_quene + SyncRecordAdapter) syncing through the plug-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncQueueTest {

    /**
     * Package of the plug-in app that installPlugin registers and knownPlugin records.
     */
    static final String PKG = "ru.mb.plug.cloud";
    /**
     * Plug-in tag used in the service metadata, in PlugItem, in the tasks, and as the folder under
     * cloud/ that holds the uploads.
     */
    static final String TAG = "cloud1";
    /**
     * Base start time; tests offset later records by 100 so each has its own time, and a finished
     * record ends 30 after its start.
     */
    static final long T0 = 1700000000L;

    private Context ctx;
    /**
     * Queue store created fresh for each test; the tasks added here are the ones the screen lists.
     */
    private StorageSyncTask queue;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        resetSingletons();
        queue = new StorageSyncTask(ctx);
    }


    /** Shared with SyncSettingsTest and AutoSyncTest. Static singletons survive tests: drop them; sign out. */
    static void resetSingletons() throws Exception {
        // Nulls every static field of EventManager and NotificationManagerMb whose type is the
        // class itself, dropping the instances a previous test left behind.
        for (Class<?> c : new Class<?>[]{EventManager.class, NotificationManagerMb.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                // A null target works here because these holders are static; setAccessible lets
                // the field be written even when it is private.
                if (f.getType() == c) { f.setAccessible(true); f.set(null, null); }
            }
        }
        MS.setAutorizForTest(false);
    }

    /** The host's part: installs a sync plug-in app whose service declares the plug-in action. */
    static void installPlugin(Context ctx, String label) {
        // The plug-in is registered as a package, as an enabled exported service with tag and
        // description in its metaData, and through an intent filter, so a query for
        // ACTION_SYNC_PLUGIN resolves to this service.
        ServiceInfo si = new ServiceInfo();
        si.packageName = PKG;
        si.name = PKG + ".SyncService";
        si.enabled = true;
        si.exported = true;
        // This label becomes the plug-in's title on the settings page, as SyncSettingsTest checks.
        si.nonLocalizedLabel = label;
        si.metaData = new Bundle();
        si.metaData.putString(USyncPluginConnect.META_TAG, TAG);
        si.metaData.putString(USyncPluginConnect.META_DESC, "Stand-in cloud");
        si.applicationInfo = new ApplicationInfo();
        si.applicationInfo.packageName = PKG;
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        // The version name appears in the settings summary; knownPlugin stores the same "1.2".
        pi.versionName = "1.2";
        pi.applicationInfo = si.applicationInfo;
        ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
        spm.installPackage(pi);
        spm.addOrUpdateService(si);
        spm.addIntentFilterForService(new ComponentName(PKG, si.name),
                new IntentFilter(USyncPluginConnect.ACTION_SYNC_PLUGIN));
    }

    /** What the settings page stores once it has found the plug-in. */
    static void knownPlugin(Context ctx) {
        // The first PlugItem argument, "Cloud", is the name that queue rows show for this tag.
        new StoragePlugs(ctx).SetPlugins(Collections.singletonList(
                new PlugItem("Cloud", "", "1.2", 10, TAG, PKG)));
    }

    /** A record through TblRecords, with its file under getFilesDir()/rec unless withFile is false. */
    static void record(Context ctx, String id, long time, boolean finished, boolean withFile) throws IOException {
        // Record files go under getFilesDir()/rec as the id plus ".m4a"; the directory is stored
        // with a trailing separator and the file name separately.
        File dir = new File(ctx.getFilesDir(), "rec");
        dir.mkdirs();
        if (withFile) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, id + ".m4a"))) {
                // The content is "audio " followed by the id, which assertSynced compares byte for
                // byte with the uploaded copy.
                out.write(("audio " + id).getBytes());
            }
        }
        StorageRecords s = new StorageRecords(ctx, Utils.ModeWorkStorage.WriteAndRead);
        assertTrue(s.IntWork());
        // Every record is stored as Internal, with time as its start; an unfinished record gets no
        // end time here.
        assertTrue(s.GetTableRecords().PushNewRecord(time, id, ItemRecord.ModeSaveStorage.Internal,
                dir.getPath() + File.separator, 1, "", id + ".m4a", 0));
        // Finishing sets the end to 30 after the start; AutoSyncTest depends on records without an
        // end being skipped by the job.
        if (finished) assertTrue(s.GetTableRecords().UpdateRecordFromIdOnlyTimeEnded(id, time + 30));
        s.CloseBd();
    }

    static ItemRecord read(Context ctx, String id) {
        // Reads the record back as stored, so the assertions see the fields a sync has written.
        return ScreensFixture.record(ctx, id);
    }

    /** Asserts the record was uploaded into the stand-in's cloud and marked synced. */
    static void assertSynced(Context ctx, String id) throws IOException {
        // The expected upload path is cloud/<tag>/<id>.m4a under getFilesDir.
        File up = new File(ctx.getFilesDir(), "cloud/" + TAG + "/" + id + ".m4a");
        assertTrue(id + " uploaded", up.isFile());
        assertArrayEquals(("audio " + id).getBytes(), Files.readAllBytes(up.toPath()));
        ItemRecord r = read(ctx, id);
        // A positive sync time and the plug-in tag are the marks a sync leaves; the tests check
        // unsynced records for a sync time of 0.
        assertTrue(r.getTimeSync() > 0);
        assertEquals(TAG, r.getTagSync());
    }

    static void idle() {
        // Runs the tasks queued on the main looper, including results that other threads have
        // posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds (background threads post to it). */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // Tries up to 300 times with a 10 ms sleep between tries, about three seconds, before
        // failing; idle runs before each check so work already posted is counted.
        for (int i = 0; i < 300; i++) {
            idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // Only visible TextViews add text, each followed by " | " so rows can be matched with
        // contains; a hidden TextView adds nothing.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.append(((TextView) v).getText()).append(" | ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }


    private w_view_quene open() throws InterruptedException {
        w_view_quene a = Robolectric.buildActivity(w_view_quene.class).setup().get();
        SyncRecordAdapter ad = (SyncRecordAdapter) list(a).getAdapter();
        // Loading is over once the list holds anything other than a single progress row, whether
        // more rows, no rows, or one row of another type.
        await(() -> ad.getItemCount() != 1 || ad.getItemViewType(0) != SyncRecordAdapter.VIEW_PROGRESS);
        return a;
    }

    private static RecyclerView list(w_view_quene a) {
        return (RecyclerView) a.findViewById(R.id.list_quene);
    }

    /** Texts of each row, after a layout pass. */
    private static String[] rows(w_view_quene a) {
        RecyclerView l = list(a);
        // A fixed 1080x1920 layout makes the RecyclerView bind its rows so getChildCount matches
        // them; measure(0, 0) is an unspecified spec in both directions.
        l.measure(0, 0);
        l.layout(0, 0, 1080, 1920);
        String[] r = new String[l.getChildCount()];
        for (int i = 0; i < r.length; i++) r[i] = texts(l.getChildAt(i));
        return r;
    }

    private static String snack(w_view_quene a) {
        // The snackbar message is read from all the texts under the coordinator layout.
        return texts(a.findViewById(R.id.materialup_coordinatorlayout));
    }

    /**
     * Returns the index of the first row containing the text, or -1; the tests pass it as the
     * popup position.
     */
    private static int rowOf(String[] rows, String text) {
        for (int i = 0; i < rows.length; i++) if (rows[i].contains(text)) return i;
        return -1;
    }

    @Test
    public void listsQueuedRecordsWithPluginNamesAndShowsTheHintOnce() throws Exception {
        knownPlugin(ctx);
        record(ctx, "r1", T0, true, true);
        record(ctx, "r2", T0 + 100, true, true);
        // Three tasks: r1 for the known plug-in, r2 for a tag no plug-in has, and "gone" whose
        // record does not exist; the screen leaves "gone" out, which gives two rows.
        queue.AddTask(new BaseTaskSync("r1", TAG));
        queue.AddTask(new BaseTaskSync("r2", "other"));
        queue.AddTask(new BaseTaskSync("gone", TAG));

        w_view_quene a = open();
        String[] rows = rows(a);
        assertEquals(2, rows.length);
        assertTrue(rowOf(rows, "Cloud") >= 0);
        assertTrue(rowOf(rows, "other") >= 0); // unknown plug-in: its tag

        // The hint dialog shows on the first open; its positive button stores
        // SHOW_DIALOG_ABOUT_SYNC_QUENE as false.
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(SettingsManager.getInstance(ctx).GetBool("SHOW_DIALOG_ABOUT_SYNC_QUENE", true));

        open();
        // The latest dialog is still the first one, so the second open showed no hint.
        assertTrue(ShadowDialog.getLatestDialog() == hint);
    }

    @Test
    public void retrySyncsTheRecordAndRemovesItsRow() throws Exception {
        installPlugin(ctx, "Cloud");
        knownPlugin(ctx);
        record(ctx, "r1", T0, true, true);
        queue.AddTask(new BaseTaskSync("r1", TAG));
        w_view_quene a = open();

        // OnPopupMenuClick takes the row position, the record and the menu id; popup_sync_do
        // retries that single task.
        a.OnPopupMenuClick(0, read(ctx, "r1"), R.id.popup_sync_do);
        idle();

        assertSynced(ctx, "r1");
        assertNull(queue.GetTask("r1"));
        assertEquals(0, rows(a).length);
        // The snackbar text is also passed as the assertion message so a failure shows what was
        // displayed.
        assertTrue(snack(a), snack(a).contains(a.getString(R.string.title_end_sync)));
    }

    @Test
    public void failedSyncKeepsTheTaskAndShowsTheError() throws Exception {
        installPlugin(ctx, "Cloud");
        new StoragePlugs(ctx).SetPlugins(java.util.Arrays.asList(
                new PlugItem("Cloud", "", "1.2", 10, TAG, PKG),
                new PlugItem("Removed", "", "1", 10, "removed", "ru.mb.plug.removed")));
        // nofile has a record but no file on disk, so its upload fails; r2 is queued for a plug-in
        // whose package is never installed.
        record(ctx, "nofile", T0, true, false);
        record(ctx, "r2", T0 + 100, true, true);
        queue.AddTask(new BaseTaskSync("nofile", TAG));
        queue.AddTask(new BaseTaskSync("r2", "removed"));
        w_view_quene a = open();
        String err = a.getString(R.string.title_error_sync);

        // the record's file is missing: the upload fails
        a.OnPopupMenuClick(rowOf(rows(a), "Cloud"), read(ctx, "nofile"), R.id.popup_sync_do);
        idle();
        assertTrue(snack(a), snack(a).contains(err));
        assertNotNull(queue.GetTask("nofile"));
        assertEquals(0, read(ctx, "nofile").getTimeSync());

        // the plug-in app is not installed: no connection
        a.OnPopupMenuClick(rowOf(rows(a), "Removed"), read(ctx, "r2"), R.id.popup_sync_do);
        idle();
        assertTrue(snack(a), snack(a).contains("plug-in not connected"));
        assertNotNull(queue.GetTask("r2"));
        assertEquals(0, read(ctx, "r2").getTimeSync());
        // Both failed retries keep their rows as well as their tasks.
        assertEquals(2, rows(a).length);
    }

    @Test
    public void syncAllRemovesATaskWhoseRecordIsGone() throws Exception {
        knownPlugin(ctx); // known but not installed: r1 can't be synced and stays
        record(ctx, "r1", T0, true, true);
        queue.AddTask(new BaseTaskSync("r1", TAG));
        queue.AddTask(new BaseTaskSync("gone", TAG));
        w_view_quene a = open();

        // Sync all drops the task whose record is missing and keeps r1, whose plug-in cannot be
        // reached.
        shadowOf(a).clickMenuItem(R.id.menu_sync_all_do);
        idle();

        assertNull(queue.GetTask("gone"));
        assertNotNull(queue.GetTask("r1"));
        assertEquals(1, rows(a).length);
        f_sync_settings page = (f_sync_settings) Robolectric.buildActivity(w_sync_settings.class).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The settings page counts the one task that remains.
        assertEquals(String.format(ctx.getString(R.string.calc_quene_sync), 1),
                page.findPreference("SETS_QUENE_SYNC").getSummary().toString());
    }

    @Test
    public void deleteRemovesTheTaskAndItsRow() throws Exception {
        record(ctx, "r1", T0, true, true);
        record(ctx, "r2", T0 + 100, true, true);
        // Neither tag belongs to a known plug-in, so the rows show the tags and can be found by
        // them.
        queue.AddTask(new BaseTaskSync("r1", "tagA"));
        queue.AddTask(new BaseTaskSync("r2", "tagB"));
        w_view_quene a = open();

        // No idle follows: the task and its row are expected to be gone as soon as the call
        // returns.
        a.OnPopupMenuClick(rowOf(rows(a), "tagA"), read(ctx, "r1"), R.id.popup_sync_delete);

        assertNull(queue.GetTask("r1"));
        assertNotNull(queue.GetTask("r2"));
        String[] rows = rows(a);
        assertEquals(1, rows.length);
        assertTrue(rows[0].contains("tagB"));
    }

    @Test
    public void syncAllSyncsEveryTask() throws Exception {
        installPlugin(ctx, "Cloud");
        knownPlugin(ctx);
        record(ctx, "r1", T0, true, true);
        record(ctx, "r2", T0 + 100, true, true);
        queue.AddTask(new BaseTaskSync("r1", TAG));
        queue.AddTask(new BaseTaskSync("r2", TAG));
        w_view_quene a = open();

        shadowOf(a).clickMenuItem(R.id.menu_sync_all_do);
        idle();

        assertSynced(ctx, "r1");
        assertSynced(ctx, "r2");
        // A successful sync all leaves the queue empty and the list without rows.
        assertTrue(queue.GetTasks().isEmpty());
        assertEquals(0, rows(a).length);
    }
}

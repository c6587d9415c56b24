/*
 * Robolectric tests of the sync settings page f_sync_settings inside w_sync_settings. open builds
 * the activity, takes the page from content_frame and waits until the plug-in category holds one
 * entry whose summary is no longer the searching text, because the search result reaches the page
 * later through the main looper. Tests then read preference titles, summaries and enabled state,
 * click preferences through their listeners, and inspect the latest AlertDialog and the next
 * started activity. The activity controller is kept so later steps can deliver new intents or take
 * the activity through destroy.
 */
package ru.brirerio.rmt.env.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brirerio.rmt.env.sync.SyncQueueTest.await;
import static ru.brirerio.rmt.env.sync.SyncQueueTest.idle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.widget.TextView;

import com.brirerio.auxiliary.sync.BaseTaskSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.f_sync_settings;
import ru.brirerio.rmt.env.appui.w_sync_settings;
import ru.brirerio.rmt.env.plugs.ManagerSyncPlugins;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.rec.storage.StorageSyncTask;

/** The sync settings page (f_sync_settings in w_sync_settings): the plug-ins and the queue entry. */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTest {

    private Context ctx;
    /**
     * Kept so a test can deliver new intents and drive the lifecycle after open.
     */
    private ActivityController<w_sync_settings> controller;
    private f_sync_settings page;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        SyncQueueTest.resetSingletons();
    }

    private PreferenceCategory plugs() {
        return (PreferenceCategory) page.findPreference("id_cat_plugs");
    }

    /** Opens the page and waits for ManagerSyncPlugins' search to repaint the plug-ins. */
    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(w_sync_settings.class).setup();
        page = (f_sync_settings) controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        awaitSearched();
    }

    private void awaitSearched() throws InterruptedException {
        String searching = ctx.getString(R.string.search_plugs);
        // Both conditions are needed: during a reload the category already holds one entry whose
        // summary is still the searching text.
        await(() -> plugs().getPreferenceCount() == 1
                && !searching.equals(String.valueOf(plugs().getPreference(0).getSummary())));
    }

    private static void click(Preference p) {
        // Calls the listener directly, then idles so any dialog or started activity is posted
        // before it is checked.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog d) {
        // The message is read from the AlertDialog's standard android.R.id.message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsAnInstalledPluginAndConfiguresIt() throws Exception {
        SyncQueueTest.installPlugin(ctx, "Stand-in Cloud");
        // Two queued tasks for the counter in the summary; their records need not exist for the
        // count.
        new StorageSyncTask(ctx).AddTask(new BaseTaskSync("r1", SyncQueueTest.TAG));
        new StorageSyncTask(ctx).AddTask(new BaseTaskSync("r2", SyncQueueTest.TAG));
        open();

        assertEquals(String.format(ctx.getString(R.string.calc_quene_sync), 2),
                page.findPreference("SETS_QUENE_SYNC").getSummary().toString());

        Preference plug = plugs().getPreference(0);
        // Plug-in preferences are keyed "sync_" plus the plug-in tag.
        assertEquals("sync_" + SyncQueueTest.TAG, plug.getKey());
        assertEquals("Stand-in Cloud", plug.getTitle().toString());
        assertTrue(plug.getSummary().toString().contains("1.2"));
        assertTrue(plug.getSummary().toString().contains(ctx.getString(R.string.plug_ready)));
        // With one ready plug-in found, the page makes it the primary plug-in and enables the
        // auto-sync switch.
        assertEquals(SyncQueueTest.TAG, SettingsManager.getInstance(ctx).GetString("PRIMARY_PLUG_FOR_SYNC", ""));
        assertTrue(page.findPreference("AUTO_SYNC_SETTING").isEnabled());

        // its dialog; "configure" connects, and the plug-in sends the user back with its tag
        click(plug);
        AlertDialog d = dialog();
        // The dialog shows the description taken from the service metadata.
        assertTrue(message(d).contains("Stand-in cloud"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Configuring ends with w_sync_settings being started again, carrying the plug-in tag as
        // an extra.
        Intent back = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(w_sync_settings.class.getName(), back.getComponent().getClassName());
        assertEquals(SyncQueueTest.TAG, back.getStringExtra(w_sync_settings.EXTRA_PLUG_TAG));

        // coming back ends the configuration: the connection is dropped and the list reloaded
        controller.newIntent(back);
        assertEquals(ctx.getString(R.string.search_plugs), plugs().getPreference(0).getSummary().toString());
        awaitSearched();
        // A second delivery, with no configuration in progress, must leave the reloaded list as it
        // is.
        controller.newIntent(back); // nothing left to end
        assertEquals("Stand-in Cloud", plugs().getPreference(0).getTitle().toString());
    }

    @Test
    public void withNonePluginTheDownloadEntryAsksToRegister() throws Exception {
        // The auxiliary_plugs preferences hold one entry while no plug-in is installed, so the
        // page shows its none entry.
        ctx.getSharedPreferences("auxiliary_plugs", Context.MODE_PRIVATE).edit()
                .putString("market_30", "ru.mb.plug.cloud").commit();
        open();

        Preference none = plugs().getPreference(0);
        assertEquals(ctx.getString(R.string.none_plugs_sync), none.getTitle().toString());
        assertFalse(page.findPreference("AUTO_SYNC_SETTING").isEnabled());
        assertEquals(ctx.getString(R.string.none_quene_sync),
                page.findPreference("SETS_QUENE_SYNC").getSummary().toString());

        click(none);
        assertEquals(ctx.getString(R.string.willNeedRegister), message(dialog()));
        // Clicking the none entry only shows the register message; no activity is started.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aPluginCheckThatReportsAfterTheScreenIsGoneIsDropped() throws Exception {
        open();
        // Reflection reaches the page's manager and its pending load callback, which is captured
        // while the page is still alive.
        ManagerSyncPlugins manager = ReflectionHelpers.getField(page, "managerSyncPlugins");
        ManagerSyncPlugins.ActionLoadManagerPlugs late = ReflectionHelpers.getField(manager, "_actionLoad");
        controller.pause().stop().destroy();
        // Destroying the activity clears the manager's callback field.
        assertNull(ReflectionHelpers.getField(manager, "_actionLoad"));
        // A report that arrives through the captured callback after destroy must be ignored; the
        // test passes if idle runs without an exception.
        late.OnLoadState(ManagerSyncPlugins.ManagerCheckState.Ready, ""); // one that read it just before
        idle();
    }
}

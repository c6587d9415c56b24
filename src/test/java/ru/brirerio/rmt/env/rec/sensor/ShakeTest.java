/*
 * Tests shake detection by feeding accelerometer samples through Robolectric's sensor shadow. The
 * samples go to a bare ShakeManager, to the shake settings page f_settings_shake inside
 * w_settings, and to the background ShakeSvc. The field t is a sensor clock that only moves
 * forward, shared by all samples in a test, so timestamps never go back between shakes. The
 * helpers open the page, click preferences and dialog buttons, and run the main looper so that
 * posted work finishes before each assert.
 */
package ru.brirerio.rmt.env.rec.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.app.AppEvents;
import ru.brirerio.rmt.env.app.EventManager;
import ru.brirerio.rmt.env.appui.ScreensFixture;
import ru.brirerio.rmt.env.appui.f_settings_shake;
import ru.brirerio.rmt.env.appui.w_settings;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.sync.ItemTaskSync;
import ru.brirerio.rmt.env.utils.Svc;

/**
 * Shake detection with the accelerometer driven through Robolectric's sensor shadow: ShakeManager,
 * the shake page f_settings_shake and the background ShakeSvc.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    private Application app;
    private SettingsManager sm;
    private ShadowSensorManager sensors;
    /**
     * The accelerometer every sample is sent from; setUp registers one if the shadow has none.
     */
    private Sensor acc;
    private long t = 1000; // sensor clock, ms

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sm = SettingsManager.getInstance(app);
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The shadow lists registered listeners and delivers synthetic sensor events to them.
        sensors = shadowOf(manager);
        acc = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // When no default accelerometer exists, one is built and added so managers can find it.
        if (acc == null) {
            acc = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
            sensors.addSensor(acc);
        }
    }

    @Test
    public void managerFiresOnceForEnoughFastMovesWithinTheDuration() {
        // Five moves at 100 ms steps fit in 500 ms and fire once; moves 6 and 7 do not reach
        // another 5.
        assertEquals(1, shakes(7, 100, 10));   // 5 fast moves in 500 ms fire; 2 more do not yet
        assertEquals(0, shakes(4, 100, 10));   // too few
        assertEquals(0, shakes(5, 100, 0.2f)); // too slow: speed 60 < 800
        // Moves fall at 300, 600, ... 1500 ms after the baseline, so the first and fifth are 1200
        // ms apart.
        assertEquals(0, shakes(5, 300, 30));   // fast, but 5 moves span 1200 ms > 1000
    }

    @Test
    public void pageSwitchStartsDetectionAndATestShakeShowsTheDialog() {
        // Fragment 1 is the shake page.
        w_settings a = open();
        f_settings_shake p = page(a);
        // Opening the page stops the background service.
        assertEquals(ShakeSvc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        for (String k : INFO_KEYS) assertEquals("---", pref(p, k).getSummary());
        // With shaking off, the page registers no sensor listener.
        assertTrue(sensors.getListeners().isEmpty());

        pref(p, "SENSOR_SHAKE_STATE").performClick();
        idle();
        assertTrue(sm.GetBool("SENSOR_SHAKE_STATE", false));
        // The summaries show the defaults: count 5, speed 800 and duration 1000 ms.
        assertEquals("5 " + a.getString(R.string.txt_shake), pref(p, "PREF_SHAKE_COUNT").getSummary());
        assertEquals(a.getString(R.string.txt_speed_shake) + " 800", pref(p, "PREF_SHAKE_SPEED").getSummary());
        assertEquals(a.getString(R.string.txt_dur_shake) + " 1000 " + a.getString(R.string.txt_ms),
                pref(p, "PREF_SHAKE_DURATION").getSummary());
        assertEquals(a.getString(R.string.shake_result_desc), pref(p, "PREF_SHAKE_INFO").getSummary());
        // Switching on makes the page register one listener.
        assertEquals(1, sensors.getListeners().size());

        shake(5, 100, 10);
        idle();
        // A detected shake on the page vibrates for 1000 ms and shows the shake dialog.
        assertEquals(1000, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.txt_shake_event),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());

        pref(p, "SENSOR_SHAKE_STATE").performClick();
        idle();
        // Switching off restores the "---" summaries and removes the listener.
        for (String k : INFO_KEYS) assertEquals("---", pref(p, k).getSummary());
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void valueDialogsStoreSliderAndTypedPositiveValues() {
        sm.SetBool("SENSOR_SHAKE_STATE", true);
        f_settings_shake p = page(open());
        // preference, setting, slider minimum
        String[][] rows = {{"PREF_SHAKE_COUNT", "SHAKE_COUNT", "5"}, {"PREF_SHAKE_SPEED", "SHAKE_SPEED", "100"},
                {"PREF_SHAKE_DURATION", "SHAKE_DURATION", "300"}};
        for (String[] r : rows) {
            pref(p, r[0]).performClick();
            idle();
            // Progress 40 stores 45 for count, 140 for speed and 340 for duration.
            find(SeekBar.class).setProgress(40);
            press(DialogInterface.BUTTON_POSITIVE);
            int expected = Integer.parseInt(r[2]) + 40;
            assertEquals(r[1], expected, sm.GetInt(r[1], -1));
            assertTrue(pref(p, r[0]).getSummary().toString().contains(String.valueOf(expected)));

            // "000" and "abc" are rejected and leave the slider value in place; only the positive
            // number 321 replaces it.
            for (String typed : new String[]{"000", "abc", "321"}) {
                pref(p, r[0]).performClick();
                idle();
                // The neutral button switches the dialog to typed entry.
                press(DialogInterface.BUTTON_NEUTRAL);
                find(EditText.class).setText(typed);
                press(DialogInterface.BUTTON_POSITIVE);
                if (typed.equals("321")) expected = 321;
                assertEquals(r[1] + " " + typed, expected, sm.GetInt(r[1], -1));
            }
            assertTrue(pref(p, r[0]).getSummary().toString().contains("321"));
        }
    }

    @Test
    public void leavingThePageStartsTheServiceOnlyWhenSwitchedOn() {
        ShadowApplication sa = shadowOf(app);
        for (boolean on : new boolean[]{false, true}) {
            sm.SetBool("SENSOR_SHAKE_STATE", on);
            // A fresh activity for each switch state, so nothing carries over from the previous
            // pass.
            ActivityController<w_settings> c = Robolectric.buildActivity(w_settings.class).setup();
            c.get().setFragment(1);
            idle();
            // Clearing first means only a start caused by leaving the page is seen.
            sa.clearStartedServices();
            // Leaving the shake page for fragment 0 starts the service only when shaking is on.
            c.get().setFragment(0);
            idle();
            assertStarted(on, sa.getNextStartedService());

            c.get().setFragment(1);
            idle();
            sa.clearStartedServices();
            // Destroying the activity while the page is shown acts the same as leaving the page.
            c.pause().stop().destroy();
            idle();
            assertStarted(on, sa.getNextStartedService());
        }
    }

    @Test
    public void serviceVibratesAndSendsTheEventWhileOnAndStopsItselfWhenOff() {
        sm.SetBool("SENSOR_SHAKE_STATE", true);
        // A count of 3, below the default 5, shows the service reads the saved setting.
        sm.SetInt("SHAKE_COUNT", 3);
        Svc.RunShakeSvc(app);
        // The captured start intent is reused to build the service controller below.
        Intent i = shadowOf(app).getNextStartedService();
        assertStarted(true, i);

        final List<AppEvents.TypeEventsApp> events = new ArrayList<>();
        // The callback is keyed "ShakeTest" and cleared in finally, so a failing assert does not
        // leave it registered.
        EventManager.getInstance(app).AddCallbackItem("ShakeTest", new AppEvents.CallbackAppEvents() {
            @Override public void onEventApp(AppEvents.TypeEventsApp type, String paramsJSON) { events.add(type); }
            @Override public void onEventRecord(String id, AppEvents.TypeEventsRecord e, String p, boolean s) { }
            @Override public void onEventSync(ItemTaskSync item, AppEvents.TypeEventsSync type, String info) { }
        });
        try {
            ServiceController<ShakeSvc> svc = Robolectric.buildService(ShakeSvc.class, i).create().startCommand(0, 1);
            shake(3, 100, 10); // the saved count of 3, not the default 5
            idle();
            // The service vibrates for 500 ms, where the page vibrated for 1000.
            assertEquals(500, shadowOf((Vibrator) svc.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
            assertEquals(1, events.size());
            assertEquals(AppEvents.TypeEventsApp.SHAKE, events.get(0));
            svc.destroy();
            // Destroying the service removes its sensor listener.
            assertTrue(sensors.getListeners().isEmpty());

            Svc.StopShakeSvc(app);
            assertEquals(ShakeSvc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

            sm.SetBool("SENSOR_SHAKE_STATE", false);
            ServiceController<ShakeSvc> off = Robolectric.buildService(ShakeSvc.class, i).create().startCommand(0, 2);
            // With shaking off, a start command makes the service stop itself without registering
            // a listener.
            assertTrue(shadowOf(off.get()).isStoppedBySelf());
            assertTrue(sensors.getListeners().isEmpty());
        } finally {
            EventManager.getInstance(app).ClearCallbackItem("ShakeTest");
        }
    }

    // --- helpers

    private static final String[] INFO_KEYS = {"PREF_SHAKE_COUNT", "PREF_SHAKE_SPEED", "PREF_SHAKE_DURATION", "PREF_SHAKE_INFO"};

    /** Shakes seen by a fresh manager (count 5, speed 800, 1000 ms) for the given moves. */
    private int shakes(int moves, long stepMs, float delta) {
        // A one-element array lets the lambda below count the shakes.
        final int[] fired = {0};
        ShakeManager m = new ShakeManager(app);
        m.setShakeCount(5);
        m.setForseThreshold(800);
        m.setShakeDuration(1000);
        m.setShakeManagerListener(() -> fired[0]++);
        // IsSupport is true because setUp made sure an accelerometer exists.
        assertTrue(m.IsSupport());
        m.StartWork();
        assertTrue(sensors.hasListener(m));
        shake(moves, stepMs, delta);
        m.ReleaseAll();
        // ReleaseAll unregisters the manager, so managers from earlier calls do not count shakes
        // in later ones.
        assertFalse(sensors.hasListener(m));
        return fired[0];
    }

    /** A baseline sample, then moves samples stepMs apart swinging each axis by delta. */
    private void shake(int moves, long stepMs, float delta) {
        // The baseline sample uses the current clock without advancing it.
        sample(0);
        for (int k = 1; k <= moves; k++) {
            t += stepMs;
            // Odd moves swing every axis to delta and even moves go back to 0, so each step
            // changes each axis by delta.
            sample(k % 2 == 1 ? delta : 0);
        }
    }

    private void sample(float v) {
        // The sensor timestamp is in nanoseconds: t ms times 1,000,000.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(new float[]{v, v, v}).setTimestamp(t * 1000000L).build());
    }

    private static void assertStarted(boolean expected, Intent started) {
        if (expected) assertEquals(ShakeSvc.class.getName(), started.getComponent().getClassName());
        else assertNull(started);
    }

    private static void idle() {
        // Runs all tasks posted to the main looper, such as preference updates and dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static w_settings open() {
        w_settings a = Robolectric.buildActivity(w_settings.class).setup().get();
        // Switches to the shake page and waits for the fragment to appear.
        a.setFragment(1);
        idle();
        return a;
    }

    private static f_settings_shake page(w_settings a) {
        return (f_settings_shake) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Preference pref(f_settings_shake p, String key) {
        return p.findPreference(key);
    }

    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static <T extends View> T find(Class<T> type) {
        // Searches the latest dialog's window views for a view of the given type.
        return ScreensFixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }
}

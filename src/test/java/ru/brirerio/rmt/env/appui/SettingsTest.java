/*
 * Drives the settings screen as a user would. Each click looks a preference up by key on whatever
 * page is currently in content_frame, clicks it and drains the main looper. Dialogs are answered
 * through the latest shown dialog. Results are checked in three places: the stored values read
 * back through SettingsManager, the row summaries, and, for the list toggles, the rows of a
 * separately started w_one. Page navigation is checked by the fragment class in content_frame and
 * by whether the activity is finishing.
 */
package ru.brirerio.rmt.env.appui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.db.StorageRecords;
import ru.brirerio.rmt.env.db.TblRecords;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.utils.AppFileIO;
import ru.brirerio.rmt.env.utils.Utils;

/** The settings screen w_settings with its main page f_settings, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void folderRowStoresThePickedTreeAndResetClearsIt() {
        w_settings a = open();
        // The folder row first shows a dialog; its positive button starts the system tree picker
        // for result with request code 42.
        click(a, "PREF_PATH_RECORD");
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.intent.getAction());
        assertEquals(42, req.requestCode);

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        // Replays the picker's answer with read and write grants. The tree URI string is stored,
        // and the summary maps primary:Music to the Music folder under external storage.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        idle();
        assertEquals(tree.toString(), setting("PATH_RECORD_USER_LP"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Music").getPath(),
                summary(a, "PREF_PATH_RECORD"));

        click(a, "PREF_PATH_RECORD");
        // The neutral button clears the stored value to "" and the summary falls back to the
        // default records folder.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", setting("PATH_RECORD_USER_LP"));
        assertEquals(AppFileIO.GetDefaultDirRecords(a), summary(a, "PREF_PATH_RECORD"));
    }

    @Test
    public void chosenSoundIsStoredAndShownAndNeutralClearsIt() throws IOException {
        // The sound file sits in the external storage root, which is where the sound dialog's list
        // finds it by name.
        File sound = new File(Environment.getExternalStorageDirectory(), "ding.ogg");
        write(sound);
        w_settings a = open();
        click(a, "PREF_NOTIFY_SOUND");
        ListView list = ScreensFixture.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int pos = 0;
        while (!"ding.ogg".equals(list.getItemAtPosition(pos))) pos++;
        list.performItemClick(null, pos, pos);
        idle();
        // The full path of the picked file is stored and shown, not just the name picked from the
        // list.
        assertEquals(sound.getPath(), setting("V_NOTIFY_RECORD_SOUND"));
        assertEquals(sound.getPath(), summary(a, "PREF_NOTIFY_SOUND"));

        click(a, "PREF_NOTIFY_SOUND");
        press(DialogInterface.BUTTON_NEUTRAL);
        // Neutral clears the sound to "" and the summary shows the sound_not_set text.
        assertEquals("", setting("V_NOTIFY_RECORD_SOUND"));
        assertEquals(a.getString(R.string.sound_not_set), summary(a, "PREF_NOTIFY_SOUND"));
    }

    @Test
    public void listTogglesHideCommentAndFormatInTheMainList() throws IOException {
        File f = new File(ctx.getFilesDir(), "r1.mp3");
        write(f);
        // Record times are in seconds, so the current time is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        StorageRecords st = new StorageRecords(ctx, Utils.ModeWorkStorage.WriteAndRead);
        assertTrue(st.IntWork());
        TblRecords t = st.GetTableRecords();
        // Unlike ScreensFixture.push, this record holds the full file path and empty settings; the
        // row shows mp3, the file's own extension.
        t.PushNewRecord(now, "r1", ItemRecord.ModeSaveStorage.Internal, f.getParent(), 0, "", f.getPath(), 1);
        HashMap<String, String> comment = new HashMap<>();
        comment.put(TblRecords.Field_Comment, "call back");
        t.UpdateRecordFromId("r1", comment);
        // An end time marks the record finished, which the main list needs before it shows the
        // record.
        t.UpdateRecordFromIdOnlyTimeEnded("r1", now + 60);
        st.CloseBd();

        ActivityController<w_one> one = Robolectric.buildActivity(w_one.class).setup();
        idle();
        View row = firstRow(one.get());
        TextView text = (TextView) row.findViewById(R.id.csComment);
        TextView format = (TextView) row.findViewById(R.id.typeFormatFile);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("call back", text.getText().toString());
        assertEquals(View.VISIBLE, format.getVisibility());
        assertEquals("mp3", format.getText().toString());

        // The main screen is stopped while the settings screen changes the toggles, then
        // restarted, so the test checks that its return picks up the new values.
        one.pause().stop();
        w_settings a = open();
        // Each click flips a toggle that starts on; the rows then hide the comment and the format
        // as GONE.
        click(a, "VISIBLE_COMMENT_RECORD");
        click(a, "VISIBLE_EXT_FILE_RECORD");
        one.restart().start().resume();
        idle();
        row = firstRow(one.get());
        assertEquals(View.GONE, row.findViewById(R.id.csComment).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.typeFormatFile).getVisibility());
    }

    @Test
    public void shakeRowOpensPageOneBackAndUpReturnAndSyncRowOpensItsHost() {
        w_settings a = open();
        // The shake row swaps the page inside the same activity, and back returns to page 0
        // without finishing.
        click(a, "PREF_SHAKE");
        assertTrue(page(a) instanceof f_settings_shake);
        a.onBackPressed();
        idle();
        assertTrue(page(a) instanceof f_settings);
        assertFalse(a.isFinishing());

        click(a, "PREF_SHAKE");
        assertTrue(page(a) instanceof f_settings_shake);
        // The Up item is handled here, returning true and going back one page like back does.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        idle();
        assertTrue(page(a) instanceof f_settings);
        assertFalse(a.isFinishing());

        // The sync row starts a separate activity; building it from the captured intent checks
        // that it puts f_sync_settings in its own content frame.
        click(a, "PREF_SYNC");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(w_sync_settings.class.getName(), i.getComponent().getClassName());
        w_sync_settings s = Robolectric.buildActivity(w_sync_settings.class, i).setup().get();
        idle();
        assertTrue(s.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof f_sync_settings);

        // Back on page 0 closes the screen
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void afterRecreationOnTheShakePageBackReturnsToPageZero() {
        ActivityController<w_settings> c = Robolectric.buildActivity(w_settings.class).setup();
        idle();
        click(c.get(), "PREF_SHAKE");
        // After recreation the shake page is restored, and back must still return to page 0 rather
        // than close the screen.
        c.recreate();
        idle();
        w_settings a = c.get();
        assertTrue(page(a) instanceof f_settings_shake);
        a.onBackPressed();
        idle();
        assertTrue(page(a) instanceof f_settings);
        assertFalse(a.isFinishing());
    }

    // --- helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static w_settings open() {
        w_settings a = Robolectric.buildActivity(w_settings.class).setup().get();
        idle();
        return a;
    }

    private static Fragment page(w_settings a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Looks the key up on the current page only, so a key from another page gives null and the
     * click throws.
     */
    private static void click(w_settings a, String key) {
        ((PreferenceFragmentCompat) page(a)).findPreference(key).performClick();
        idle();
    }

    /**
     * String.valueOf turns a null summary into "null" instead of throwing.
     */
    private static String summary(w_settings a, String key) {
        return String.valueOf(((PreferenceFragmentCompat) page(a)).findPreference(key).getSummary());
    }

    /**
     * Acts on the latest shown dialog, which must be an AlertDialog.
     */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private String setting(String key) {
        // Reads through the app's SettingsManager with a null default, so a key never written
        // comes back null, unlike the cleared "".
        return SettingsManager.getInstance(ctx).GetString(key, null);
    }

    private static void write(File f) throws IOException {
        // Creates missing parent folders, such as the external storage root, before writing 64
        // zero bytes.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[64]);
        }
    }

    /**
     * Forces a layout so that rows exist; returns null when the list bound no rows.
     */
    private static View firstRow(w_one one) {
        RecyclerView list = (RecyclerView) one.findViewById(R.id.list_records);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }
}

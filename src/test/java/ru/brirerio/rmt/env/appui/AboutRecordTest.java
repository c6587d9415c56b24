/*
 * Drives the record details screen against records and notes written into the app's own tables
 * through ScreensFixture. open() starts w_about_record with the record id as an intent extra and
 * drains the main looper. The tests then read label texts and drive the note seek bar, the toolbar
 * menu and the dialogs, and they check both the screen and the stored rows. Dialogs are reached
 * through ShadowDialog.getLatestDialog, so answer() always acts on whichever dialog was shown
 * last.
 */
package ru.brirerio.rmt.env.appui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brirerio.rmt.env.appui.ScreensFixture.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.customs.NoteSeekBar;
import ru.brirerio.rmt.env.db.ItemNote;

/** The record details screen w_about_record: labels, notes, menu actions and the unknown id. */
@RunWith(RobolectricTestRunner.class)
public class AboutRecordTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so that a test can run lifecycle steps after open(), as the unknown-id test
     * does to tear the screen down while its dialog is still showing.
     */
    private ActivityController<w_about_record> ctl;

    private w_about_record open(String id) {
        Intent intent = new Intent(ctx, w_about_record.class).putExtra(w_about_record.EXTRA_ID_RECORD_FOR_VIEW, id);
        // setup() takes the activity through create, start and resume; the idle() after it runs
        // whatever the screen posted, such as a dialog.
        ctl = Robolectric.buildActivity(w_about_record.class, intent).setup();
        idle();
        return ctl.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Menu menu(Activity a) {
        idle();
        // Idles first so that any menu rebuild queued by the last action has run before item
        // visibility is read.
        return ((Toolbar) a.findViewById(R.id.materialup_toolbar)).getMenu();
    }

    /** Types into the latest dialog's input and presses its positive button. */
    private static void answer(String input) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null input skips typing, for confirm dialogs that have no field; find() returns the
        // first EditText in the dialog's view tree.
        if (input != null) find(d.getWindow().getDecorView(), EditText.class).setText(input);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void labelsForTheStoredSettings() throws Exception {
        // Each stored SETTINGS field maps to a label: 2 channels becomes Stereo, source 1 becomes
        // Mic, 128000 becomes 128 kbps, codec 3 becomes AAC and output 2 becomes MPEG_4. These are
        // the names Utils gives MediaRecorder's AAC and MPEG_4 constants.
        File f = push(ctx, "m4a", 1000, true, SETTINGS, 0);
        w_about_record a = open("m4a");
        assertEquals("Stereo", text(a, R.id.value_chan));
        assertEquals("Mic", text(a, R.id.value_source));
        assertEquals("128 kbps", text(a, R.id.value_bitrate));
        assertEquals("44100 Hz", text(a, R.id.value_freq));
        assertEquals("AAC", text(a, R.id.value_codec));
        assertEquals("MPEG_4", text(a, R.id.value_out));
        // With format 0 the final output reads m4a, which here is also the record id, so this
        // check alone does not tell the two apart.
        assertEquals("m4a", text(a, R.id.value_final_out));
        // push stores the directory with a trailing '/' plus the bare file name, so the shown path
        // is the two joined, equal to File.getPath() of filesDir/m4a.rec.
        assertEquals(f.getPath(), text(a, R.id.value_fp));

        // ogg: only channels, source and frequency; the quality is shown one-based
        push(ctx, "ogg", 2000, true, SETTINGS + ",4", 2);
        a = open("ogg");
        assertEquals("Stereo", text(a, R.id.value_chan));
        assertEquals("---", text(a, R.id.value_bitrate));
        assertEquals("44100 Hz", text(a, R.id.value_freq));
        assertEquals("---", text(a, R.id.value_codec));
        assertEquals("---", text(a, R.id.value_out));
        assertEquals("ogg (" + a.getString(R.string.ogg_quality) + ": 5)", text(a, R.id.value_final_out));
    }

    @Test
    public void noteAddedAtTheBarRefusedAtZeroAndGoneTo() throws Exception {
        push(ctx, "r", 1000, true, SETTINGS, 0); // 100 s, so the bar's percent is the second
        // The 60 s note exists before the screen opens, so the store starts with one note and the
        // go-to list later has a second entry.
        note(ctx, "r", 60, "later");
        w_about_record a = open("r");
        NoteSeekBar bar = a.findViewById(R.id.progressBarRecord);
        View add = a.findViewById(R.id.imageViewAddNote);

        add.performClick(); // bar at 0 s
        idle();
        // No dialog has been shown yet in this test, so null here proves the click at 0 s opened
        // none; the note_more_null text is shown instead.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(texts(a.getWindow().getDecorView()).contains(a.getString(R.string.note_more_null)));
        assertEquals(1, notes(ctx, "r").size());

        bar.setProgress(25);
        add.performClick();
        answer("intro");
        List<ItemNote> n = notes(ctx, "r");
        assertEquals(2, n.size());
        // The 25 s note comes back before the 60 s one, and the bar's dots follow the same time
        // order.
        assertEquals(25, n.get(0).TimeLine);
        assertEquals("intro", n.get(0).Comment);
        assertArrayEquals(new int[]{25, 60}, bar.getDotsPositions());

        // Reset to 0 so that reaching 60 afterwards can only come from the item click.
        bar.setProgress(0);
        a.findViewById(R.id.imageGoToNote).performClick();
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Item 1 is the 60 s note, labelled with its [mm:ss] time and its text.
        assertEquals("[01:00] later", items.getAdapter().getItem(1).toString());
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        assertEquals(60, bar.getProgress());
        // The status label follows the new position: 60 s formats as 01:00.
        assertEquals("01:00", text(a, R.id.seekStatusRecord));
    }

    @Test
    public void aDragWhilePlayingSeeksOnceSoPauseAndResumeKeepThePlace() throws Exception {
        // Every data source reports 100000 ms, matching the 100 s record, so a bar percent equals
        // a second of playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        push(ctx, "r", 1000, true, SETTINGS, 0); // 100 s
        w_about_record a = open("r");
        NoteSeekBar bar = a.findViewById(R.id.progressBarRecord);
        View play = a.findViewById(R.id.actionRecord);
        // Plays, then replays a user drag: start tracking, move to 50, stop tracking. Ten more
        // seconds of playback reach 01:00, and pausing then resuming must keep that place rather
        // than go back to the drag point at 50.
        play.performClick();
        a.onStartTrackingTouch(bar);
        bar.setProgress(50);
        a.onProgressChanged(bar, 50, true);
        a.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        play.performClick(); // pause at 01:00
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:00", text(a, R.id.seekStatusRecord));
    }

    @Test
    public void favouriteCommentAndDeleteFromTheMenu() throws Exception {
        File f = push(ctx, "r", 1000, true, SETTINGS, 0);
        w_about_record a = open("r");
        assertTrue(menu(a).findItem(R.id.about_add_favorite).isVisible());
        // Adding a favourite writes the flag and swaps the add item for the remove item; removing
        // reverses both.
        menu(a).performIdentifierAction(R.id.about_add_favorite, 0);
        assertTrue(record(ctx, "r").isIsFavorite());
        assertFalse(menu(a).findItem(R.id.about_add_favorite).isVisible());
        assertTrue(menu(a).findItem(R.id.about_del_favorite).isVisible());
        menu(a).performIdentifierAction(R.id.about_del_favorite, 0);
        assertFalse(record(ctx, "r").isIsFavorite());
        assertTrue(menu(a).findItem(R.id.about_add_favorite).isVisible());

        // The comment is saved to the record and shown in the csPhone view, which becomes visible.
        menu(a).performIdentifierAction(R.id.about_do_comment, 0);
        answer("call back");
        assertEquals("call back", record(ctx, "r").getCommentRecord());
        assertEquals("call back", text(a, R.id.csPhone));
        assertEquals(View.VISIBLE, a.findViewById(R.id.csPhone).getVisibility());

        menu(a).performIdentifierAction(R.id.about_delete, 0);
        assertTrue(f.exists()); // nothing before the confirm
        // Only the positive answer removes both the row and the file, and the screen then
        // finishes.
        answer(null);
        assertNull(record(ctx, "r"));
        assertFalse(f.exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void unknownIdShowsTheErrorDialog() {
        // No record has this id, so the screen shows a dialog with the fail_get_record_info text
        // instead of the details.
        w_about_record a = open("missing");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(texts(d.getWindow().getDecorView()).contains(a.getString(R.string.fail_get_record_info)));
        // Runs pause, stop and destroy while the error dialog is still open, exercising teardown
        // of a screen that loaded no record.
        ctl.pause().stop().destroy();
    }
}

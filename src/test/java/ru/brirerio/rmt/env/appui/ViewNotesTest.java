/*
 * Checks the notes screen for one record. Notes are stored through ScreensFixture, the screen is
 * started with the record id as an extra, and loaded() waits until the adapter stops showing its
 * progress row. Rows are then compared by their visible texts. A delete goes through the screen's
 * popup handler and is checked in both the list and the store. A recreation follows, checking that
 * the record id survives.
 */
package ru.brirerio.rmt.env.appui;

import static org.junit.Assert.assertEquals;
import static ru.brirerio.rmt.env.appui.ScreensFixture.*;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import ru.brirerio.rmt.env.R;
import ru.brirerio.rmt.env.appui.cmn.NoteAdapter;
import ru.brirerio.rmt.env.db.ItemNote;

/** The notes screen w_view_notes with NoteAdapter. */
@RunWith(RobolectricTestRunner.class)
public class ViewNotesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void notesOfTheRecordListedWithTimesAndOneDeleted() throws Exception {
        push(ctx, "r", 1000, true, SETTINGS, 0);
        // Notes are written out of time order, and one belongs to another record, so the screen
        // must filter by id and sort by time.
        note(ctx, "r", 70, "second");
        note(ctx, "r", 5, "first");
        note(ctx, "other", 9, "not this record");
        Intent intent = new Intent(ctx, w_view_notes.class).putExtra(w_view_notes.EXTRA_ID_RECORD_FOR_VIEW_NOTES, "r");
        ActivityController<w_view_notes> ctl = Robolectric.buildActivity(w_view_notes.class, intent).setup();
        w_view_notes screen = ctl.get();
        RecyclerView list = loaded(screen);
        NoteAdapter adapter = (NoteAdapter) list.getAdapter();
        assertEquals(2, list.getChildCount());
        assertEquals("00:05|first", texts(list.getChildAt(0)));
        assertEquals("01:10|second", texts(list.getChildAt(1)));

        // Calls the row popup handler directly with the first row's note; the 5 s note disappears
        // from both the adapter and the store, and the other record's note stays.
        screen.OnPopupMenuClick(0, adapter.getDataSet().get(0), R.id.popup_note_delete);
        layout(list);
        assertEquals(1, list.getChildCount());
        assertEquals("01:10|second", texts(list.getChildAt(0)));
        List<ItemNote> left = notes(ctx, "r");
        assertEquals(1, left.size());
        assertEquals(70, left.get(0).TimeLine);
        assertEquals(1, notes(ctx, "other").size());

        // A recreated screen (a rotation) keeps its record
        ctl.recreate();
        // After recreate the list is a new view, so it is looked up and waited on again.
        list = loaded(ctl.get());
        assertEquals(1, list.getChildCount());
        assertEquals("01:10|second", texts(list.getChildAt(0)));
    }

    /** The list once its load, posted from a thread, has run. */
    private static RecyclerView loaded(w_view_notes screen) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.list_notes);
        NoteAdapter adapter = (NoteAdapter) list.getAdapter();
        // Polls at most 200 times, each a 10 ms sleep and then an idle, about 2 s in all, while
        // position 0 is still the progress row. On timeout it falls through without failing, and
        // the later count checks report it.
        for (int i = 0; i < 200 && adapter.getItemViewType(0) == NoteAdapter.VIEW_PROGRESS; i++) {
            Thread.sleep(10);
            idle();
        }
        layout(list);
        return list;
    }
}

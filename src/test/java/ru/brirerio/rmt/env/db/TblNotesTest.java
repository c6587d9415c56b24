/*
 * Exercises TblNotes on a real database opened through StorageNotes. Notes are keyed by record id
 * and time. A push at a time already used for that record replaces the old note. Lists for a
 * record come back in ascending time order, and deleting by time removes exactly one note.
 */
package ru.brirerio.rmt.env.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.brirerio.rmt.env.utils.Utils;

/**
 * The notes table through the real StorageNotes file.
 */
@RunWith(RobolectricTestRunner.class)
public class TblNotesTest {

    @Test
    public void noteAtSameTimeReplacesOrderedByTimeAndDeletedByTime() {
        // IntWork must succeed before GetTableNotes is called, since the table is taken from the
        // opened storage.
        StorageNotes storage = new StorageNotes(RuntimeEnvironment.getApplication(), Utils.ModeWorkStorage.WriteAndRead);
        assertTrue(storage.IntWork());
        TblNotes tbl = storage.GetTableNotes();
        // Times are pushed out of order (30, 10, 20) so the ascending order below comes from the
        // table and not from insertion order.
        assertTrue(tbl.PushNewNote(30, "third", "r1"));
        assertTrue(tbl.PushNewNote(10, "first", "r1"));
        assertTrue(tbl.PushNewNote(20, "second", "r1"));
        // Same time as the first r1 note but another record id, so it is stored as its own row.
        assertTrue(tbl.PushNewNote(10, "other record", "r2"));
        // Same record and time as the "first" note, so it replaces that note and the r1 count
        // stays at three.
        assertTrue(tbl.PushNewNote(10, "first again", "r1"));

        List<ItemNote> notes = tbl.GetListNotes("r1");
        // Five pushes minus the one replacement leave three notes for r1.
        assertEquals(3, notes.size());
        assertEquals(10, notes.get(0).TimeLine);
        assertEquals("first again", notes.get(0).Comment);
        assertEquals(20, notes.get(1).TimeLine);
        assertEquals(30, notes.get(2).TimeLine);
        assertEquals("other record", tbl.GetSingleNoteByTime("r2", 10).Comment);
        // Size counts rows across all records: 3 for r1 plus 1 for r2.
        assertEquals(4, tbl.Size());

        assertTrue(tbl.DeleteFromTime("r1", 20));
        // The second delete returns false because no note is left at that time.
        assertFalse(tbl.DeleteFromTime("r1", 20));
        assertNull(tbl.GetSingleNoteByTime("r1", 20));
        assertEquals(2, tbl.GetListNotes("r1").size());
        assertEquals(1, tbl.GetListNotes("r2").size());
        assertTrue(tbl.GetListNotes("none").isEmpty());
        // Closes the database so the next test opens it afresh.
        storage.CloseBd();
    }
}

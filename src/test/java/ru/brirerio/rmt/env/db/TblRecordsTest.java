/*
 * Exercises TblRecords on a real database opened through StorageRecords. Each test pushes records
 * backed by real files in the app's files folder. It then checks listing by period, favourite
 * flag, comment text, count and total size, along with the new and unsynced queries and deletion
 * by id, date range, duration and favourite flag. A record only shows in lists once its end time
 * is set. The last test builds a version 1 schema by hand and checks that opening upgrades it to
 * version 2 and keeps the old row.
 */
package ru.brirerio.rmt.env.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.brirerio.rmt.env.utils.Utils;

/**
 * The records table through the real StorageRecords file.
 */
@RunWith(RobolectricTestRunner.class)
public class TblRecordsTest {

    /**
     * Application context from Robolectric; it gives the files folder and the database path.
     */
    private Context ctx;
    /**
     * Null until open() runs, so tearDown only closes storage that a test actually opened.
     */
    private StorageRecords storage;
    /**
     * Taken from storage in open(); each helper below works on it.
     */
    private TblRecords tbl;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Closes the open database so the file is released before the next test.
        if (storage != null) storage.CloseBd();
    }

    /**
     * IntWork must succeed before GetTableRecords; each test calls this first.
     */
    private void open() {
        storage = new StorageRecords(ctx, Utils.ModeWorkStorage.WriteAndRead);
        assertTrue(storage.IntWork());
        tbl = storage.GetTableRecords();
    }

    // Pushes a record with a real file of the given size and finishes it when asked
    private void push(String id, long time, int bytes, boolean finish) throws Exception {
        // Records live in the files folder; the same directory string is passed as the record path
        // below.
        String dir = ctx.getFilesDir().getAbsolutePath() + File.separator;
        try (FileOutputStream out = new FileOutputStream(dir + id + ".m4a")) {
            out.write(new byte[bytes]);
        }
        // Pushes the record with internal storage, the file name id + ".m4a" and zeros for the
        // remaining numeric arguments.
        assertTrue(tbl.PushNewRecord(time, id, ItemRecord.ModeSaveStorage.Internal, dir, 0, "", id + ".m4a", 0));
        // Sets the end time 5 after the start; without this the record stays hidden from
        // GetListRecords.
        if (finish) assertTrue(tbl.UpdateRecordFromIdOnlyTimeEnded(id, time + 5));
    }

    /**
     * Updates one column of one record and asserts that the update reported success.
     */
    private void set(String id, String field, String value) {
        HashMap<String, String> m = new HashMap<>();
        m.put(field, value);
        assertTrue(tbl.UpdateRecordFromId(id, m));
    }

    /**
     * Reduces a list to its ids in order, so the order of a result can be compared in one assert.
     */
    private static List<String> ids(List<ItemRecord> list) {
        assertNotNull(list);
        List<String> out = new ArrayList<>();
        for (ItemRecord r : list) out.add(r.getIdRecord());
        return out;
    }

    /**
     * Builds a mutable list of the given strings to compare with ids().
     */
    private static List<String> of(String... s) {
        List<String> out = new ArrayList<>();
        for (String x : s) out.add(x);
        return out;
    }

    @Test
    public void listsShowFinishedRecordsByPeriodFavouriteAndComment() throws Exception {
        open();
        push("a", 100, 1, true);
        push("b", 200, 1, true);
        push("c", 300, 1, true);
        push("open", 250, 1, false);
        // Hidden until finished, newest first, numbered from 1
        List<ItemRecord> all = tbl.GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO);
        // Start times are a 100, b 200, c 300 and open 250. Open has no end time yet, so only
        // three records show, newest start first.
        assertEquals(of("c", "b", "a"), ids(all));
        // The first row in the list gets order number 1.
        assertEquals(1, all.get(0).getOrderNum());
        assertEquals("a.m4a", all.get(2).getFilePath());
        // Open is hidden from lists but still exists in the table.
        assertTrue(tbl.IsExistFromIdRecord("open"));
        assertTrue(tbl.UpdateRecordFromIdOnlyTimeEnded("open", 260));
        // Once finished, open sorts by its start time 250, between c and b; its end time 260 does
        // not affect the order.
        assertEquals(of("c", "open", "b", "a"), ids(tbl.GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO)));
        // The last record is the one with the newest start (c at 300), not the one finished most
        // recently.
        assertEquals("c", tbl.GetLastRecord().getIdRecord());

        // Bounds: strict or equal; 0 leaves an end open
        assertEquals(of("open", "b"), ids(tbl.GetListRecords(100, 300, false)));
        assertEquals(of("c", "open", "b", "a"), ids(tbl.GetListRecords(100, 300, true)));
        // A strict lower bound of 200 drops b, and an upper bound of 0 leaves the upper end open,
        // so open (250) and c (300) remain.
        assertEquals(of("c", "open"), ids(tbl.GetListRecords(200, 0, false)));
        // A lower bound of 0 is open, and an inclusive upper bound of 200 keeps b itself along
        // with a.
        assertEquals(of("b", "a"), ids(tbl.GetListRecords(0, 200, true)));

        // Favourite filters
        set("b", TblRecords.Field_IsFavorite, "1");
        // The favourite column written as "1" reads back as true.
        assertTrue(tbl.GetRecordFromIdRecord("b").isIsFavorite());
        assertEquals(of("b"), ids(tbl.GetListRecords(0, 0, TblRecords.ONLY_FAVORITE)));
        // The non-favourite filter returns the other three in the same newest-first order.
        assertEquals(of("c", "open", "a"), ids(tbl.GetListRecords(0, 0, TblRecords.ONLY_NON_FAVORITE)));

        // Comment filter: a bound substring match, combined with the other conditions
        set("a", TblRecords.Field_Comment, "call with Bob");
        set("c", TblRecords.Field_Comment, "it's bob's line");
        // Both comments match "bob" even though a's comment has an upper-case letter. The
        // apostrophe in c's comment does not disturb the search.
        assertEquals(of("c", "a"), ids(tbl.GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO, false, "bob")));
        // The strict upper bound 250 excludes c, so only a is left out of the two matching
        // records.
        assertEquals(of("a"), ids(tbl.GetListRecords(0, 250, TblRecords.ONLY_NON_FAVORITE, false, "bob")));
        // An empty search text applies no comment filter, so all four finished records return.
        assertEquals(4, tbl.GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO, false, "").size());
        assertTrue(tbl.GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO, false, "nobody").isEmpty());
    }

    @Test
    public void countAndSizeLimitsKeepTheCrossingRecord() throws Exception {
        open();
        push("r1", 100, 40, true);
        push("r2", 200, 40, true);
        push("r3", 300, 40, true);
        push("r4", 400, 40, true);
        // A count limit of 2 keeps the two newest records.
        assertEquals(of("r4", "r3"), ids(tbl.GetListRecords(0, 0, 2)));
        // A count limit of 0 sets no limit.
        assertEquals(4, tbl.GetListRecords(0, 0, 0).size());
        // 40 + 40 + 40 crosses 100 on the third record, which stays
        assertEquals(of("r4", "r3", "r2"),
                ids(tbl.GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO, 0, 100, false, null)));
        // Four 40-byte files total 160 bytes, so a size limit of 160 lets all four through.
        assertEquals(of("r4", "r3", "r2", "r1"),
                ids(tbl.GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO, 0, 160, false, null)));
        // The count limit is checked first
        assertEquals(of("r4"), ids(tbl.GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO, 1, 10, false, null)));
    }

    @Test
    public void newTotalAndUnsyncedList() throws Exception {
        open();
        push("a", 100, 1, true);
        push("b", 200, 1, true);
        push("c", 300, 1, true);
        push("open", 400, 1, false);
        // The new total counts the unfinished record too: a, b, c and open are all new after a
        // push.
        assertEquals(4, tbl.GetNewTotal());
        set("a", TblRecords.Field_IsNew, "0");
        // Clearing the new flag on a drops the total from 4 to 3.
        assertEquals(3, tbl.GetNewTotal());
        assertFalse(tbl.GetRecordFromIdRecord("a").isIsNew());

        // Unfinished and synced rows are left out; sync_date 0 counts as unsynced
        set("b", TblRecords.Field_DateSync, "1700000000");
        set("c", TblRecords.Field_DateSync, "0");
        List<ItemRecord> unsynced = tbl.GetListCallRecordsNonSync();
        // Of the finished records, b has a sync date, so c (300) and a (100) remain, newest first.
        assertEquals(of("c", "a"), ids(unsynced));
        // a never had a sync date set and reads back a sync time of 0.
        assertEquals(0, unsynced.get(1).getTimeSync());
        // The sync date written as text reads back as the same long.
        assertEquals(1700000000L, tbl.GetRecordFromIdRecord("b").getTimeSync());
    }

    @Test
    public void deletesByIdFavouriteRangeAndDuration() throws Exception {
        open();
        // Six finished records with start times 100 to 600.
        for (int i = 1; i <= 6; i++) push("r" + i, i * 100, 1, true);
        assertTrue(tbl.DeleteFromIdRecord("r6"));
        // Deleting an id that is already gone returns false.
        assertFalse(tbl.DeleteFromIdRecord("r6"));
        assertNull(tbl.GetRecordFromIdRecord("r6"));
        assertEquals(5, tbl.Size());

        // Date range: strict keeps the bounds, equal takes them
        assertEquals(1, tbl.DeleteFromDateRange(100, 300, false));
        assertFalse(tbl.IsExistFromIdRecord("r2"));
        // Inclusive bounds now take r1 and r3, and r2 is already gone, so 2 are deleted and r4 and
        // r5 remain.
        assertEquals(2, tbl.DeleteFromDateRange(100, 300, true));
        assertEquals(2, tbl.Size());

        // Minimum duration in minutes, compared in seconds; a NULL duration is kept
        push("fav", 700, 1, true);
        // A duration of 59 is under one minute.
        assertTrue(tbl.UpdateRecordFromIdOnlyDuration("r4", 59));
        // A duration of 60 is exactly one minute.
        assertTrue(tbl.UpdateRecordFromIdOnlyDuration("r5", 60));
        // A minimum of 1 minute means 60 seconds. Only r4 at 59 is deleted; r5 at 60 stays, and
        // fav, which has no duration, stays too.
        assertEquals(1, tbl.DeleteFromMinDuration(1));
        assertEquals(of("fav", "r5"), ids(tbl.GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO)));

        set("fav", TblRecords.Field_IsFavorite, "1");
        // After fav is marked favourite, only r5 is non-favourite and deleted.
        assertEquals(1, tbl.DeleteFromNonFavorite());
        assertEquals(of("fav"), ids(tbl.GetListRecords(0, 0, TblRecords.ALL_FAVORITE_TO)));
    }

    @Test
    public void upgradeFromVersionOneKeepsRowsAndAddsColumns() {
        // The file name must match the one StorageRecords opens, so the hand-built schema below is
        // what it finds.
        File file = ctx.getDatabasePath("storage_records.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Version 1 schema with 13 columns; it lacks the four columns that version 2 adds.
        v1.execSQL("CREATE TABLE mb_record_metadata (id_md INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "time_add INTEGER NOT NULL,time_update INTEGER,id_record TEXT,type_storage INTEGER NOT NULL,"
                + "path_save TEXT,p_audio INTEGER, is_new INTEGER, is_fav INTEGER, duration_record INTEGER, "
                + "record_comment TEXT, record_settings TEXT, file_path TEXT )");
        v1.execSQL("INSERT INTO mb_record_metadata (time_add, time_update, id_record, type_storage, path_save,"
                + " p_audio, is_new, is_fav, duration_record, record_comment, file_path)"
                + " VALUES (100, 105, 'old', 1, '/x/', 0, 1, 1, 42, 'kept', 'old.m4a')");
        // Version 1 makes the next open by StorageRecords run its upgrade path.
        v1.setVersion(1);
        // Closed so StorageRecords can open the same file.
        v1.close();

        open();
        ItemRecord old = tbl.GetRecordFromIdRecord("old");
        // The row written under version 1 survives the upgrade.
        assertNotNull(old);
        assertEquals("kept", old.getCommentRecord());
        assertEquals(42, old.getDurationRecord());
        assertTrue(old.isIsFavorite());
        HashMap<String, String> m = new HashMap<>();
        m.put(TblRecords.Field_TagSync, "tag");
        m.put(TblRecords.Field_DateSync, "7");
        m.put(TblRecords.Field_DocumentFile, "content://x");
        m.put(TblRecords.Field_TypeFormat, "2");
        // Writing the new columns only succeeds if the upgrade added them.
        assertTrue(tbl.UpdateRecordFromId("old", m));
        old = tbl.GetRecordFromIdRecord("old");
        assertEquals("tag", old.getTagSync());
        assertEquals(2, old.getTypeFormat());
        storage.CloseBd();
        // Set to null so tearDown does not close the storage a second time.
        storage = null;

        // Reopened read-only to inspect the result without going through StorageRecords.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, db.getVersion());
        List<String> cols = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(mb_record_metadata)", null)) {
            while (c.moveToNext()) cols.add(c.getString(1));
        }
        db.close();
        assertTrue(cols.containsAll(of("record_full_path", "sync_tag", "sync_date", "type_format")));
        // 13 version-1 columns plus the 4 added ones give 17.
        assertEquals(17, cols.size());
    }
}

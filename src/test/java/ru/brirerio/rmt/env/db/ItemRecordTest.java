/*
 * Checks that an ItemRecord written by ToJsonString and read back by RecoveryFromJsonLine keeps
 * every field. It also checks what a parse yields for absent keys and for text that is not JSON. A
 * fully filled record goes through the round trip first. After that its comment is set to null,
 * then an empty object and plain text are parsed.
 */
package ru.brirerio.rmt.env.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The JSON line a record is saved as and read back from.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemRecordTest {

    @Test
    public void jsonRoundTripAndDefaultsOfMissingKeys() {
        // Every field is set to a value that differs from the defaults checked further down, so a
        // field dropped in the round trip would fail its own assert.
        ItemRecord r = new ItemRecord();
        r.setIdRecord("id1");
        r.setPath("/p/");
        r.setFilePath("f.mp3");
        r.setDocumentFile("content://d/1");
        r.setCommentRecord("note");
        r.setSettingsRecord("{\"a\":1}");
        r.setTagSync("tag");
        r.setTimeRecord(1700000000123L);
        r.setTimeSync(1700000001L);
        r.setDurationRecord(75);
        r.setNumRecord(3);
        r.setIsFavorite(true);
        r.setIsNew(false);
        r.setSaveStorage(ItemRecord.ModeSaveStorage.Internal);
        r.setTypeFormat(2);

        // The JSON string from ToJsonString is parsed into a separate object, so each getter below
        // reads a value taken from the text and not from r.
        ItemRecord b = ItemRecord.RecoveryFromJsonLine(r.ToJsonString());
        assertEquals("id1", b.getIdRecord());
        assertEquals("/p/", b.getPath());
        assertEquals("f.mp3", b.getFilePath());
        assertEquals("content://d/1", b.getDocumentFile());
        assertEquals("note", b.getCommentRecord());
        assertEquals("{\"a\":1}", b.getSettingsRecord());
        assertEquals("tag", b.getTagSync());
        assertEquals(1700000000123L, b.getTimeRecord());
        assertEquals(1700000001L, b.getTimeSync());
        assertEquals(75, b.getDurationRecord());
        assertEquals(3, b.getNumRecord());
        assertTrue(b.isIsFavorite());
        assertFalse(b.isIsNew());
        assertEquals(ItemRecord.ModeSaveStorage.Internal, b.getSaveStorage());
        assertEquals(2, b.getTypeFormat());

        // A null comment is left out and comes back as ""
        r.setCommentRecord(null);
        // Only the comment changes here; the other fields of r keep the values set above.
        assertEquals("", ItemRecord.RecoveryFromJsonLine(r.ToJsonString()).getCommentRecord());

        // An empty object has no keys at all, so every getter returns a parse default: "" for
        // text, 0 for numbers, false for flags.
        ItemRecord d = ItemRecord.RecoveryFromJsonLine("{}");
        assertEquals("", d.getIdRecord());
        assertEquals("", d.getTagSync());
        assertEquals(0, d.getDurationRecord());
        assertEquals(0, d.getTimeRecord());
        assertFalse(d.isIsFavorite());
        assertFalse(d.isIsNew());
        // A missing storage mode reads back as External, the opposite of the Internal written
        // above.
        assertEquals(ItemRecord.ModeSaveStorage.External, d.getSaveStorage());
        assertEquals(0, d.getTypeFormat());

        // Text that is not JSON gives null, not a record filled with defaults, so callers must
        // check the result.
        assertNull(ItemRecord.RecoveryFromJsonLine("not json"));
    }
}

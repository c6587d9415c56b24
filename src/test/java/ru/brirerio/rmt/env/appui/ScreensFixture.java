/*
 * Shared helpers for the screen tests. push, note, record and notes each open StorageRecords or
 * StorageNotes, assert that IntWork() succeeded, do one table operation and close the store, so
 * the tests see the same rows the screens read. The view helpers run posted main-looper work,
 * force a RecyclerView layout pass, gather visible texts and find the first view of a class in a
 * tree.
 */
package ru.brirerio.rmt.env.appui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import ru.brirerio.rmt.env.db.ItemNote;
import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.db.StorageNotes;
import ru.brirerio.rmt.env.db.StorageRecords;
import ru.brirerio.rmt.env.db.TblRecords;
import ru.brirerio.rmt.env.utils.Utils;

/** Records and notes stored through the app's own tables, and view helpers, for the screen tests. */
public final class ScreensFixture {

    /** chan,source,bitrate,freq,codec,out */
    static final String SETTINGS = "2,1,128000,44100,3,2";

    /** A 100 s record with a real file under filesDir; only a finished one gets its end time. */
    static File push(Context ctx, String id, long time, boolean finished, String settings, int format) throws IOException {
        // The file is named after the id with a .rec suffix and gets 2048 zero bytes so that it
        // exists with content; pushing the same id again overwrites it.
        File f = new File(ctx.getFilesDir(), id + ".rec");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[2048]); }
        StorageRecords s = new StorageRecords(ctx, Utils.ModeWorkStorage.WriteAndRead);
        assertTrue(s.IntWork());
        TblRecords t = s.GetTableRecords();
        // Stored as Internal, with the directory given with a trailing '/' and only the bare file
        // name, so screens join the two to get the file's path.
        assertTrue(t.PushNewRecord(time, id, ItemRecord.ModeSaveStorage.Internal,
                ctx.getFilesDir().getPath() + "/", 0, settings, f.getName(), format));
        // A duration of 100 makes the screens treat the record as 100 s long; a finished record
        // ends at time + 100.
        assertTrue(t.UpdateRecordFromIdOnlyDuration(id, 100));
        if (finished) assertTrue(t.UpdateRecordFromIdOnlyTimeEnded(id, time + 100));
        s.CloseBd();
        return f;
    }

    public static ItemRecord record(Context ctx, String id) {
        // OnlyRead is enough for a lookup. The tests expect null when no row has the id, as after
        // a delete.
        StorageRecords s = new StorageRecords(ctx, Utils.ModeWorkStorage.OnlyRead);
        assertTrue(s.IntWork());
        ItemRecord r = s.GetTableRecords().GetRecordFromIdRecord(id);
        s.CloseBd();
        return r;
    }

    static void note(Context ctx, String id, int time, String text) {
        StorageNotes s = new StorageNotes(ctx, Utils.ModeWorkStorage.WriteAndRead);
        assertTrue(s.IntWork());
        assertTrue(s.GetTableNotes().PushNewNote(time, text, id));
        s.CloseBd();
    }

    static List<ItemNote> notes(Context ctx, String id) {
        // Opened with the one-argument constructor, unlike the other helpers, which pass a mode.
        StorageNotes s = new StorageNotes(ctx);
        assertTrue(s.IntWork());
        List<ItemNote> n = s.GetTableNotes().GetListNotes(id);
        s.CloseBd();
        return n;
    }

    static void idle() {
        // Runs only tasks already due on the main looper; delayed ones such as playback progress
        // need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is posted, then a layout pass so the rows are bound. */
    static void layout(RecyclerView list) {
        idle();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    /** The visible texts under v, joined by "|". */
    static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        // Drops the '|' before the first text, giving for example "00:05|first", or "" when
        // nothing visible was found.
        return out.length() == 0 ? "" : out.substring(1);
    }

    private static void collect(View v, StringBuilder out) {
        // Unlike StartApp's walk, an invisible ViewGroup hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append('|').append(((TextView) v).getText());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first view of that class under v, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        // Pre-order: v is checked before its children, and each child's subtree is searched before
        // the next child's, so the first match in that order wins.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}

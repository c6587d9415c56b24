/*
 * Checks OperationRecords on both kinds of record. With a disk path set, it works on the file
 * there. With an empty path, it reads through a content URI served by a test provider.
 * CreateOutFilePath is checked for where a new record is written: the default folder, the file
 * name format and extension, and the case of a saved document tree that cannot be written to.
 */
package ru.brirerio.rmt.env.rec.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brirerio.auxiliary.utils.AppDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.utils.AppFileIO;

/**
 * A record's file in file mode and as a document, and where a new record is written by default.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationRecordsTest {

    @Test
    public void fileModeSizePathUriNameAndDelete() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The record's path is this folder with a trailing separator, and the file name is
        // appended to it.
        String dir = ctx.getFilesDir().getAbsolutePath() + File.separator;
        try (FileOutputStream out = new FileOutputStream(dir + "rec.m4a")) {
            out.write(new byte[5]);
        }
        ItemRecord r = new ItemRecord();
        r.setPath(dir);
        r.setFilePath("rec.m4a");
        // A document URI is also set, yet every result below comes from the file on disk because
        // the path is not empty.
        r.setDocumentFile("content://ignored/1");
        OperationRecords op = new OperationRecords(ctx, r);

        // The size is the 5 bytes written above.
        assertEquals(5, op.RecordSize());
        assertEquals(dir + "rec.m4a", op.RecordPathForUser());
        // The URI is the file scheme plus the full path.
        assertEquals("file://" + dir + "rec.m4a", op.GetUriString());
        assertEquals("rec.m4a", op.GetUserFrendlyFileName());

        // DeleteFileSize returns the bytes freed, here 5, and removes the file.
        assertEquals(5, op.DeleteFileSize());
        assertFalse(new File(dir + "rec.m4a").exists());
        // Once the file is gone, the size reads 0.
        assertEquals(0, op.RecordSize());
        // A second delete finds nothing: DeleteFile gives false and DeleteFileSize gives 0.
        assertFalse(op.DeleteFile());
        assertEquals(0, op.DeleteFileSize());
    }

    @Test
    public void createOutFilePathInDefaultFolder() {
        Context ctx = RuntimeEnvironment.getApplication();
        long time = 1700000000L;
        // An empty phone text and format 1 give a date-and-time file name with an .mp3 extension.
        AboutFutureRecord afr = OperationRecords.CreateOutFilePath(ctx, time, "", 12, 1);
        // Expected folder: the default records folder, then "env", then a folder named from the
        // time.
        String dir = AppFileIO.GetDefaultDirRecords(ctx) + File.separator + "env" + File.separator
                + AppDateTime.GetDirNameByUnixTime(time) + File.separator;
        assertEquals(dir, afr.getDirectoryPath());
        // CreateOutFilePath creates the folder itself, not only the path string.
        assertTrue(new File(dir).isDirectory());
        // File mode has no document.
        assertNull(afr.getDocumentFile());
        assertTrue(afr.getFileName(), afr.getFileName().matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}\\.\\d{2}\\.\\d{2}\\.mp3"));
        // The full path is the directory joined with the file name.
        assertEquals(dir + afr.getFileName(), afr.getFileFullPath());

        // An unknown format falls back to the first; a bad name pattern to number + phone
        SettingsManager.getInstance(ctx).SetString("FORMAT_FILE_NAME", "bad pattern q");
        // Format 9 is unknown and falls back to .m4a. The bad name pattern gives the number 12
        // followed by the phone 555.
        afr = OperationRecords.CreateOutFilePath(ctx, time, "555", 12, 9);
        assertEquals("12555.m4a", afr.getFileName());
        assertEquals(dir + "12555.m4a", afr.getFileFullPath());

        // A granted tree that can no longer be written to falls back to the default folder
        SettingsManager.getInstance(ctx).SetString("PATH_RECORD_USER_LP",
                "content://com.android.externalstorage.documents/tree/primary%3ARecords");
        // The saved tree URI was never granted in this test, so the result falls back to the
        // default folder with no document.
        afr = OperationRecords.CreateOutFilePath(ctx, time, "555", 12, 9);
        assertNull(afr.getDocumentFile());
        assertEquals(dir + "12555.m4a", afr.getFileFullPath());
    }

    @Test
    public void documentRecordIsReadAndClosed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "doc.m4a"))) {
            out.write(new byte[3333]);
        }
        // Registers the provider under the authority "test.records" so the record's content URI
        // resolves to it.
        Robolectric.setupContentProvider(FilesProvider.class, "test.records");
        ItemRecord r = new ItemRecord();
        // An empty path makes OperationRecords use the document URI.
        r.setPath("");
        r.setDocumentFile("content://test.records/doc.m4a");
        int read = 0;
        // try-with-resources closes the stream, and the loop counts bytes one at a time until end
        // of stream.
        try (InputStream in = new OperationRecords(ctx, r).GetStreamFile()) {
            while (in.read() != -1) read++;
        }
        // All 3333 bytes of the file came through the provider.
        assertEquals(3333, read);
    }

    /** Serves the app's files folder by name, read-only. */
    public static class FilesProvider extends android.content.ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The last path segment is the file name inside the files folder; "doc.m4a" for the
            // URI above.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Returning true lets the provider be attached.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations are not used by the test and return empty results.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}

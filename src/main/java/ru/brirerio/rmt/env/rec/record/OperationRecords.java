/*
 * Resolves a stored recording to either a plain file (directory path plus file name) or a document
 * URI string, and reads its size, deletes it, opens it, or builds URIs, paths and names for it.
 * Most instance methods choose a branch the same way: a non-empty file name first, then a
 * non-empty document URI, otherwise path concatenation. RecordPathForUser and GetStreamFile test
 * the directory path first instead. The static helpers map a format index onto
 * ItemsSettings.OUTS_EXT and build an AboutFutureRecord for a new recording, either inside an
 * env/day folder of a granted tree URI or in a plain directory.
 */
package ru.brirerio.rmt.env.rec.record;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;

import com.brirerio.auxiliary.utils.AppDateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.brirerio.rmt.env.db.ItemRecord;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.rec.settings.ItemsSettings;
import ru.brirerio.rmt.env.rec.settings.SettingsManager;
import ru.brirerio.rmt.env.utils.AppFileIO;
import ru.brirerio.rmt.env.utils.FileUtil;

public class OperationRecords {

    /**
     * Needed by every DocumentFile and content resolver call, so it must be a valid context for
     * the URI the record holds.
     */
    private Context _context;
    private ItemRecord _itemRecord;

    public OperationRecords(Context context, ItemRecord po) {
        _itemRecord = po;
        _context = context;
    }

    /**
     * Удалить файл записи и вернуть его размер
     *
     * @return 0 если файл не существует либо не удалось удалить, размер файла, если удалось удалить
     */
    public long DeleteFileSize() {
        // The size is read before deleting because it cannot be read afterwards. Both 0 (missing
        // file) and -1 (document reporting no length) skip deletion. A 2048-byte file that deletes
        // returns 2048; a failed delete returns 0.
        long fs = RecordSize();
        if (fs > 0) {
            if (DeleteFile())
                return fs;
        }
        return 0;
    }

    // Получить размер файла записи
    public long RecordSize() {
        // A plain file name takes priority even when a document URI is also stored.
        if((_itemRecord.getFilePath()!= null) && !_itemRecord.getFilePath().equals("")) {
            // Должны поддержать все версии
            return AppFileIO.FileSizeOnly(_itemRecord.getPath() + _itemRecord.getFilePath());
        }
        else
        if((_itemRecord.getDocumentFile() != null) && !_itemRecord.getDocumentFile().equals("")) {
            // The stored string is resolved as a single document; if that yields null the size is
            // reported as 0.
            DocumentFile df = GetDocFromUri();
            if (df == null)
                return 0;
            long flen = df.length(); // Размер файла
            // A non-positive length becomes -1, which DeleteFileSize treats like a missing file.
            return (flen>0) ? flen : -1;
        }
        else
        {   // Такого не должно быть
            return  AppFileIO.FileSizeOnly(_itemRecord.getPath() + _itemRecord.getFilePath());
        }
    }

    // Удалить файл записи, работу типов по АПИ
    public boolean DeleteFile()
    {
        if (_itemRecord == null) {
            Loger.ToLogDebug("Null _itemRecord!");
            return false;
        }
        if((_itemRecord.getFilePath()!= null) && !_itemRecord.getFilePath().equals("")) {
            // запись в файле
            String filePath = _itemRecord.getPath() + _itemRecord.getFilePath();
            // Checking existence first means a missing file is only logged, and the method ends
            // with false at the bottom.
            if (AppFileIO.IsFileExist(filePath)) {
                return AppFileIO.DeleteFile(filePath);
            }
            else
                Loger.ToLogDebug("File [not found] " + filePath);
        }
        else
        if((_itemRecord.getDocumentFile() != null) && !_itemRecord.getDocumentFile().equals("")) {
            // The result of DocumentFile.delete is passed straight through; a document that cannot
            // be resolved gives false.
            DocumentFile d = GetDocFromUri();
            if (d == null) {
                Loger.ToLogDebug("Failed delete becose doc = null!");
                return false;
            }
            else
                return d.delete();
        }
        else
        {
            String filePath = _itemRecord.getPath() + _itemRecord.getFilePath();
            if (AppFileIO.IsFileExist(filePath))
                return AppFileIO.DeleteFile(filePath);
            else
                Loger.ToLogDebug("File2 [not found] " + filePath);
        }
        // Reached only when a file path branch found no file.
        return false;
    }

    private DocumentFile GetDocFromUri()
    {
        // The string is parsed as a single-document URI, not a tree URI, so it must point at the
        // record itself.
        Uri uri = Uri.parse(_itemRecord.getDocumentFile());
        return DocumentFile.fromSingleUri(_context, uri);
    }

    // Всегда возвращает uri
    public String GetUriString()
    {
        if((_itemRecord.getFilePath()!= null) && !_itemRecord.getFilePath().equals("")) {
            return "file://" + _itemRecord.getPath() + _itemRecord.getFilePath();
        }
        else
        if((_itemRecord.getDocumentFile() != null) && !_itemRecord.getDocumentFile().equals("")) {
            // A stored document URI is returned unchanged, with no prefix.
            return _itemRecord.getDocumentFile();
        }
        else
            return "file://" + _itemRecord.getPath() + _itemRecord.getFilePath();
    }

    // Путь к файлу для юзверей
    public String RecordPathForUser()
    {
        // Tests the directory path rather than the file name, so any record with a directory takes
        // this branch.
        if((_itemRecord.getPath() != null) && !_itemRecord.getPath().equals("")) {
            return _itemRecord.getPath() + _itemRecord.getFilePath();
        }
        else
        if((_itemRecord.getDocumentFile() != null) && !_itemRecord.getDocumentFile().equals("")) {
            Uri uri = Uri.parse(_itemRecord.getDocumentFile());
            // Получаем путь к файлу записи
            String fullBasePathOfFile = FileUtil.getFullPathFromTreeUri(uri, _context);
            String mPathTemp = fullBasePathOfFile + File.separator + "env";
            // Appends "env" and the day folder named from the record time, the same layout
            // CreateOutFilePath creates. A base "/storage/x" gives "/storage/x/env/<day>/"
            // followed by the name.
            mPathTemp += File.separator + AppDateTime.GetDirNameByUnixTime(_itemRecord.getTimeRecord()) + File.separator;
            return mPathTemp + GetDisplayName(uri, _itemRecord.getFilePath());
        }
        else
            return _itemRecord.getPath() + _itemRecord.getFilePath();
    }

    public FileInputStream GetStreamFile() throws FileNotFoundException {
        if((_itemRecord.getPath()!= null) && !_itemRecord.getPath().equals("")) {
            return new FileInputStream(_itemRecord.getPath() + _itemRecord.getFilePath());
        }
        else
        if((_itemRecord.getDocumentFile() != null) && !_itemRecord.getDocumentFile().equals("")) {
            // Opens a read-only descriptor through the content resolver; a missing document throws
            // FileNotFoundException to the caller.
            ParcelFileDescriptor parcelFileDescriptor =
                    _context.getContentResolver().openFileDescriptor(Uri.parse
                            (_itemRecord.getDocumentFile()), "r");
            // Closing the stream closes the descriptor too.
            return new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        }
        else
            return new FileInputStream(_itemRecord.getPath() + _itemRecord.getFilePath());
    }

    private String GetDisplayName(Uri uri, String defName){
        // The default name is kept if the query returns no row or throws. Exceptions are logged,
        // not rethrown.
        String fileName = defName;
        Cursor cursor = null;
        try {
            cursor = _context.getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        }
        catch (Exception e)
        {
            Loger.ToLogDebug("Error [GetDisplayName]: " + e.getLocalizedMessage());
        }
        finally {
            // The cursor is closed in finally, so it is released on both the success and the
            // exception paths.
            if (cursor != null)
                cursor.close();
        }
        return fileName;
    }

    /** Расширение ФАЙЛА ПО ТИПУ ЗАПИСИ */
    public static String getExtAudioFile(int tfile)
    {
        // A negative or too-large index falls back to entry 0. For example, -1 gives "." plus
        // OUTS_EXT[0]. The entries are stored without the dot.
        if (tfile >= 0 && (tfile < ItemsSettings.OUTS_EXT.length))
            return "." + ItemsSettings.OUTS_EXT[tfile];
        else
            return "." + ItemsSettings.OUTS_EXT[0];
    }

    /** Имя файла ПО ТИПУ ЗАПИСИ */
    public static String getNameAudioFile(int tfile)
    {
        // Applies the same clamp but returns the entry without the dot.
        if (tfile >= 0 && (tfile < ItemsSettings.OUTS_EXT.length))
            return ItemsSettings.OUTS_EXT[tfile];
        else
            return ItemsSettings.OUTS_EXT[0];
    }

    /** Получить индекс БЕЗОПАСНО */
    public static int getIndexAudioFile(int tfile){
        // Applies the same clamp but returns the index itself.
        if (tfile >= 0 && (tfile < ItemsSettings.OUTS_EXT.length))
            return tfile;
        else
            return 0;
    }

    /**
     * Отдает все необхидмое для записи файла
     * @param cntx контекст
     * @param timeStamp момент записи, от него формируется папка даты
     * @param numTel номер телефона (если не получен то строка пустая)
     * @param numRec номер записи (для запасного варианта)
     * @return структура инфы о файле
     */
    public static AboutFutureRecord CreateOutFilePath(Context cntx, long timeStamp, String numTel, int numRec, int typeFormat) {
        // Формируем само имя файла
        String nameFile = "";
        // The extension is fixed first so both naming paths below use it.
        String ext = OperationRecords.getExtAudioFile(typeFormat);
        try {
            // use DateFormat or SimpleDateFormat to format time in unix time. (сразу тут
            // пробуем преобразовать название файла для сохранения
            SimpleDateFormat formatter = new SimpleDateFormat(
                    SettingsManager.getInstance(cntx).GetString("FORMAT_FILE_NAME",
                            "yyyy-MM-dd-kk.mm.ss"));
            Calendar cal = Calendar.getInstance();
            // The name uses the current time, not timeStamp; timeStamp only selects the day
            // folder.
            nameFile = formatter.format(cal.getTime()) + ext;
        } catch (Exception e) {
            Loger.ToLogDebug("SimpleDateFormat err: " + e.getMessage());
            // An invalid FORMAT_FILE_NAME pattern lands here. numRec is an int concatenated with a
            // String, so 5, "123" and ".mp3" give "5123.mp3".
            nameFile = numRec + numTel + ext;
        }
        // From API 21 on, storage goes through a tree URI saved in PATH_RECORD_USER_LP. An empty
        // setting falls back to a plain directory with an empty base.
        if(Build.VERSION.SDK_INT >= 21) {
            // Переходим только на новый формат хранения
            // прием нового способа
            String fileURI = SettingsManager.getInstance(cntx).GetString("PATH_RECORD_USER_LP", ""); // Только СТРОКА и не закывать!
            if (fileURI.equals("")) {
                AboutFutureRecord afr = new AboutFutureRecord();
                afr.setDocumentFile(null);
                afr.setDirectoryPath(AppFileIO.GetActiveDirRecords(cntx, "", timeStamp)); // <-- Здесь отдаем время перезаписи события
                afr.setFileFullPath(afr.getDirectoryPath() + nameFile);
                afr.setFileName(nameFile);
                return afr;
            }
            Uri mUri = Uri.parse(fileURI);
            DocumentFile documentDir = DocumentFile.fromTreeUri(cntx, mUri);
            // The "env" folder is reused if present and created only when missing.
            DocumentFile envDir = documentDir.findFile("env");
            if (envDir == null)
                // Создаем папку
                envDir = documentDir.createDirectory("env");
            // The day folder name comes from timeStamp, so records made on the same day share a
            // folder.
            String dirName = AppDateTime.GetDirNameByUnixTime(timeStamp);
            // Without access to the tree a folder is not made (null), and the record takes the
            // no-access fallback below.
            DocumentFile dayDir = (envDir == null) ? null : envDir.findFile(dirName);
            if (dayDir == null && envDir != null)
                // Создаем папку
                dayDir = envDir.createDirectory(dirName);
            AboutFutureRecord afr = new AboutFutureRecord();
            // The MIME type is built from the extension minus its dot, so ".mp3" gives
            // "audio/mp3". Any failure along the folder chain leaves document null.
            DocumentFile document = (dayDir == null) ? null : dayDir.createFile("audio/" + ext.substring(1), nameFile);
            // Проверяем, вдруг нет доступа к файлу
            if (document == null) {
                afr.setDocumentFile(null);
                // The fallback passes the tree URI string as the base to GetActiveDirRecords and
                // stores a plain path.
                afr.setDirectoryPath(AppFileIO.GetActiveDirRecords(cntx, fileURI, timeStamp)); // <-- Здесь отдаем время перезаписи события
                afr.setFileFullPath(afr.getDirectoryPath() + nameFile);
                afr.setFileName(nameFile);
            }
            else {
                // On success FileFullPath is null and DirectoryPath holds the day folder URI, so
                // callers must use the DocumentFile.
                afr.setDirectoryPath(dayDir.getUri().toString());
                afr.setDocumentFile(document);
                afr.setFileFullPath(null);
                afr.setFileName(nameFile);
            }
            return afr;
        }
        else{
            AboutFutureRecord afr = new AboutFutureRecord();
            afr.setDocumentFile(null);
            // Before API 21 the plain path setting PATH_RECORD_USER is used, with no DocumentFile.
            String filePath = SettingsManager.getInstance(cntx).GetString("PATH_RECORD_USER", "");
            afr.setDirectoryPath(AppFileIO.GetActiveDirRecords(cntx, filePath, timeStamp)); // <-- Здесь отдаем время перезаписи события
            afr.setFileFullPath(afr.getDirectoryPath() + nameFile);
            afr.setFileName(nameFile);
            return afr;
        }
    }

    /**
     * Имя файла записи для пользователя
     * @return имя файла, либо имя, сформированное по дате/времени записи
     */
    public String GetUserFrendlyFileName()
    {
        // A stored file name is returned as the display name unchanged.
        if((_itemRecord.getFilePath()!= null) && !_itemRecord.getFilePath().equals(""))
            return _itemRecord.getFilePath();
        else if((_itemRecord.getDocumentFile() != null) && !_itemRecord.getDocumentFile().equals("")) {
            DocumentFile d = GetDocFromUri();
            if (d != null)
                return d.getName();
            else {
                // nameFile starts as the extension; the formatted date is then put in front of it.
                String nameFile = getExtAudioFile(_itemRecord.getTypeFormat());
                try {
                    // use DateFormat or SimpleDateFormat to format time in unix time. (сразу тут
                    // пробуем преобразовать название файла для сохранения
                    SimpleDateFormat formatter = new SimpleDateFormat(
                            SettingsManager.getInstance(_context).GetString("FORMAT_FILE_NAME",
                                    "yyyy-MM-dd-kk.mm.ss"));
                    // The record time is multiplied by 1000L to turn seconds into milliseconds, so
                    // 1 becomes 1000 ms. The long literal keeps the product in long.
                    nameFile = formatter.format(new Date(_itemRecord.getTimeRecord() * 1000L)) + nameFile;
                } catch (Exception e) {
                    Loger.ToLogDebug("SimpleDateFormat err: " + e.getMessage());
                    // Used when the pattern is invalid: the record number and id are placed before
                    // the extension.
                    nameFile = _itemRecord.getNumRecord() + _itemRecord.getIdRecord() + nameFile;
                }
                return  nameFile;
            }
        }
        else
            return _itemRecord.getFilePath();
    }
}

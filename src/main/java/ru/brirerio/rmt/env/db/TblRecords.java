/*
 * Keeps one SQLite table of recording metadata. Two static methods create or migrate the table,
 * and an instance bound to an open database and a context reads, inserts, updates and deletes its
 * rows. New rows from PushNewRecord or PushNewRecord_LP start with time_update 0; both list
 * queries skip them until UpdateRecordFromIdOnlyTimeEnded or a map update stores a nonzero value,
 * while the single-row lookups do not filter on it. Reads copy 16 projected columns into
 * ItemRecord objects by fixed index, newest first. Most methods log errors and return null, false
 * or 0, but the delete helpers and Clear let exceptions propagate.
 */
package ru.brirerio.rmt.env.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brirerio.auxiliary.utils.AppDateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.brirerio.rmt.env.app.AppMb;
import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.rec.record.OperationRecords;

public class TblRecords implements ITable {
    // Флаги для фильтрации вывода
    public static final byte ALL_FAVORITE_TO = 0;
    /**
     * Compared against the favoriteOnly argument of the full GetListRecords; each one picks which
     * is_fav condition, if any, joins the WHERE clause.
     */
    public static final byte ONLY_FAVORITE = 1;
    public static final byte ONLY_NON_FAVORITE = 2;

    // Поля
    public static final String Field_Pk = "id_md"; // INTEGER PRIMARY KEY AUTOINCREMENT
    /**
     * Insertion time; it is the main sort key and the column that the time-range filters and
     * DeleteFromDateRange compare against. Its NOT NULL constraint makes an insert without it
     * fail.
     */
    public static final String Field_TimeInsert = "time_add"; // INTEGER NOT NULL
    /**
     * Works as a completion marker as well as a timestamp: the push methods write 0, and the list
     * queries keep only rows where this is not 0. A NULL here also fails "!= 0" in SQLite, so such
     * rows are skipped too.
     */
    public static final String Field_TimeUpdate = "time_update"; // INTEGER
    /**
     * A unique index is built on this column, so a second insert with the same id fails, and the
     * id-based lookups, updates and deletes each reach at most one row.
     */
    public static final String Field_IdRecord = "id_record"; // TEXT
    /**
     * Holds the integer form of ItemRecord.ModeSaveStorage, written through getInt and read back
     * through getMode.
     */
    public static final String Field_SaveFileStorage = "type_storage"; // INTEGER NOT NULL
    public static final String Field_PathSave = "path_save"; // TEXT
    public static final String Field_PartAudio = "p_audio"; // INTEGER
    public static final String Field_IsNew = "is_new"; // INTEGER
    public static final String Field_IsFavorite = "is_fav"; // INTEGER
    public static final String Field_DurationRecord = "duration_record"; // INTEGER
    public static final String Field_Comment = "record_comment"; // TEXT
    public static final String Field_SettingsRecord = "record_settings"; // TEXT
    public static final String Field_FilePath = "file_path"; // TEXT
    public static final String Field_DocumentFile = "record_full_path"; // TEXT

    // Поля синхронизации
    public static final String Field_DateSync = "sync_date"; // INTEGER
    public static final String Field_TagSync = "sync_tag"; // TEXT
    public static final String Field_TypeFormat = "type_format"; // INTEGER

    // Название таблицы
    public static final String NameTable = "mb_record_metadata";

    // Строка SQL для создания таблицы в базе (1)
    private static final String SQL_CreateTable =
            "CREATE TABLE "+NameTable+" (" +
                    Field_Pk+" INTEGER PRIMARY KEY AUTOINCREMENT," +
                    Field_TimeInsert+" INTEGER NOT NULL," +
                    Field_TimeUpdate+" INTEGER," +
                    Field_IdRecord+" TEXT," +
                    Field_SaveFileStorage+" INTEGER NOT NULL," +
                    Field_PathSave+" TEXT," +
                    Field_PartAudio+" INTEGER, " +
                    Field_IsNew+" INTEGER, " +
                    Field_IsFavorite+" INTEGER, " +
                    Field_DurationRecord+" INTEGER, " +
                    Field_Comment+" TEXT, " +
                    Field_SettingsRecord+" TEXT, " +
                    Field_FilePath+" TEXT, " +
                    Field_DocumentFile+" TEXT, " +
                    Field_DateSync+" INTEGER, " +
                    Field_TagSync+" TEXT, " +
                    Field_TypeFormat+" INTEGER " +
                    ");";

    // Строка SQL для дополнительных индексов (2)
    private static final String[] SQL_Ext = {
            "CREATE UNIQUE INDEX uniq_id_record ON "+NameTable+"("+Field_IdRecord+")",
            "CREATE INDEX dt_record ON "+NameTable+"("+Field_TimeInsert+")"
    };

    /**
     * Every instance method runs its SQL on this handle; it is set once in the constructor and
     * never replaced.
     */
    private SQLiteDatabase _bd = null;
    /**
     * Used only to build OperationRecords when GetListRecords adds up record sizes against
     * sizeMax.
     */
    private Context _context = null;

    /**
     * Keeps both references as given; the database must already be open and hold this table before
     * any query runs.
     */
    public TblRecords(Context contextArg, SQLiteDatabase bdArg)
    {
        _bd = bdArg;
        _context = contextArg;
    }

    // Создание ВСЕХ таблиц в базе
    public static void GlobalCreate(SQLiteDatabase bd)
    {
        // Drops and rebuilds the table, so any existing rows are lost; after the table, the extra
        // statements add a unique index on id_record and an index on time_add.
        Loger.ToLogDebug("Create TblRecords!");

        try
        {
            // The drop comes first so that CREATE TABLE can't fail on an existing table; any error
            // stops the remaining statements and is only logged.
            bd.execSQL("DROP TABLE IF EXISTS "+NameTable); // стираем старую таблицу, если она существует
            bd.execSQL(SQL_CreateTable); // создаем таблицу в базе

            if (SQL_Ext != null) { for (String sql_str : SQL_Ext) { bd.execSQL(sql_str); } }
        }
        catch (SQLException sqlExc) { Loger.ToLogDebug("SQL_Error create SQL:"+sqlExc.getMessage()); }
        catch (Exception exc) { Loger.ToLogDebug("Error create SQL:"+exc.getMessage()); }
    }

    /**
     * Adds the four columns that the version-1 layout lacks, so a migrated table ends with the
     * same columns SQL_CreateTable builds; any other version is left as it is.
     */
    public static void GlobalUpdate(SQLiteDatabase bd)
    {
        Loger.ToLogDebug("GlobalUpdate from " + bd.getVersion());

        // Если старая версия базы, как минимум - обновляем
        if (bd.getVersion() == 1)
        {
            // Добавляем новые колонки
            try
            {
                // The four ALTERs share one try block, so if one fails the later ones are skipped
                // and the error is only logged, which can leave the table partly migrated.
                bd.execSQL("ALTER TABLE " + NameTable + " ADD COLUMN " + Field_DocumentFile + " TEXT");
                bd.execSQL("ALTER TABLE " + NameTable + " ADD COLUMN " + Field_TagSync + " TEXT");
                bd.execSQL("ALTER TABLE " + NameTable + " ADD COLUMN " + Field_DateSync + " INTEGER");
                bd.execSQL("ALTER TABLE " + NameTable + " ADD COLUMN " + Field_TypeFormat+ " INTEGER");
            }
            catch (SQLException sqlExc) { Loger.ToLogDebug("SQL_Error update SQL:"+sqlExc.getMessage()); }
            catch (Exception exc) { Loger.ToLogDebug("Error update SQL:"+exc.getMessage()); }
        }
    }

    /**
     * Returns rows not yet synced (sync_date NULL or at most 0) that also have a nonzero
     * time_update, newest first. The result is an empty list when nothing matches and null when
     * the query throws.
     */
    public List<ItemRecord> GetListCallRecordsNonSync()
    {
        Cursor cursor = null;
        List<ItemRecord> listCalls = null;
        try
        {
            // таблица_запроса/массив_полей/часть_в_предложении_WHERE/массив_значений_в_запросе...
            cursor = _bd.query (NameTable,
                    new String[]{
                            Field_Pk, // 0
                            Field_DurationRecord, // 1
                            Field_PathSave, // 2
                            Field_SaveFileStorage, // 3
                            Field_TimeInsert, // 4
                            Field_PartAudio, // 5
                            Field_IsNew, // 6
                            Field_IsFavorite, // 7
                            Field_IdRecord, // 8
                            Field_Comment, // 9, Комментарий
                            Field_SettingsRecord, // 10

                            Field_FilePath, // 11
                            Field_DocumentFile, // 12 - полный путь
                            Field_TagSync, // 13 - тэг синхронизации
                            Field_DateSync, // 14 - дата синхронизации

                            Field_TypeFormat // 15
                    },
                    "(" + Field_DateSync+" IS NULL OR "+ Field_DateSync + " <= 0"+")"+" "+" AND "+Field_TimeUpdate + " != 0" , // часть запроса после WHERE
                    null, // массив значений для оставшейся части запроса
                    null, // GROUP BY
                    null, // HAVING
                    Field_TimeInsert +" DESC, "+ Field_PartAudio + " DESC"); // ORDER BY
            // The list is created only after the query succeeds, so an exception leaves listCalls
            // null for the caller to tell apart from an empty result.
            listCalls = new ArrayList<>();

            // The getX indexes below must follow the projection order; the same column-to-index
            // mapping is repeated in GetLastRecord, GetListRecords and GetRecordFromIdRecord, so a
            // change to one projection needs the same change in all of them.
            if (cursor != null && cursor.moveToFirst())
            {
                // Positions are 1-based in cursor order; with three matching rows the items get 1,
                // 2 and 3.
                int orderNum = 1;

                do
                {
                    ItemRecord recTmp = new ItemRecord();
                    recTmp.setIdRecord(cursor.getString(8));
                    recTmp.setDurationRecord(cursor.getInt(1));
                    recTmp.setPath(cursor.getString(2));
                    recTmp.setSaveStorage(ItemRecord.ModeSaveStorage.getMode(cursor.getInt(3)));
                    recTmp.setTimeRecord(cursor.getLong(4));
                    recTmp.setNumRecord(cursor.getInt(5));

                    // Only a stored 1 counts as true; 0 or any other value, and a NULL read
                    // through getInt, gives false.
                    recTmp.setIsNew(cursor.getInt(6) == 1);
                    recTmp.setIsFavorite(cursor.getInt(7) == 1);
                    recTmp.setOrderNum(orderNum);

                    recTmp.setCommentRecord(cursor.getString(9));
                    recTmp.setSettingsRecord(cursor.getString(10));
                    recTmp.setFilePath(cursor.getString(11));

                    recTmp.setDocumentFile(cursor.getString(12));
                    recTmp.setTagSync(cursor.getString(13));
                    recTmp.setTimeSync(cursor.getLong(14));
                    recTmp.setTypeFormat(cursor.getInt(15));

                    listCalls.add(recTmp);

                    orderNum++;
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Loger.ToLogDebug("GetListRecords for Durations failed: " + e.getLocalizedMessage());
            listCalls = null;
        }
        finally
        {
            // Closes the cursor on every path, including after an exception has been logged.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return listCalls;
    }

    /**
     * Uses every favourite state with no count or size limit and no comment filter; useEqual makes
     * both time bounds inclusive.
     */
    public List<ItemRecord> GetListRecords(long beginTimeMs, long finishTimeMs, boolean useEqual)
    {
        return GetListRecords(beginTimeMs, finishTimeMs, ALL_FAVORITE_TO, 0, 0, useEqual, null);
    }

    /**
     * Time bounds are exclusive here, and favoriteOnly picks which is_fav values pass.
     */
    public List<ItemRecord> GetListRecords(long begTimeMs, long finishTimeMs, byte favoriteOnly)
    {
        return GetListRecords(begTimeMs, finishTimeMs, favoriteOnly, 0, 0,false, null);
    }

    public List<ItemRecord> GetListRecords(long begTimeMs, long finishTimeMs, byte favoriteOnly,
                                           boolean orEqual, String comment)
    {
        return GetListRecords(begTimeMs, finishTimeMs, favoriteOnly, 0, 0, orEqual, comment);
    }

    /**
     * countMax caps how many newest rows are returned; the time bounds stay exclusive.
     */
    public List<ItemRecord> GetListRecords(long begTimeMs, long finishTimeMs, int countMax)
    {
        return GetListRecords(begTimeMs, finishTimeMs, ALL_FAVORITE_TO, countMax, 0, false, null);
    }

    // сколько новых записей
    public int GetNewTotal()
    {
        // Counts rows with is_new equal to 1 through the cursor's row count; a failed query is
        // logged and leaves the result at 0.
        Cursor cursor = null; int countNew = 0;
        try
        {
            cursor =_bd.query (NameTable, new String[]{Field_Pk},
                    Field_IsNew+ " = 1", // часть запроса WHERE
                    null, null, null, Field_TimeInsert +" DESC");
            if (cursor != null) countNew = cursor.getCount();
        } catch (Exception e)
        {
            Loger.ToLogDebug("GetNewTotal failed: " + e.getLocalizedMessage());
        }
        finally
        {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return countNew;
    }

    // Фу-я возвращает самую последнюю запись в БД
    public ItemRecord GetLastRecord()
    {
        // Takes the first row sorted by time_add, then p_audio, both descending, so among rows
        // with the same time the highest part number wins. There is no time_update filter, so
        // unfinished rows can be returned; null means the table is empty or the query failed.
        Cursor cursor = null;
        ItemRecord rec = null;

        try
        {
            // таблица_запроса/массив_полей/часть_в_предложении_WHERE/массив_значений_в_запросе...
            cursor = _bd.query (NameTable,
                    new String[]{
                            Field_Pk, // 0
                            Field_DurationRecord, // 1
                            Field_PathSave, // 2
                            Field_SaveFileStorage, // 3
                            Field_TimeInsert, // 4
                            Field_PartAudio, // 5
                            Field_IsNew, // 6
                            Field_IsFavorite, // 7
                            Field_IdRecord, // 8
                            Field_Comment, // 9, Комментарий
                            Field_SettingsRecord, // 10

                            Field_FilePath, // 11
                            Field_DocumentFile, // 12 - полный путь
                            Field_TagSync, // 13 - тэг синхронизации
                            Field_DateSync, // 14 - дата синхронизации

                            Field_TypeFormat // 15
                    },
                    null, // часть запроса после WHERE
                    null, // массив значений для оставшейся части запроса
                    null, // GROUP BY
                    null, // HAVING
                    Field_TimeInsert +" DESC, "+ Field_PartAudio + " DESC"); // ORDER BY

            if (cursor != null && cursor.moveToFirst())
            {
                // The single record gets position 0, unlike the 1-based numbering of the list
                // queries.
                int orderNum = 0;

                ItemRecord recTmp = new ItemRecord();
                recTmp.setIdRecord(cursor.getString(8));
                recTmp.setDurationRecord(cursor.getInt(1));
                recTmp.setPath(cursor.getString(2));
                recTmp.setSaveStorage(ItemRecord.ModeSaveStorage.getMode(cursor.getInt(3)));
                recTmp.setTimeRecord(cursor.getLong(4));
                recTmp.setNumRecord(cursor.getInt(5));

                recTmp.setIsNew(cursor.getInt(6) == 1);
                recTmp.setIsFavorite(cursor.getInt(7) == 1);
                recTmp.setOrderNum(orderNum);

                recTmp.setCommentRecord(cursor.getString(9));
                recTmp.setSettingsRecord(cursor.getString(10));
                recTmp.setFilePath(cursor.getString(11));

                recTmp.setDocumentFile(cursor.getString(12));
                recTmp.setTagSync(cursor.getString(13));
                recTmp.setTimeSync(cursor.getLong(14));
                recTmp.setTypeFormat(cursor.getInt(15));

                rec = recTmp;
            }
        } catch (Exception e)
        {
            Loger.ToLogDebug("GetLastRecord failed: " + e.getLocalizedMessage());
            rec = null;
        }
        finally { if (cursor != null && !cursor.isClosed()) cursor.close(); }
        return rec;
    }

    /**
     * Builds the WHERE clause from the arguments, then reads rows newest first until the rows run
     * out or a count or size limit is hit. The result is an empty list when nothing matches and
     * null on any exception.
     */
    public List<ItemRecord> GetListRecords(long begTimeMs, long finishTimeMs, byte favoriteOnly,
                                           int countMax, int sizeMax, boolean orEqual,
                                           String comment)
    {
        Cursor cursor = null;
        List<ItemRecord> listRecs = null;
        String[] selArgs = null;

        // Часть запроса по времени
        String periodTime = Field_TimeUpdate + " != 0";
        // Any value other than ONLY_FAVORITE and ONLY_NON_FAVORITE, including ALL_FAVORITE_TO,
        // adds no favourite condition, and rows with is_fav NULL only appear then.
        if (favoriteOnly == ONLY_FAVORITE)
        {
            // From here every added condition is joined with " AND ", because periodTime always
            // starts with the time_update test and so is never null or empty.
            periodTime = periodTime +" AND "+Field_IsFavorite+" = 1";
        }
        else
        {
            if (favoriteOnly == ONLY_NON_FAVORITE)
                periodTime = periodTime + " AND " + Field_IsFavorite + " =  0";
        }

        // A zero bound means no limit on that side. For example, begTimeMs 1000, finishTimeMs 2000
        // and orEqual true add "time_add >= 1000 AND time_add <= 2000"; with orEqual false the
        // same bounds become "> 1000" and "< 2000".
        if (begTimeMs != 0) { periodTime = periodTime + (((periodTime == null) || (periodTime.equals(""))) ? "" : " AND ") + Field_TimeInsert + " >" + ((orEqual) ? "=" : "") + " " + begTimeMs + ""; }
        if (finishTimeMs != 0) { periodTime = periodTime + (((periodTime == null) || (periodTime.equals(""))) ? "" : " AND ") + Field_TimeInsert + " <" + ((orEqual) ? "=" : "") + " " + finishTimeMs + ""; }

        // Часть запроса по комментарию
        if (comment != null && comment.length() > 0)
        {
            // The comment text is bound as a parameter and wrapped in %, so any row whose comment
            // contains it matches; % or _ inside the text also work as LIKE wildcards.
            periodTime = periodTime + (((periodTime == null) || (periodTime.equals(""))) ? "" : " AND ") + "(" + Field_Comment + " LIKE ?)";
            selArgs = new String[]{"%" + comment + "%"};
        }

        Loger.ToLogDebug("GetListRecords ["+countMax+"/"+sizeMax+"] " + periodTime);
        Loger.ToLogDebug("GetListRecordsDateRange from " +
                AppDateTime.parseMsDateToUserFreendly(AppMb.getInstance(), begTimeMs * 1000L) +
                        " to " + AppDateTime.parseMsDateToUserFreendly(AppMb.getInstance(), finishTimeMs * 1000L));

        try
        {
            // таблица_запроса/массив_полей/часть_в_предложении_WHERE/массив_значений_в_запросе...
            cursor = _bd.query (NameTable,
                    new String[]{
                            Field_Pk, // 0
                            Field_DurationRecord, // 1
                            Field_PathSave, // 2
                            Field_SaveFileStorage, // 3
                            Field_TimeInsert, // 4
                            Field_PartAudio, // 5
                            Field_IsNew, // 6
                            Field_IsFavorite, // 7
                            Field_IdRecord, // 8
                            Field_Comment, // 9, Комментарий
                            Field_SettingsRecord, // 10

                            Field_FilePath, // 11
                            Field_DocumentFile, // 12 - полный путь
                            Field_TagSync, // 13 - тэг синхронизации
                            Field_DateSync, // 14 - дата синхронизации

                            Field_TypeFormat // 15
                    },
                    periodTime, // часть запроса после WHERE
                    selArgs, // массив значений для оставшейся части запроса
                    null, // GROUP BY
                    null, // HAVING
                    Field_TimeInsert +" DESC, "+ Field_PartAudio + " DESC"); // ORDER BY
            // Created after the query succeeds, so the caller can tell a failed query (null) from
            // no matches (an empty list).
            listRecs = new ArrayList<>();

            if (cursor != null && cursor.moveToFirst())
            {
                int orderNum = 1;
                // Running total of RecordSize values, used only when sizeMax is positive.
                int sizeCurr = 0;

                do
                {
                    ItemRecord recTmp = new ItemRecord();
                    recTmp.setIdRecord(cursor.getString(8));
                    recTmp.setDurationRecord(cursor.getInt(1));
                    recTmp.setPath(cursor.getString(2));
                    recTmp.setSaveStorage(ItemRecord.ModeSaveStorage.getMode(cursor.getInt(3)));
                    recTmp.setTimeRecord(cursor.getLong(4));
                    recTmp.setNumRecord(cursor.getInt(5));

                    recTmp.setIsNew(cursor.getInt(6) == 1);
                    recTmp.setIsFavorite(cursor.getInt(7) == 1);
                    recTmp.setOrderNum(orderNum);

                    recTmp.setCommentRecord(cursor.getString(9));
                    recTmp.setSettingsRecord(cursor.getString(10));
                    recTmp.setFilePath(cursor.getString(11));

                    recTmp.setDocumentFile(cursor.getString(12));
                    recTmp.setTagSync(cursor.getString(13));
                    recTmp.setTimeSync(cursor.getLong(14));
                    recTmp.setTypeFormat(cursor.getInt(15));

                    listRecs.add(recTmp);

                    // orderNum counts the rows already added, so with countMax 3 the loop stops
                    // right after the third row is added.
                    if ((countMax > 0) && countMax <= orderNum)
                    {
                        break;
                    }
                    else // если задали ограничение по максимальному размеру коллекции
                    {
                        // The size is checked after the row is added, so the row that crosses the
                        // limit stays in the result. For example, with sizeMax 100 and record
                        // sizes 60 and 50, both rows are kept (total 110) and then the loop stops.
                        if (sizeMax > 0)
                        {
                            sizeCurr += new OperationRecords(_context, recTmp).RecordSize();
                            if (sizeCurr > sizeMax) break;
                        }
                    }
                    orderNum++;
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Loger.ToLogDebug("GetListCallRecords failed: " + e.getLocalizedMessage());
            listRecs = null;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return listRecs;
    }

    // Получение звонка полностью по Id звонка
    public ItemRecord GetRecordFromIdRecord(String idCall)
    {
        // Looks up one row by id_record with no time_update filter. String.valueOf turns a null id
        // into the text "null", so it never matches rows whose id is NULL.
        Cursor cursor = null;
        ItemRecord rec = null;

        try
        {
            // таблица_запроса/массив_полей/часть_в_предложении_WHERE/массив_значений_в_запросе...
            cursor = _bd.query (NameTable,
                    new String[]{
                            Field_Pk, // 0
                            Field_DurationRecord, // 1
                            Field_PathSave, // 2
                            Field_SaveFileStorage, // 3
                            Field_TimeInsert, // 4
                            Field_PartAudio, // 5
                            Field_IsNew, // 6
                            Field_IsFavorite, // 7

                            Field_IdRecord, // 8
                            Field_Comment, // 9
                            Field_SettingsRecord, // 10
                            Field_FilePath, // 11

                            Field_DocumentFile, // 12
                            Field_TagSync, // 13
                            Field_DateSync, // 14

                            Field_TypeFormat // 15
                    },
                    Field_IdRecord +" = ?", // часть запроса после WHERE
                    new String[]{String.valueOf(idCall)}, // массив значений для оставшейся части запроса
                    null, // GROUP BY
                    null, // HAVING
                    null); // ORDER BY

            // The row-count test rejects any result that is not exactly one row, and then the
            // method returns null; with the unique index on id_record, a duplicate id can't be
            // stored anyway.
            if (cursor != null && cursor.moveToFirst() && (cursor.getCount() == 1))
            {
                // Position 0 marks a single lookup rather than a place in a list.
                int orderNum = 0;

                ItemRecord recTmp = new ItemRecord();
                recTmp.setIdRecord(cursor.getString(8));
                recTmp.setDurationRecord(cursor.getInt(1));
                recTmp.setPath(cursor.getString(2));
                recTmp.setSaveStorage(ItemRecord.ModeSaveStorage.getMode(cursor.getInt(3)));
                recTmp.setTimeRecord(cursor.getLong(4));
                recTmp.setNumRecord(cursor.getInt(5));

                recTmp.setIsNew(cursor.getInt(6) == 1);
                recTmp.setIsFavorite(cursor.getInt(7) == 1);
                recTmp.setOrderNum(orderNum);

                recTmp.setCommentRecord(cursor.getString(9));
                recTmp.setSettingsRecord(cursor.getString(10));
                recTmp.setFilePath(cursor.getString(11));

                recTmp.setDocumentFile(cursor.getString(12));
                recTmp.setTagSync(cursor.getString(13));
                recTmp.setTimeSync(cursor.getLong(14));
                recTmp.setTypeFormat(cursor.getInt(15));

                rec = recTmp;
            }
        }
        catch (Exception e)
        {
            Loger.ToLogDebug("GetCallFromIdCall failed: " + e.getLocalizedMessage());
            rec = null;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return rec;
    }

    // Наличие звонка полностью по Id звонка
    public boolean IsExistFromIdRecord(String idCall)
    {
        // Returns true when at least one row has this id_record; a query error is logged and gives
        // false.
        Cursor cursor = null;
        boolean isExist = false;

        try
        {
            // таблица_запроса/массив_полей/часть_в_предложении_WHERE/массив_значений_в_запросе...
            cursor = _bd.query (NameTable, // таблица_запроса
                    new String[]{Field_Pk},
                    Field_IdRecord +" = ?", // часть запроса после WHERE
                    new String[]{String.valueOf(idCall)}, // массив значений для оставшейся части запроса
                    null, // GROUP BY
                    null, // HAVING
                    null); // ORDER BY

            // Only the primary key is projected, because the test needs nothing but a match.
            isExist = (cursor.moveToFirst() && (cursor.getCount() > 0));
        }
        catch (Exception e)
        {
            Loger.ToLogDebug("IsExistFromIdCall failed: " + e.getLocalizedMessage());
            isExist = false;
        }
        finally { if (cursor != null) { cursor.close(); } }
        return isExist;
    }

    // Добавление нового звонка через return
    public boolean PushNewRecord(long timeInsert, String idCall, ItemRecord.ModeSaveStorage modeSave,
                                 String path, int numOrder, String settings, String docFile,
                                 int typeFormat)
    {
        // Stores a new row with path in path_save and docFile in file_path. is_new is 1, is_fav is
        // 0, the comment is empty and time_update is 0, so list queries skip the row until its end
        // time is set. Returns false when the insert fails, such as on a duplicate id.
        ContentValues cv = new ContentValues();
        boolean success = false;
        try
        {
            cv.put(Field_TimeInsert, timeInsert);
            cv.put(Field_IdRecord, idCall);
            cv.put(Field_SaveFileStorage, ItemRecord.ModeSaveStorage.getInt(modeSave));
            cv.put(Field_PathSave, path);
            cv.put(Field_PartAudio, numOrder);
            cv.put(Field_IsNew, "1");
            cv.put(Field_IsFavorite, "0");
            cv.put(Field_TimeUpdate, "0");
            cv.put(Field_Comment, "");
            cv.put(Field_SettingsRecord, settings);
            cv.put(Field_FilePath, docFile);
            cv.put(Field_TypeFormat, typeFormat);

            // insert returns -1 on failure and AUTOINCREMENT row ids start at 1, so any positive
            // result means the row was written.
            if (_bd.insert(NameTable, null, cv) > 0) success = true;
        }
        catch (Exception e) { Loger.ToLogDebug("PushNewCall failed: " + e.getLocalizedMessage()); }
        return success;
    }

    // Добавление нового звонка через return
    public boolean PushNewRecord_LP(long timeInsert, String idCall, ItemRecord.ModeSaveStorage modeSave,
                                String docFile, int numOrder, String settings, int typeFormat)
    {
        // Same as PushNewRecord, except docFile goes to record_full_path and path_save and
        // file_path are left NULL; the row also starts with time_update 0.
        ContentValues cv = new ContentValues();
        boolean success = false;
        try
        {
            cv.put(Field_TimeInsert, timeInsert);
            cv.put(Field_IdRecord, idCall);
            cv.put(Field_SaveFileStorage, ItemRecord.ModeSaveStorage.getInt(modeSave));
            cv.put(Field_DocumentFile, docFile);
            cv.put(Field_PartAudio, numOrder);
            cv.put(Field_IsNew, "1");
            cv.put(Field_IsFavorite, "0");
            cv.put(Field_TimeUpdate, "0");
            cv.put(Field_Comment, "");
            cv.put(Field_SettingsRecord, settings);
            cv.put(Field_TypeFormat, typeFormat);

            if (_bd.insert(NameTable, null, cv) > 0) success = true;
        }
        catch (Exception e) { Loger.ToLogDebug("PushNewCall failed: " + e.getLocalizedMessage()); }
        return success;
    }

    /**
     * Map keys are used directly as column names and values are bound as strings. INTEGER columns
     * convert numeric text through affinity. Returns false when no row has that id, when the map
     * is empty (update rejects empty values) or on any exception, which is logged.
     */
    public boolean UpdateRecordFromId(String idCall, HashMap<String, String> updates)
    {
        ContentValues cv = new ContentValues();
        boolean success = false;
        try
        {
            // Each key is used as written, so a key that is not a column makes update throw, which
            // is logged and returns false.
            for (String field1: updates.keySet()) { cv.put(field1, updates.get(field1)); }
            if (_bd.update(NameTable, cv, Field_IdRecord + " = ?", new String[]{String.valueOf(idCall)}) > 0)
                success = true;
        }
        catch (Exception e) { Loger.ToLogDebug("UpdateRecordFromId failed: " + e.getLocalizedMessage()); }
        return success;
    }

    // Обновление разговора
    public boolean UpdateRecordFromIdOnlyDuration(String idCall, int duration)
    {
        // Only duration_record changes; the int is stored as text and converted by the INTEGER
        // column.
        HashMap<String, String> updates = new HashMap<String, String>();
        updates.put(Field_DurationRecord, String.valueOf(duration));
        return UpdateRecordFromId(idCall, updates);
    }

    // Обновление разговора
    public boolean UpdateRecordFromIdOnlyTimeEnded(String idCall, long timeWrite)
    {
        // A nonzero timeWrite makes the row visible to the list queries, which require time_update
        // != 0; passing 0 hides it again.
        HashMap<String, String> updates = new HashMap<String, String>();
        updates.put(Field_TimeUpdate, String.valueOf(timeWrite));
        return UpdateRecordFromId(idCall, updates);
    }

    // Удаление запись, точнее её запись по id записи
    public boolean DeleteFromIdRecord(String idCall)
    {
        Loger.ToLogDebug("DeleteFromIdRecord: "+idCall);
        // There is no try block here, so database errors reach the caller; the result is true when
        // a row with that id was removed.
        return _bd.delete(NameTable, Field_IdRecord + "= ?", new String[]{String.valueOf(idCall)}) > 0;
    }

    // Удалить записи, не отмеченные как избранные
    public int DeleteFromNonFavorite()
    {
        // Only rows with is_fav equal to 0 go; rows where is_fav is NULL don't match and stay.
        // Returns the number of deleted rows.
        return _bd.delete(NameTable, Field_IsFavorite + "= 0", null);
    }

    // удалить записи между двумя датами
    public int DeleteFromDateRange(long begTime, long endTime, boolean orEqual)
    {
        // The bounds are written into the SQL directly. For example, begTime 100, endTime 200 and
        // orEqual true give "time_add>=100 AND time_add<=200"; with orEqual false both ends are
        // exclusive.
        String where = Field_TimeInsert + ">"+((orEqual)?"=":"")+"" + begTime +
                " AND "+Field_TimeInsert+"<"+((orEqual)?"=":"")+"" + endTime;
        return _bd.delete(NameTable, where, null);
    }

    // удалить записи, которые по продолжительности короче заданной (в минутах)
    public int DeleteFromMinDuration(int minMinute)
    {
        // The minute count is multiplied by 60 before the compare, so minMinute 2 deletes rows
        // with duration_record below 120. Rows with a NULL duration don't match and stay.
        return _bd.delete(NameTable, Field_DurationRecord + " < " + (minMinute*60), null);
    }

    @Override
    public int Clear()
    {
        // A WHERE clause of "1" matches every row, and the return value is the number of rows
        // removed.
        return _bd.delete(NameTable,"1",null);
    }

    @Override
    public int Size()
    {
        Cursor cursor  = null;
        try {
            // Counts every row through the cursor's row count; the finally block closes the cursor
            // after the count has been taken, and a failed query gives 0.
            cursor = _bd.query(NameTable,null,
                    null,	null, null, null,null);
            return cursor.getCount();
        } catch (Exception e)
        {
            Loger.ToLogDebug("TblRecords Size Error: "+e.getLocalizedMessage());
            return 0;
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Inserts a full copy of the item's fields, for example when restoring records. A null item
     * returns false at once, before any SQL runs.
     */
    public boolean AddItem(ItemRecord item)
    {
        if (item == null) return false;
        boolean success = false;

        ContentValues cv = new ContentValues();
        try
        {
            cv.put(Field_TimeInsert, item.getTimeRecord());  //This Field can't be null
            cv.put(Field_SaveFileStorage, ItemRecord.ModeSaveStorage.getInt(item.getSaveStorage()));  //This Field can't be null
            cv.put(Field_DocumentFile, item.getDocumentFile());
            cv.put(Field_PartAudio, item.getNumRecord());
            cv.put(Field_IsNew, (item.isIsNew())?"1":"0");
            cv.put(Field_IsFavorite, (item.isIsFavorite())?"1":"0");
            // Sets the current time rather than the item's own value, so the row isn't 0 here and
            // can appear in the list queries right away.
            cv.put(Field_TimeUpdate, AppDateTime.GetUnixTime());
            cv.put(Field_Comment, item.getCommentRecord());
            cv.put(Field_SettingsRecord, item.getSettingsRecord());
            cv.put(Field_DateSync, item.getTimeSync());

            cv.put(Field_TagSync, item.getTagSync());
            cv.put(Field_DurationRecord, item.getDurationRecord());
            cv.put(Field_PathSave, item.getPath());
            cv.put(Field_TypeFormat, item.getTypeFormat());

            // id_record carries the unique index, so an item whose id already exists makes the
            // insert fail and the method return false.
            cv.put(Field_IdRecord, item.getIdRecord());
            cv.put(Field_FilePath, item.getFilePath());

            if (_bd.insert(NameTable, null, cv) > 0) success = true;
        }
        catch (Exception e) { Loger.ToLogDebug("PushNewCall failed: " + e.getLocalizedMessage()); }
        return success;
    }
}

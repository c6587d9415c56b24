/*
 * Stores timed text notes for recordings in the mb_notes SQLite table, one row per note, keyed by
 * recording id and time. The static GlobalCreate builds the table and its recording-id index
 * inside an open helper's onCreate. Instances wrap an already opened database for reading,
 * replacing, updating and deleting notes. Lookups return ItemNote objects filled from the comment
 * and time columns, and each query closes its cursor in finally.
 */
package ru.brirerio.rmt.env.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.brirerio.rmt.env.log.Loger;

/**
 * Класс для работы таблицы заметок
 */
public class TblNotes implements ITable {
	
	public static final String Field_PK = "id_ns";
	public static final String Field_TimeFix = "time_fix";
	public static final String Field_IdRecord = "id_record";
	public static final String Field_Comment = "comment_note";
	public static final String NameTable = "mb_notes";
	
    /**
     * Only the autoincrement id is unique, so the same recording and time can hold several rows
     * unless they are written through PushNewNote's delete-then-insert.
     */
    private static final String SQL_CreateTable = "CREATE TABLE " + NameTable + " (" +
    		Field_PK + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		Field_TimeFix + " INTEGER NOT NULL, " +
    		Field_IdRecord + " TEXT, " +
    		Field_Comment + " TEXT );";  
    
    /**
     * Index on the recording id, which the per-recording queries, updates and deletes filter on.
     */
    private static final String[] SQL_Ext = {
    	"CREATE INDEX dtn_record ON " + NameTable +"(" + Field_IdRecord + ")"
    };
    
    private SQLiteDatabase _bd = null;
	
	/* STATIC */	
    public static void GlobalCreate(SQLiteDatabase bd) {
    	Loger.ToLogDebug("Create TblNotes!");
        try {
        	// The table is dropped first, so running this on an existing database discards all
        	// notes; errors are only logged.
        	bd.execSQL("DROP TABLE IF EXISTS " + NameTable);
        	bd.execSQL(SQL_CreateTable);
        	if (SQL_Ext != null) {
        		for (String sql : SQL_Ext) {
        			bd.execSQL(sql);
        		}
        	}
		} catch (SQLException e) {
			Loger.ToLogDebug("SQL_Error create SQL:" + e.getMessage());
		} catch (Exception e) {
			Loger.ToLogDebug("Error create SQL:" + e.getMessage());
		}
    }

	/**
	 * Обновление глобальных версий
	 */
	public static void GlobalUpdate(SQLiteDatabase tblRecords) {
		// Only logs the version; no schema change is made.
		Loger.ToLogDebug("GlobalUpdate from " + tblRecords.getVersion());
	}
	
	
	public TblNotes(SQLiteDatabase bd) {
		_bd = bd;
	}
	
	/**
	 * Получение списка заметок записи, по возрастанию времени
     */
	public List<ItemNote> GetListNotes (String idRecord) {
		Cursor c = null;
		
		try {
			// String.valueOf turns a null id into the text null, which matches no row unless that
			// text was stored.
			c = _bd.query(NameTable, 
					new String[] {Field_PK, Field_IdRecord, Field_Comment, Field_TimeFix}, 
					Field_IdRecord + " = ?", 
					new String[] {String.valueOf(idRecord)},
					null,
					null,
					Field_TimeFix + " ASC"
					);
			List<ItemNote> retList = new ArrayList<ItemNote>();
			
			// Column indexes follow the projection: 2 is the comment and 3 is the time.
			if ((c != null) && (c.moveToFirst())) {
				do {
					ItemNote line = new ItemNote();
					line.Comment = c.getString(2);
					line.TimeLine = c.getInt(3);
					retList.add(line);
				} while (c.moveToNext());
			}
			
			// Returns an empty list when the recording has no notes; null is returned only after
			// an exception.
			return retList;
			
		} catch (Exception e) {
			Loger.ToLogDebug("GetListNotes failed: " + e.getLocalizedMessage());
		} finally {
			if ((c != null) && (!c.isClosed())) {
				c.close();
			}
		}
		
		return null; 
	}
	
	public ItemNote GetSingleNoteByTime(String idRecord, int time) {
		 	Cursor c = null;
		 	
		 	try {
		 		c = _bd.query(NameTable, 
		 				new String[] {Field_PK, Field_IdRecord, Field_Comment, Field_TimeFix}, 
		 				Field_IdRecord + " = ? AND " + Field_TimeFix + " = ?", 
		 				new String[] {String.valueOf(idRecord), String.valueOf(time)}, 
		 				null, 
		 				null, 
		 				null
		 				);
		 		
		 		// If several rows share the recording and time, only the first one is used.
		 		if ((c != null) && (c.moveToFirst())){
		 			ItemNote line = new ItemNote();
		 			line.Comment = c.getString(2);
		 			line.TimeLine = c.getInt(3);
		 			return line;
		 		}
		 		return null;
		 	} catch (Exception e) {
		 		Loger.ToLogDebug("GetListNotes failed: " + e.getLocalizedMessage());
		 	} finally {
		 		if ((c != null) && (!c.isClosed())) {
		 			c.close();
		 		}
		 	}
		 	return null;
	}

	/**
	 * Поместить новую запись, заменив заметку с тем же временем
     */
	public boolean PushNewNote (int timeLine, String comment, String IdRecord) {
		// The old note at this time is deleted before inserting, outside a transaction, so a
		// failed insert leaves neither. For example, pushing time 1200 twice keeps only the second
		// comment.
		DeleteFromTime(IdRecord, timeLine);
		ContentValues values = new ContentValues();
		
		try {
			values.put(Field_TimeFix, timeLine);
			values.put(Field_IdRecord, IdRecord);
			values.put(Field_Comment, comment);
			// insert returns -1 on failure, so only a positive row id counts as success.
			return (_bd.insert(NameTable, null, values) > 0);
		} catch (Exception e) {
			Loger.ToLogDebug("PushNewNote failed: " + e.getLocalizedMessage());
			return false;
		}
	}
	
	
	public boolean UpdateRecordFromId(String idRecord, HashMap<String, String> values) {
		boolean isUpdate = false;
		ContentValues _values = new ContentValues();
		
		try {
			for (String key : values.keySet()) {
				// Keys must be column names of mb_notes, and the update applies to every note of
				// the recording.
				_values.put(key, values.get(key));
			}
			// True when at least one row changed; false when nothing matched or an exception
			// occurred.
			return (_bd.update(NameTable, _values, Field_IdRecord + " = ?", new String[] {String.valueOf(idRecord)}) > 0);
		} catch (Exception e) {
			Loger.ToLogDebug("UpdateRecordFromId failed: " + e.getLocalizedMessage());
		}
		return isUpdate;
	}
	
	/**
	 * Удалить все заметки для записи
     */
	public boolean DeleteFromIdRecord (String idRecord) {
		Loger.ToLogDebug("DeleteFromIdRecordNote: " + idRecord);
		// Not guarded by try, so a database error propagates to the caller; returns true when any
		// note was deleted.
		return (_bd.delete(NameTable, Field_IdRecord + "= ?", new String[] {String.valueOf(idRecord)}) > 0);
	}
		
	/**
	 * Удалить запись по времени
     */
	public boolean DeleteFromTime (String idRecord, int timeLine) {
		Loger.ToLogDebug("DeleteFromTime: " + idRecord + " / " + timeLine);
		return (_bd.delete(NameTable, Field_IdRecord + "= ? AND " + Field_TimeFix + " = ?",
				new String[] {String.valueOf(idRecord), String.valueOf(timeLine)}) > 0);
	}
	
	/* Interface Members */
	
	/**
	 * Очистить всю таблицу
	 */
	@Override
	public int Clear() {
		// The where clause 1 deletes every row and makes delete report how many rows were removed.
		return _bd.delete(NameTable, "1", null);	
	}


	/**
	 * Найти число записей в таблице
	 */
	@Override
	public int Size() {
		Cursor c = null;
		int _size = 0;
		try {
			// Counts by loading all rows into a cursor; returns 0 if the query throws.
			c = _bd.query(NameTable, null, null, null, null, null, null);
			_size = c.getCount();
		} catch (Exception e) {
			Loger.ToLogDebug("TblNotes Size Error: " + e.getLocalizedMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}	
		return _size;
	}
    
}

/*
 * Opens the notes database file storage_notes.db through an SQLiteOpenHelper subclass and, on
 * success, wraps it in a TblNotes. Callers must call IntWork first; until then, or after it fails,
 * GetTable and GetTableNotes return null. The mode passed to the constructor picks a writable or
 * readable connection, and CloseBd closes it and drops the reference.
 */
package ru.brirerio.rmt.env.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.utils.Utils;

/**
 * Класс представляет хранилище заметок
 */
public class StorageNotes implements IStorage {

	private Context _context = null;
	private ITable _table = null;
	private SQLiteDatabase _db = null;
	private Utils.ModeWorkStorage _mode = Utils.ModeWorkStorage.OnlyRead;
	/**
	 * Passed to SQLiteOpenHelper as the schema version; raising it makes the helper call onUpgrade
	 * on existing files.
	 */
	private int _version = 1;
	private String _filePath = "storage_notes.db"; 
	
	private static class SqlInit extends SQLiteOpenHelper {
		
		public SqlInit (Context context, String path, int version) {
			super(context, path, null, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase bd) {
			TblNotes.GlobalCreate(bd);
		}

		@Override
		public void onUpgrade(SQLiteDatabase bd, int oldVersion, int newVersion) {
			// The upgrade runs only when the version grows, and TblNotes.GlobalUpdate only logs,
			// so existing tables are kept as they are.
			if (oldVersion >= newVersion) {
				Loger.ToLogDebug(String.format("newVersion version: %d vs old version: %d !=", newVersion, oldVersion));
				return;
			}
			TblNotes.GlobalUpdate(bd);
		}
		
	}/* end class SqlInit */
	
	
	public StorageNotes(Context context) {
		_context = context;
	}
	
	public StorageNotes(Context context, Utils.ModeWorkStorage mode) {
		_context = context;
		_mode = mode;
	}

	@Override
	public ITable GetTable() {
		return _table;
	}

	public TblNotes GetTableNotes() {
		return (TblNotes)_table;
	}

	@Override
	public int GetVersion() {
		return _version;
	}

	@Override
	public String GetFileBd() {
		return _filePath;
	}

	@Override
	public void CloseBd() {
		if (_db != null) {
			if (_db.isOpen()) {
				_db.close();
			}
			// The table object still points at the closed database, so IntWork must be called
			// again before it is used.
			_db = null;
		}
	}	

	@Override
	public boolean IntWork() {
		if (!OpenBd()) {
			return false;
		}
		// A fresh TblNotes over the just-opened database replaces any earlier table object.
		_table = new TblNotes(_db);
		return true;
	}

	private boolean OpenBd() {
		boolean isOpen = false;
		try {
			switch (_mode) {
			case WriteAndRead:
				_db = (new SqlInit(_context, GetFileBd(), GetVersion())).getWritableDatabase();
				break;
			default:
				_db = (new SqlInit(_context, GetFileBd(), GetVersion())).getReadableDatabase();
				break;
			} 
			isOpen = true;
		} catch (SQLException sqe) {
			Loger.ToLogDebug("[SQLException] OpenBd: " + sqe.getLocalizedMessage());
		} catch (Exception e) {
			Loger.ToLogDebug("[Exception] OpenBd: " + e.getLocalizedMessage());
		}
		return isOpen;
	}
	
}

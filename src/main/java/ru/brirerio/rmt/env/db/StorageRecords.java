/*
 * Opens the records database file storage_records.db at schema version 2 through an
 * SQLiteOpenHelper subclass, creating or upgrading it through TblRecords' static methods. It wraps
 * the open database, together with the context, in a TblRecords. IntWork must succeed before
 * GetTable or GetTableRecords return anything but null. CloseBd closes the connection and clears
 * the reference.
 */
package ru.brirerio.rmt.env.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.brirerio.rmt.env.log.Loger;
import ru.brirerio.rmt.env.utils.Utils;

/**
 * Класс хранилища записей
 */
public class StorageRecords implements IStorage {
	
	private Context _context = null;
	private ITable _table = null;
	private SQLiteDatabase _db = null;
	private Utils.ModeWorkStorage _mode = Utils.ModeWorkStorage.OnlyRead;
	private int _version = 2;
	private String _filePath = "storage_records.db"; 
	
	private static class SqlInit extends SQLiteOpenHelper {
		
		public SqlInit (Context context, String path, int version) {
			super(context, path, null, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase bd) {
			TblRecords.GlobalCreate(bd);
		}

		@Override
		public void onUpgrade(SQLiteDatabase bd, int oldVersion, int newVersion) {
			// A version-1 file opened at version 2 is passed on to TblRecords.GlobalUpdate.
			if (oldVersion >= newVersion) {
				Loger.ToLogDebug(String.format(" newVersion version: %d vs old version: %d !=", newVersion, oldVersion));
				return;
			}
			TblRecords.GlobalUpdate(bd);
		}
		
	}/* end class SqlInit */
	
	
	public StorageRecords(Context context) {
		_context = context;
	}
	
	public StorageRecords(Context context, Utils.ModeWorkStorage mode) {
		_context = context;
		_mode = mode;
	}

	@Override
	public ITable GetTable() {
		return _table;
	}
	
	public TblRecords GetTableRecords() {
		return (TblRecords)_table;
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
			_db = null;
		}
	}

	@Override
	public boolean IntWork() {
		if (!OpenBd()) {
			return false;
		}
		_table = new TblRecords(_context, _db);
		return true;
	}

	private boolean OpenBd() {
		boolean isOpen = false;
		try {
			switch (_mode) {
			case WriteAndRead:
				// WriteAndRead asks for a writable connection; OnlyRead and any other mode take
				// the readable one.
				_db = (new SqlInit(_context, GetFileBd(), GetVersion())).getWritableDatabase();
				break;
			default:
				_db = (new SqlInit(_context, GetFileBd(), GetVersion())).getReadableDatabase();
				break;
			} 
			// Reached only if opening did not throw; any exception is logged and IntWork then
			// returns false without creating a table.
			isOpen = true;
		} catch (SQLException sqe) {
			Loger.ToLogDebug("[SQLException] OpenBd: " + sqe.getLocalizedMessage());
		} catch (Exception e) {
			Loger.ToLogDebug("[Exception] OpenBd: " + e.getLocalizedMessage());
		}
		return isOpen;
	}
	
}

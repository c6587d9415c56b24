/*
 * Contract for a store that is opened by IntWork, exposes its table, version and file name, and is
 * closed by CloseBd.
 */
package ru.brirerio.rmt.env.db;

public interface IStorage {

	boolean IntWork();
	
	ITable GetTable();
	
	int GetVersion();
	
	String GetFileBd();
	
	void CloseBd();
	
}

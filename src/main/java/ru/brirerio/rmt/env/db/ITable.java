/*
 * Minimal table contract: Size counts rows, and Clear deletes them and returns an int.
 */
package ru.brirerio.rmt.env.db;

public interface ITable {
	
	int Size();
	
	int Clear();
	
}
